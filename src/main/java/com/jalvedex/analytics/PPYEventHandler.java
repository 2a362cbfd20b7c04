package com.jalvedex.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.db.PPYEventDataBase;
import com.jalvedex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for the logic about handling events
 * <p>Public methods of this class will be called when the event is created:
 * <ol>
 * <li>loginStart()</li>
 * <li>loginSuccess()</li>
 * <li>loginFail()</li>
 * <li>onEvent()</li> 
 * </ol>
 * <p>When the handler receives an event, it first saves it into DB
 * and then tries to report it to server. 
 * If the report succeeds, the event in DB will be deleted.
 * <p> When initialized, it loads unreported events from DB and tries to report them.
 *
 */
public class PPYEventHandler implements PotpConnectionDelegate{
  private static String userId;
  private static long loginTime;
  /**
   * True between loginStart and a result; a session quit while it is set is logged as a failed
   * login.
   */
  private static boolean logingin = false;
  private static String appId;

  public PPYEventHandler() {}
  
  /**
   * this method would be called when start to log in
   * @param userId
   */
	public static void loginStart(String userId) {
		loginTime = System.currentTimeMillis();
		PPYEventHandler.userId = userId;
		logingin = true;
	}
	
	/**
	 * this method would be called when log in successfully
	 * @param loginTime2
	 */
	public static void loginSuccess(long loginTime2) {
		logingin = false;
		if (userId != null) {
			LoginEventRecord record = new LoginEventRecord(
					loginTime2 - loginTime, appId, userId, null);
			// The record is saved to the db before sending, so if the send fails it can be retried
			// at the next initialize.
			saveReport(record);
			reportToServer(record);
		}
	}
	
	/**
	 * this method would be called when fail to log in
	 * @param errorId
	 */
	public static void loginFail(String errorId) {
		logingin = false;
		if (userId != null) {
			LoginEventRecord record = new LoginEventRecord(errorId, appId,
					userId, null);
			saveReport(record);
			reportToServer(record);
		}
	}
	
	/**
	 * this method would be called when other events happen
	 * @param eventId
	 * @param eventParam
	 */
	public static void onEvent(String eventId, Map<String,Object> eventParam) {
		if(eventId == null){
			return;
		}
		if("sessionquit".equals(eventId)) {
			// Quitting during a login counts as login failure with error "99".
			if (logingin) {
				loginFail("99");
				logingin = false;
			}
		} else {
			// No post URL is given, so respFromServer returns null for this record; the saved copy
			// remains in the db.
			EventRecord record = new EventRecord(appId, eventParam);
			saveReport(record);
			reportToServer(record);
		}
	}

	/**
	 * set the appId according to the context passed in app
	 * <p>get all the saved events from db and try to report
	 * @param context
	 */
	public static void initialize(Context context) {
		// The package name is the appId, so records made before initialize carry a null appId.
		appId = context.getPackageName();
		PPYEventDataBase.initialize(context);
		List<EventRecord> events = PPYEventDataBase.getInstance().getUnSentEvents();
		
		LogUtils.i("event number: %d",events.size());
		for(EventRecord record : events){
			reportToServer(record);
		}
	}
	
	/**
	 * send the event to server via POST
	 * @param record
	 * @return the response from server, null if fail
	 */
	private static String respFromServer(EventRecord record){
		String resp = null;
		String urlString = record.getPostUrl();
		
		if(urlString == null){
			// Nothing can be sent without a url; the saved event stays in the db.
			LogUtils.i("you need to set the url of server address in the record");
			return null;
		}

		try {
			HttpURLConnection con = (HttpURLConnection) new URL(record.getPostUrl()).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			// The body uses the platform default charset, and the "id" param is never included.
			os.write(record.toURLPostParamString().getBytes());
			os.flush();
			
			if(con.getResponseCode()==HttpURLConnection.HTTP_OK){
				StringBuilder respBuilder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8"));
				char[] buffer = new char[1024];
				int offset;
				while((offset=bufferedReader.read(buffer))!=-1){
					respBuilder.append(buffer,0,offset);
				}
				resp = respBuilder.toString();
			}else{
				LogUtils.i("failed to report, response status:%d",con.getResponseCode());
			}
		} catch (MalformedURLException e) {
			throw new IllegalAccessError("you need to set a right url of server address in the record");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resp;
    }
	
	private static void reportToServer(final EventRecord record){
		new AsyncTask<Void,Integer,Void>(){
			protected Void doInBackground(Void... params) {
				String response = respFromServer(record);
				if(response != null){
					try {
						JSONObject jsonObj = new JSONObject(response);
						// Only a JSON reply with status 1 deletes the saved event; any other reply
						// leaves it for a later retry.
						if(jsonObj.optInt("status")==1){
							//report succeeds
							LogUtils.w("upload successful");
							PPYEventDataBase.getInstance().delEvent(record);
						}else{
							//report fails 
							LogUtils.w("failed to upload event");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					LogUtils.i("failed to upload event:connection problem");
				}
				
				return null;
			}	
		}.execute();
	}
	
	private static void saveReport(EventRecord report){
		PPYEventDataBase.getInstance().saveEvent(report);
	}
	
	/**
	 * this class is used to generate the record of login
	 *
	 */
	public static class LoginEventRecord extends EventRecord{
		private static final String USERID = "userid";
		private static final String ERRORID = "errorid";
		private static final String LOGINDURATION = "logintime";
		//event type of login
		private static final String DEFAULT_TYPE = "1";
		
		/**
		 * create LoginEventRecord, set event type, append userId and appId
		 * @param appId
		 * @param userId
		 * @param params
		 */
		public LoginEventRecord(String appId,String userId,Map<String,Object> params) {
			// Login records always post to the fixed json_addLogin path on the default web host.
			super(appId, params,PapayaConfig.DEFAULT_WEB_HOST+"log/json_addLogin");
			this.setEventType(DEFAULT_TYPE);
			this.addParam(USERID,userId);
		}
		
		/**
		 * append loginDuration, errorId(-1)
		 * @param loginDuration
		 * @param appId
		 * @param userId
		 * @param params
		 */
		public LoginEventRecord(long loginDuration,String appId,String userId,Map<String,Object> params) {
			this(appId, userId, params);
			// "-1" marks a successful login; failure records carry the given error id instead.
			this.addParam(ERRORID, "-1");
			this.addParam(LOGINDURATION, loginDuration);
		}
/**
 * append errorId		
 * @param errorId
 * @param appId
 * @param userId
 * @param params
 */
		public LoginEventRecord(String errorId,String appId,String userId,Map<String,Object> params) {
			this(appId, userId, params);
			this.addParam(ERRORID, errorId);
		}
	}

	@Override
	public void onConnectionEstablished() {
	}

	@Override
	public void onConnectionLost() {
	}
	
	public void uncaughtException(Thread t, Throwable ex) {}
  
}
