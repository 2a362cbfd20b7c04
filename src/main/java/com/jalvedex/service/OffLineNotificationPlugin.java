/*
 * Polls the server for a user's offline messages and turns each one into a status-bar
 * notification. The base class's tick calls work once every CHECK_INTERVAL. doWork skips the poll
 * while the app is in the foreground or no user id is known; otherwise sendSimpleHttp fetches a
 * JSON array of messages. parseMessages hands each inner array to parseMessage, which picks title,
 * text, count, icon, launch intent and notification id by category, and showStatusBarNotification
 * posts the result. All these steps share the context given to the constructor and the five random
 * icon ids it looks up.
 */
package com.jalvedex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.SplashActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background plugin that polls the server for offline messages and posts them as status-bar
 * notifications, but only when the app is not in the foreground and there is a user: the session's,
 * or after a boot the one that Session stored.
 */
public class OffLineNotificationPlugin extends PPYBasePlugin  {
    private static final String GA_CATEGOR_CHAT = "client_notif_display_chat";
    private static final String GA_CATEGORY_GAME = "client_notif_display_game";
    private static final String GA_CATEGORY_GAME_FAIL = "client_notif_display_game_fail";
    private static final String GA_CATEGORY_SNS = "client_notif_display_sns";
    private static final int GA_MAGIC_INT = 6544;
    /**
     * 600000 ms is 10 minutes; getSleepLength returns this, so the base class's tick runs work
     * once that much time has built up.
     */
    public static final long CHECK_INTERVAL = 600000;
    public static final long TEST_INTERVAL = 15000; // 15s间隔，测试用
	private static final String CATEGORY_CHAT = "chat";
	private static final String CATEGORY_SNS = "sns";
	private static final String CATEGORY_GAME = "game";
	private static final String TYPE_PMAIL = "pmail";
	private static final String TYPE_REQUEST = "request";
	private static final String TYPE_ACTIVITY = "activity";
	private static final String TYPE_FOLLOW = "follow";
	private static final String TYPE_OTHER = "other";
	private static final String GAME_PET = "pet";
	private static final String GAME_FARM = "farm";
	private static final String GAME_FISH = "fish";
    /**
     * Chat and sns messages both post under PAPAYA_OFFLINE_NOTIFICATION_SNS, so each such message
     * replaces the one shown before it. A game message uses its package name's hashCode, giving
     * one notification per game.
     */
    public static final int PAPAYA_OFFLINE_NOTIFICATION_CHAT = 0xbeef;
    public static final int PAPAYA_OFFLINE_NOTIFICATION_SNS = 0xdead;
    private static final String PAPAYA_PLAY_PACKAGE_CN = "com.jalvedex.pie";
    private Context _ctx;
	private String _pluginName;
	private int[] _randomIcons; // 用于储存基础随机图标的ID

    /**
     * Shows the notification through the manager
     * 
     */
    private void showStatusBarNotification(String title, String content, int number, int icon, Intent parentIntent,
			int notID, Drawable bm) {
        Notification n = new Notification();

        long timeLong = System.currentTimeMillis();
        // The same current time fills both when and the HH:mm text in the custom layout, e.g.
        // 09:05.
        String dateTime = MessageFormat.format("{0,date,HH:mm}", new Date(System.currentTimeMillis()));

        n.when = timeLong;
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.icon = icon;
        n.number = number;
        
        // Build message view layout
        RemoteViews contentView = new RemoteViews(_ctx.getPackageName(), RR.layoutID("custom_notification"));
        // Without a drawable, the small icon resource also becomes the layout's image; game
        // messages pass the installed app's icon, which is scaled to 48x48 pixels.
        if(bm == null){
        	contentView.setImageViewResource(RR.id("image"), icon);        	
        }else{
        	Bitmap bitmap= ((BitmapDrawable) bm).getBitmap();
        	Bitmap scaled= Bitmap.createScaledBitmap(bitmap, 48, 48, false);
        	contentView.setImageViewBitmap(RR.id("image"), scaled);
        }
        contentView.setTextViewText(RR.id("title"), title);
        contentView.setTextViewText(RR.id("text"), content);
        contentView.setTextViewText(RR.id("time"), dateTime);
        n.contentView = contentView;
        // This sets the flags on the caller's own intent, replacing any it already had, before it
        // is wrapped as a PendingIntent with request code 0.
        parentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(_ctx, 0, parentIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
        n.contentIntent = contentIntent;

        NotificationManager notifier = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notifier.notify(notID, n);
    } 
	/**
	 * Prefers the launcher intent of the separate com.jalvedex.pie package if it is installed,
	 * otherwise opens SplashActivity in this app. The from_not argument is not used here; callers
	 * add that extra themselves.
	 */
	private Intent getIntent(String url,String from_not) {
		Intent rtn = _ctx.getPackageManager().getLaunchIntentForPackage(PAPAYA_PLAY_PACKAGE_CN);
		if (rtn == null) {
			rtn = new Intent(_ctx, SplashActivity.class);
		}
        if (url != null) {
        	rtn.putExtra("child_url", url);
        	Log.d("OP", "put link: " + url);
        }
        return rtn;
    }
    
    /**
     * Package names are compared case-insensitively and must contain both "papaya" and the game
     * type, e.g. "com.jalvedex.farmgame" matches farm.
     */
    private boolean isFirstPartyGame(String pkname,String type){
    	pkname=pkname.toLowerCase();
    	return (pkname.contains("papaya")&&pkname.contains(type));
    }
	/**
	 * Looks the package up with GET_UNINSTALLED_PACKAGES and on success stores its ApplicationInfo
	 * in outInfo[0], a one-element array used as an out parameter; a missing package raises
	 * NameNotFoundException and yields false, leaving outInfo untouched.
	 */
	private boolean checkGameExist(Context ctx, String pack,ApplicationInfo[] outInfo) {
		boolean t = false;
		try {
			ApplicationInfo test = ctx.getPackageManager().getApplicationInfo(
					pack, PackageManager.GET_UNINSTALLED_PACKAGES);
			t = true;
			outInfo[0] = test;
		} catch (PackageManager.NameNotFoundException e) {
			t = false;
			Log.d("OP", "没找到：" + pack);
		}
		return t;
	}
	/**
	 * Returns the first package name, in array order, that checkGameExist finds, with its
	 * ApplicationInfo left in outInfo[0]; it returns null for an empty array or when none is
	 * installed. For example, ["a","b"] with only b installed returns "b".
	 */
	private String getDesireGame(JSONArray gms,ApplicationInfo[] outInfo)throws JSONException{	
		boolean t = false;
		String rtn=null;
		for (int j = 0; j < gms.length(); j++) {
			String temp = gms.getString(j);
			t=checkGameExist(_ctx, temp, outInfo);
			if(t){
				rtn=temp;
				break;
			}	
		}
		return rtn;
	}

    /**
     * Each message is a JSON array whose first element is its category. Chat messages are
     * [category, title, text, count]; sns and game messages shift these one place to make room at
     * index 1 for an sns type string or an array of game package names, e.g. ["sns", "pmail",
     * title, text, 3]. An unknown category or sns type, or a game with no installed, launchable
     * package, returns without a notification.
     */
    private void parseMessage(JSONArray mgs)throws JSONException{
    	String category=mgs.getString(0);
    	Intent intnt=null;
		String childurl = null;
    	int notID = 0;
    	String content=null;
    	String title=null;
    	int number = 0;
    	int notIconID = 0;
    	String gamepackagename = null;
    	Drawable iconDra=null;
		if (category.equals(CATEGORY_CHAT)) {
			title = mgs.getString(1);
			content = mgs.getString(2);
			number = mgs.getInt(3);
			childurl = "static_friends";
			intnt = getIntent(childurl, CATEGORY_CHAT);
			intnt.putExtra("from_not", CATEGORY_CHAT);
			notID = PAPAYA_OFFLINE_NOTIFICATION_SNS;
			notIconID = _ctx.getResources().getIdentifier("ppy_noti_main",
					"drawable", _ctx.getPackageName());
			GATrackWrapper.trackEvent(GA_CATEGOR_CHAT, CATEGORY_CHAT, "",
					GA_MAGIC_INT);

		} else {
			// Indexes 2 to 4 are read before the category is checked, so a short array of any
			// non-chat category throws JSONException here.
			title = mgs.getString(2);
			content = mgs.getString(3);
			number = mgs.getInt(4);
			if (category.equals(CATEGORY_SNS)) {
				String type = mgs.getString(1);
				// The sns type picks the child_url screen; other carries none, so getIntent puts
				// no child_url extra.
				if (type.equals(TYPE_PMAIL)) {
					childurl = "static_mail_notification";
				} else if (type.equals(TYPE_REQUEST)) {
					childurl = "static_request";
				} else if (type.equals(TYPE_ACTIVITY) || type.equals(TYPE_FOLLOW)) {
					childurl = "static_notification";
				} else if (type.equals(TYPE_OTHER)) {
					// other 不带子链接
				} else {
					// 遇到不知情况返回
					return;
				}
				intnt = getIntent(childurl, type);
				intnt.putExtra("from_not", type);
				notID = PAPAYA_OFFLINE_NOTIFICATION_SNS;
				notIconID = _ctx.getResources().getIdentifier("ppy_noti_main",
						"drawable", _ctx.getPackageName());

				GATrackWrapper.trackEvent(GA_CATEGORY_SNS, type, "",
						GA_MAGIC_INT);
			} else if (category.equals(CATEGORY_GAME)) {
				ApplicationInfo[] appInfo = new ApplicationInfo[1];
				gamepackagename=getDesireGame(mgs.getJSONArray(1), appInfo);
				if(gamepackagename == null) {
					// With no listed package installed, the failure event is tracked with a null
					// label and nothing is shown.
					GATrackWrapper.trackEvent(GA_CATEGORY_GAME_FAIL, gamepackagename,
							"", GA_MAGIC_INT);
					return;
				}
				iconDra = appInfo[0].loadIcon(_ctx.getPackageManager());
				// getLaunchIntentForPackage returns null for packages with no launcher activity,
				// and such a message is then skipped.
				intnt = _ctx.getPackageManager().getLaunchIntentForPackage(gamepackagename);		
				if (intnt == null) {
					return;
				}
				intnt.putExtra("from_not", "game");
				notID=gamepackagename.hashCode();
				// The checks run in the order farm, fish, pet, so a package name containing both
				// farm and fish gets the farm icon. Any other package gets one of the five random
				// icons, index 0 to 4.
				if (isFirstPartyGame(gamepackagename, GAME_FARM)) {
					notIconID = _ctx.getResources().getIdentifier(
							"ppy_noti_farm", "drawable", _ctx.getPackageName());
				} else if (isFirstPartyGame(gamepackagename, GAME_FISH)) {
					notIconID = _ctx.getResources().getIdentifier(
							"ppy_noti_fish", "drawable", _ctx.getPackageName());
				} else if (isFirstPartyGame(gamepackagename, GAME_PET)) {
					notIconID = _ctx.getResources().getIdentifier(
							"ppy_noti_pet", "drawable", _ctx.getPackageName());
				}else{			
					Random rand = new Random();// 随机产生一种基本图标
					int index = rand.nextInt(5);
					notIconID = _randomIcons[index];
				}
				GATrackWrapper.trackEvent(GA_CATEGORY_GAME, gamepackagename, "",
						GA_MAGIC_INT);
			} else {
				// 什么也不做
				return;
			}

		}

		showStatusBarNotification(title, content, number, notIconID, intnt, notID, iconDra);
    }
    /**
     * A non-array element fails the cast with ClassCastException. That, or a JSONException from
     * parseMessage, ends the loop, so the remaining messages are not shown; doWork catches both.
     */
    private void parseMessages(JSONArray mgses)throws JSONException, ClassCastException{
    	if(mgses.length() == 0) return;
    	for(int i = 0 ; i < mgses.length() ; i ++){
    		JSONArray mgs= (JSONArray) mgses.get(i);

    		parseMessage(mgs);
    	}
    }
    /**
     * Sends a GET to home/json_offline_notification with the uid as its parameter and returns the
     * response body. On IOException it returns the empty string, so new JSONArray in doWork throws
     * a JSONException that is caught there.
     */
    private String sendSimpleHttp(int uid) {
    	String rtn = "";
		try {
			String muid = Integer.toString(uid);
			Map<String, Object> pars = new HashMap<String, Object>();
			pars.put("uid", muid);
			String url = WebUtils.compositeUrl(
					"home/json_offline_notification", pars);
			URL realUrl = WebUtils.createURL(url);
			Log.d("OP", "离线消息请求已发送：UID: " + uid + " URL: " + realUrl);
            InputStream is =  realUrl.openStream();
            rtn = IOUtils.stringFromStream(is);
			Log.d("OP", "离线消息请求结果: " + rtn);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rtn;
    }

    private void doWork() {
		if (SysUtils.isAction(_ctx)) {
			Log.d("OP", "应用正在前台...");
		} else {
			Session session = Papaya.getSession();
			// A process that BootReceiver started has no session: the user id that Session keeps
			// is used then.
			int uid = session != null ? session.getUserID()
					: util.exist(NotifyingPlugin.RMS_USERID) ? LangUtils.intValue(util.loads(util.read(NotifyingPlugin.RMS_USERID))) : 0;
			if (uid != 0) {
				// 取出JSON字符串
				try {
					// 对字符串分析处理
					JSONArray messages = new JSONArray(sendSimpleHttp(uid));
					parseMessages(messages);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ClassCastException e){
					e.printStackTrace();
				}
			}
		}
	}

	public long getSleepLength() {
		return CHECK_INTERVAL;
	}

	public String getName() {
		return _pluginName;
	}

	public String getVersion() {
		return _version;
	}

	public void deactivate() {
		super.deactivate();
	}

	public void work() {
		doWork();
	}

	/**
	 * The name matches the one PPYPluginGroupManager registers in NotificationCNGroup.
	 * Resources.getIdentifier returns 0 for a drawable that does not exist, so a missing random
	 * icon becomes id 0.
	 */
	public OffLineNotificationPlugin(Context ctx) {
		super();
		_ctx = ctx;
		_pluginName = "NotificationCN";
		_randomIcons = new int[5];
		_randomIcons[0] = _ctx.getResources().getIdentifier(
				"ppy_noti_random01", "drawable", _ctx.getPackageName());
		_randomIcons[1] = _ctx.getResources().getIdentifier(
				"ppy_noti_random02", "drawable", _ctx.getPackageName());
		_randomIcons[2] = _ctx.getResources().getIdentifier(
				"ppy_noti_random03", "drawable", _ctx.getPackageName());
		_randomIcons[3] = _ctx.getResources().getIdentifier(
				"ppy_noti_random04", "drawable", _ctx.getPackageName());
		_randomIcons[4] = _ctx.getResources().getIdentifier(
				"ppy_noti_random05", "drawable", _ctx.getPackageName());
	}

}
