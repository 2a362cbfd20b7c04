/*
 * Runs one in-app charge from start to finish. It reads the charge parameters from the launching
 * intent and posts a signed request over the mobile data connection. It then shows the returned
 * confirmation page in a WebView and, once the user chooses, requests the chosen confirm URL and
 * returns a result to the caller. Network calls run on worker threads, while MainHandler drives
 * every screen change on the main thread by reading the shared mPayStatus and mUserStatus fields.
 * Before the request, Wi-Fi is switched off and the APN whose user matches Ctwap_ApnUser is made
 * preferred; endPayOnline undoes both before finishing, with RESULT_OK only when resultCode is
 * 100.
 */
package lorbenix.gwsoft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.papayamarketfree.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TyPayOnline extends Activity
{	 private static final int ID_INDEX = 0;
/**
 * Provider table listing every APN row; query reads from it with an optional selection.
 */
public static final Uri APN_URI = Uri.parse("content://telephony/carriers");
/**
 * Preferred-APN row: getCurrentApnId reads its _id and setCurrentAPN writes APN_ID into it.
 */
public static final Uri CURRENT_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
private static final String APN_ID = "apn_id";
private ContentResolver m_ContentResolver;
private Context m_context;
    /**
     * 100 means success and is the only value endPayOnline maps to RESULT_OK; 200 is set on
     * request failures and 1 on a confirmed user cancel, and any non-100 value also returns
     * errorString.
     */
    int resultCode=0;
    String errorString=null;
    String resultURL=null;
    String prepareID=null;
    String productID=null;
    WebView mWebView;
    String confirmPageUrl=null;
    String confirmPageData=null;
    String transactionID=null;
    String strIMEI=null;
    String strIMSI=null;
    String tempstrIMSI=null;
    /**
     * Holds the string returned by the native getEncryptString; requestPayOnLine sends it as the
     * SHA form field.
     */
    String strAES=null;
    String apChargeSecret=null;
    String packageName=null;
    /**
     * URL the confirmation page navigated to when the user accepted; mConfirmRunable requests
     * exactly this URL.
     */
    String lastConfirmUrl=null;
    /**
     * One of the TY_PAY_STATUS_* values, written by worker threads and WebView callbacks and read
     * by MainHandler to pick the next screen.
     */
    int mPayStatus;
    /**
     * One of the TY_USER_STATUS_* values; tracks the cancel question so MainHandler can hold pay
     * messages while it is open.
     */
    int mUserStatus;
    Intent intent;
    Bundle bundle;
    /**
     * Message codes for MainHandler: MSG_LORBENIX reports a pay-status change, MSG_TY_USER_ACT a
     * user-status change.
     */
    public final static int MSG_LORBENIX =1;
    public final static int MSG_TY_USER_ACT =2;

    public final static int TY_USER_STATUS_NONE           =0;
    public final static int TY_USER_STATUS_CANCEL_REQ     =1;
    public final static int TY_USER_STATUS_WAIT_CANCEL_CONFIRM    =2;
    public final static int TY_USER_STATUS_CANCEL_CONFIRMED   =3;

    public final static int TY_PAY_STATUS_START            =0;
    public final static int TY_PAY_STATUS_PAY_ERROR        =1;
    public final static int TY_PAY_STATUS_PAGE_OK          =2;
    public final static int TY_PAY_STATUS_PAGE_VIEW        =3;
    public final static int TY_PAY_STATUS_USER_CONFIRM     =4;
    public final static int TY_PAY_STATUS_USER_CANCEL_CONFIRM =5;
    public final static int TY_PAY_STATUS_CONFIRM_OK      =6;




    /**
     * Replaced by a new dialog on every showProgressDialog call, so dismiss always targets the
     * latest one.
     */
    public ProgressDialog prgsDialog=null;
       private MainHandler mMainHandler;

       /**
        * Implemented in the typay library loaded in onCreate; calling any of these before
        * System.loadLibrary fails.
        */
       private native String getPayUrl();
       private native int parseConfirmResponse(String inData);
       private native String getEncryptString();
       private native String getDesISMI(String instrIMSI);

       /**
        * Started once from onCreate on a worker thread. A null signed string ends in PAY_ERROR
        * without any network call. Otherwise requestPayOnLine posts PAGE_OK itself on success, so
        * this only posts when the request failed.
        */
       private Runnable mRequestRunable=new Runnable() {
   		
   		@Override
   		public void run() {
               strAES=getEncryptString();
               if(strAES==null)
               {
               	errorString="Error: encrypt error";
               	mPayStatus=TY_PAY_STATUS_PAY_ERROR;
               	sendMsg(MSG_LORBENIX);
               }
               else
               {
               	Log.v("strAES=",strAES);
               	requestPayOnLine();
               	// resultCode is 100 here only when the server answered 200 with a body; every
               	// other outcome left it at 200.
               	if(resultCode!=100)
               	{
               		mPayStatus=TY_PAY_STATUS_PAY_ERROR;
               		sendMsg(MSG_LORBENIX);
               	}
               }
   		}
   	};
   	
   	
   	/**
   	 * Started by MainHandler after the user confirms. requestPayResult sets CONFIRM_OK or
   	 * PAY_ERROR, and the single message lets MainHandler show the success or the error dialog.
   	 */
   	private Runnable mConfirmRunable=new Runnable() {
       		
       		@Override
       		public void run() {
               	requestPayResult(lastConfirmUrl);
               	sendMsg(MSG_LORBENIX);
       		}
       };

       /**
        * Becomes false only after SetWifi(false) actually turned Wi-Fi off, so SetWifi(true)
        * re-enables Wi-Fi only when this activity disabled it.
        */
       boolean user_wifienabled = true;
    private WifiManager wifiManager;
    private static String CTWAP = "ctwap";
    private static String CTNET = "ctnet";
    /**
     * Exact user name getCtwap_ApnId matches against each valid APN.
     */
    String Ctwap_ApnUser="ctwap@mycdma.cn";
    private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	/**
	 * Preferred APN id saved before the switch; endPayOnline compares it with apnId to decide
	 * whether to switch back.
	 */
	String api_id_num;
    String apnId;
    /* APN实体类 */
	public class APN
	{
		/**
		 * Plain holder for one APN row; query fills each field from the column of the same name.
		 */
		public String name;
		public String numeric;
		public String _id;
		public String mcc;
		public String mnc;
		public String apn;
		public String user;
		public String server;
		public String password;
		public String proxy;
		public String port;
		public String mmsproxy;
		public String mmsport;
		public String mmsc;
		public String authtype;
		public String type;
		public String current;

		public APN(String name, String numeric, String _id, String mcc,
				String mnc, String apn, String user, String server,
				String password, String proxy, String port,
				String mmsproxy, String mmsport, String mmsc,
				String authtype, String type, String current)
		{
			super();
			this.name = name;
			this.numeric = numeric;
			this._id = _id;
			this.mcc = mcc;
			this.mnc = mnc;
			this.apn = apn;
			this.user = user;
			this.server = server;
			this.password = password;
			this.proxy = proxy;
			this.port = port;
			this.mmsproxy = mmsproxy;
			this.mmsport = mmsport;
			this.mmsc = mmsc;
			this.authtype = authtype;
			this.type = type;
			this.current = current;
		}

		public APN()
		{
			super();
		}

		@Override
		public String toString()
		{
			// Formats every field, including password, into one line.
			return String
					.format("name=%s,numeric=%s,_id=%s,mcc=%s,mnc=%s,apn=%s,user=%s,server=%s,password=%s,proxy=%s,port=%s,mmsproxy=%s,mmsport=%s,mmsc=%s, authtype=%s,type=%s,current=%s,",
							name, numeric, _id, mcc, mnc, apn, user, server,
							password, proxy, port, mmsproxy, mmsport,
							mmsc, authtype, type, current);
		}
	}

	
	/* 获取ID */
	public String getCurrentApnId()
	{
		// Returns the _id of the preferred APN row, or null when no row comes back or the provider
		// throws; finally closes the cursor on every path.
		Cursor cur=null;
		try
		{
			cur = m_ContentResolver.query(CURRENT_APN_URI, null, null, null, null);
			if (cur != null && cur.moveToFirst())
			{
				String id = cur.getString(cur.getColumnIndex("_id"));
				cur.close();
				return id;
			}
			else
			{
				return null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
	}

	/* 获取当前接入点 */
	public APN getCurrentAPN()
	{
		// Scans every APN row for the one whose _id equals the preferred id; returns null when
		// nothing matches.
		List<APN> lst = getApnList();
		String id = getCurrentApnId();

		APN tmp = null;
		for (APN apn : lst)
		{
			if (apn._id.equals(id))
			{
				tmp = apn;
				break;
			}
		}

		return tmp;
	}

	/* 设置当前接入点 */
	public boolean setCurrentAPN(String id_)
	{
		// Returns true whenever the update call does not throw, whatever the number of rows it
		// changed.
		boolean ret=false;
		try
		{
			ContentValues values = new ContentValues();
			values.put(APN_ID, id_);
			m_ContentResolver.update(CURRENT_APN_URI, values, null, null);
			ret=true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			ret=false;
		}
		return ret;

	}

	/* 获取APN列表 */
	public List<APN> getApnList()
	{
		// A null selection returns every row in the APN table.
		return this.query(null);
	}

	/* 获取当前可用的APN列表 */
	public List<APN> getValidApnList()
	{
		// Restricts the rows to those whose current column equals 1.
		return this.query("current=1");
	}

	/**
	 * The argument is passed as the selection clause, not as selection arguments. Returns an empty
	 * list when there are no rows and null when the query or a column read throws.
	 */
	public List<APN> query(String selectionArgs)
	{
		Cursor cur = null;
		List<APN> lst = new ArrayList<APN>();

		try
		{
			cur = m_ContentResolver.query(APN_URI, null, selectionArgs,
					null, null);
			// A null cursor skips the loop and yields an empty list.
			while (cur != null && cur.moveToNext())
			{
				APN apn = new APN();

				apn.name = cur.getString(cur.getColumnIndex("name"));
				apn.numeric = cur.getString(cur.getColumnIndex("numeric"));
				apn._id = cur.getString(cur.getColumnIndex("_id"));
				apn.mcc = cur.getString(cur.getColumnIndex("mcc"));
				apn.mnc = cur.getString(cur.getColumnIndex("mnc"));
				apn.apn = cur.getString(cur.getColumnIndex("apn"));
				apn.user = cur.getString(cur.getColumnIndex("user"));
				apn.server = cur.getString(cur.getColumnIndex("server"));
				apn.password = cur.getString(cur.getColumnIndex("password"));
				apn.proxy = cur.getString(cur.getColumnIndex("proxy"));
				apn.port = cur.getString(cur.getColumnIndex("port"));
				apn.mmsproxy = cur.getString(cur.getColumnIndex("mmsproxy"));
				apn.mmsport = cur.getString(cur.getColumnIndex("mmsport"));
				apn.mmsc = cur.getString(cur.getColumnIndex("mmsc"));
				apn.authtype = cur.getString(cur.getColumnIndex("authtype"));
				apn.type = cur.getString(cur.getColumnIndex("type"));
				apn.current = cur.getString(cur.getColumnIndex("current"));

				lst.add(apn);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
		return lst;
	}


    private void viewPayConfirmPage()
    {
        // Replaces the progress layout with the WebView layout and renders the HTML kept in
        // confirmPageData.
        setContentView(R.layout.ppy_awy_dialog);
        mWebView=(WebView)findViewById(R.id.ppy_alipay_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {

            // Intercepts every navigation the page starts. The literal "cancel" becomes a cancel
            // request; any other URL is saved as the confirm URL. Returning true keeps the WebView
            // from loading it, and a message is posted in every case.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url!=null)
                {
                    if(url.equals("cancel"))
                    {
                        mPayStatus=TY_PAY_STATUS_USER_CANCEL_CONFIRM;
                    }
                    else
                    {
                    	lastConfirmUrl=url;
                        mPayStatus=TY_PAY_STATUS_USER_CONFIRM;
                    }
                }
                sendMsg(MSG_LORBENIX);
                return true;
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v("url started:", url);
			}
        });

        mWebView.loadDataWithBaseURL("", confirmPageData, "text/html","utf-8", null);
        // PAGE_VIEW tells MSG_TY_USER_ACT handling not to bring the progress dialog back over the
        // page.
        mPayStatus=TY_PAY_STATUS_PAGE_VIEW;
    }
    /**
     * Reports only whether the connectivity service could be obtained; it does not look at network
     * state.
     */
    boolean isConnect()
    {
    	ConnectivityManager cm=null;
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (cm!= null)
		{  
		        return true;   
		}    
		return false;  
    }
    /**
     * Example: with Wi-Fi on, SetWifi(false) disables it and clears user_wifienabled, and a later
     * SetWifi(true) re-enables it. With Wi-Fi already off at the start, the flag stays true and
     * Wi-Fi is left off. Returns false only when a setWifiEnabled call fails.
     */
    private boolean SetWifi(boolean open)
    {
    	
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager != null)
		{
			boolean flag = true;
			wifiManager.startScan();
			flag = wifiManager.isWifiEnabled();
			if (flag)
			{
				if (!open)
				{
					boolean bFlag = wifiManager.setWifiEnabled(false);
					if (bFlag)
					{
						user_wifienabled = false;
					}
					else
					{
						Log.v("colse-wifi", "false");
						return false;
					}
				}
			}
			else if (open)
			{
				if(!user_wifienabled)
				{
					boolean bFlag = wifiManager.setWifiEnabled(true);
					if (bFlag)
					{
						user_wifienabled = true;
					}
					else
					{
						Log.v("colse-wifi", "false");
						return false;
					}
				}
			}

		}
		return true;
    }

			private DefaultHttpClient setNetProxy()
			{
				DefaultHttpClient httpClient=new DefaultHttpClient();
				Log.v("setNetProxy", "setNetProxy-start");

				ConnectivityManager cm=null;
				cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
				Log.v("setNetProxy", "setNetProxy-start-two");
				if (cm!= null)
				{  
					   NetworkInfo ni = cm.getActiveNetworkInfo();  
					   Log.v("setNetProxy", "setNetProxy-start-three");
					   if(ni!=null)
					   {
						   if (!ni.getTypeName().equals("WIFI"))
						   { 
							   Log.v("setNetProxy", "10.0.0.200 : 80");
							   HttpHost proxy = new HttpHost("10.0.0.200", 80);        
							   httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
							   return httpClient;
						   }
						   else
						   {
							   Log.v("WIFI", "wifi is true");
						   }

					   }
				}
				Log.v("setNetProxy", "setNetProxy-end");
				return httpClient;
			

	 }
    public static String getApnType(Context context) { 
		String apntype = "nomatch"; 
		Cursor c = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null); 
		c.moveToFirst(); 
		String user = c.getString(c.getColumnIndex("user")); 
		if (user.startsWith(CTNET)) { 
		apntype = CTNET; 
		} else if (user.startsWith(CTWAP)) { 
		apntype = CTWAP; 
		} return apntype; 
		} 
    /**
     * Returns the _id of the first valid APN whose user equals Ctwap_ApnUser exactly, or null when
     * the list is null or nothing matches.
     */
    private String getCtwap_ApnId()
    {
    	String idTemp=null;
    	
		List<APN> lst = this.getValidApnList();
		if (lst == null)
			return idTemp;

		for (APN apn : lst)
		{
			if (apn!=null&&apn.user!=null&&apn.user.equals(Ctwap_ApnUser))
			{
				idTemp=apn._id;
				break;
			}
		}
		return idTemp;
    }
    /**
     * Runs on the request worker thread. The pay URL comes from the native library, and prepareID
     * is added only when it is non-null. Each path leaves resultCode at 100 or 200.
     */
    private void requestPayOnLine()
    {
        String url=getPayUrl();
        HttpPost httpRequest=new HttpPost(url);
        
        httpRequest.addHeader("Appstore-IMSI", strIMSI);
        httpRequest.addHeader("Appstore-IMEI", strIMEI);
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apChargeSecret", apChargeSecret));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("productChargeID",productID));
        params.add(new BasicNameValuePair("transactionID", transactionID));
        if(prepareID!=null)
            params.add(new BasicNameValuePair("prepareID",prepareID));
        params.add(new BasicNameValuePair("SHA",strAES));

        // With Wi-Fi off, the mobile connection carries the request.
        SetWifi(false);//关闭Wifi
        api_id_num=getCurrentApnId();
        apnId=getCtwap_ApnId();
        // Switches only when both ids are known and differ; the saved pair lets endPayOnline
        // restore the old APN.
        if(api_id_num!=null &&
        	apnId!=null &&
        	(!api_id_num.equals(apnId)))
        	setCurrentAPN(apnId);

		HttpResponse httpResponse=null;
		// Plain client without setNetProxy, unlike the two GET requests that follow in the flow.
		HttpClient client = new DefaultHttpClient(); 
		
        try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse=client.execute(httpRequest);
            int rCode=httpResponse.getStatusLine().getStatusCode();
            Log.v("rcode---", "active");
            if(rCode==200)
            {
            	resultCode=100;
            	Log.v("rCode==200", "rCode==200");
                // A non-null body is stored as confirmPageData, so the page shown next is the raw
                // POST response.
                int rn=parsePayResponse(EntityUtils.toString(httpResponse.getEntity()));
                if(1==rn)
                {
                	resultCode=200;
                    errorString="Error: Response Data Error";
                }
                else
                {
                	resultCode=100;
                    mPayStatus=TY_PAY_STATUS_PAGE_OK;
                    // Posted from the worker thread; the handler was created on the main thread,
                    // so handleMessage runs there.
                    sendMsg(MSG_LORBENIX);
                }
            }
            else
            {
            	resultCode=200;
                errorString="Error Pay Response:"+httpResponse.getStatusLine().toString();
            }
		} catch (Exception e) {
			resultCode=200;
			errorString="Error: Network Error!(Pay Request)";
		}
    }
    
    /**
     * Fetches a page through the setNetProxy client into confirmPageData and sets mPayStatus, but
     * posts no message; the caller must do that.
     */
    private void requestPayConfirmPage(String url)
    {
        HttpGet httpRequest=new HttpGet(url);
        HttpResponse httpResponse=null;
        HttpClient client = setNetProxy();
		
        try {
			httpResponse=client.execute(httpRequest);
            int rCode=httpResponse.getStatusLine().getStatusCode();
            if(rCode==200)
            {
            	confirmPageData=EntityUtils.toString(httpResponse.getEntity());
                if(confirmPageData==null)
                {
                	resultCode=200;
                    errorString="Error: No Confirm Page Data";
                    mPayStatus=TY_PAY_STATUS_PAY_ERROR;
                }
                else
                {
                    mPayStatus=TY_PAY_STATUS_PAGE_OK;
                }
            }
            else
            {
            	resultCode=200;
                errorString="Error Confirm URL Response:"+httpResponse.getStatusLine().toString();
                mPayStatus=TY_PAY_STATUS_PAY_ERROR;
            }
		} catch (Exception e) {
			resultCode=200;
			errorString="Error: Network Error!(Page Request)";
			mPayStatus=TY_PAY_STATUS_PAY_ERROR;
		}
    }

    /**
     * Only the status code decides the outcome; the response body is never read.
     */
    private void requestPayResult(String url)
    {
        HttpGet httpRequest=new HttpGet(url);
        HttpResponse httpResponse=null;
        DefaultHttpClient client=setNetProxy();
        try {
			httpResponse=client.execute(httpRequest);
            int rCode=httpResponse.getStatusLine().getStatusCode();

            if(rCode==200)
            {
            	resultCode=100;
            	mPayStatus=TY_PAY_STATUS_CONFIRM_OK;
            }
            else {
            	resultCode=200;
            	errorString="Error Confirm Response:"+httpResponse.getStatusLine().toString();
                mPayStatus=TY_PAY_STATUS_PAY_ERROR;
            }
		} catch (Exception e) {
			resultCode=200;
			errorString="Error: Network Error!(Confirm Request)";
			mPayStatus=TY_PAY_STATUS_PAY_ERROR;
		}
    }

    /**
     * Returns the lowercase hex SHA-1 of the input, or null when SHA-1 is unavailable.
     */
    private String encryptString(String strbuff)
    {
        String encryptingCode=null;
        try {
            encryptingCode=getSHA(strbuff);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        System.out.println(encryptingCode);
        return encryptingCode;
    }

    private static String getSHA(String val) throws NoSuchAlgorithmException  
    {  
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");  
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across devices.
        sha1.update(val.getBytes());         
        byte[] m=sha1.digest();//计算摘要  
        return byte2hex(m);
    }
    
    /**
     * Masking with 0xFF maps signed bytes to 0..255 and single digits get a leading zero, so each
     * byte gives two chars: -1 gives "ff" and 10 gives "0a".
     */
    private static String byte2hex(byte[] b)   
    {
        StringBuilder sb=new StringBuilder();   
        String tmp = "";  
        for (int n = 0; n < b.length; n++)   
        {  
            tmp = (java.lang.Integer.toHexString(b[n] & 0XFF));   
            if (tmp.length() == 1)   
            	sb.append("0").append(tmp);   
            else
            	sb.append(tmp);
        }  

        return sb.toString();    

    }

    /**
     * Builds yyyyMMddHHmmss from local time. Example: month index 2 plus 1 is 3, padded to "03",
     * so 9:07:03 on the 5th of March gives "YYYY0305090703".
     */
    private void getTransactionID()
    {

        int nYear,nMonth,nDay,nHour,nMinute,nSecond;
        StringBuilder sb = new StringBuilder();   
        Calendar c = Calendar.getInstance();
        nYear=c.get(Calendar.YEAR); //获取年
        nMonth=c.get(Calendar.MONTH)+1; // 获取月份，0表示1月份
        nDay=c.get(Calendar.DAY_OF_MONTH); // 获取当前天数
        nHour=c.get(Calendar.HOUR_OF_DAY); // 获取当前小时
        nMinute=c.get(Calendar.MINUTE); // 获取当前分钟
        nSecond=c.get(Calendar.SECOND); // 获取当前秒
        sb.append(nYear).append(formatTime2Char(nMonth)) .append(formatTime2Char(nDay)) .
        append(formatTime2Char(nHour)).append(formatTime2Char( nMinute)).append(formatTime2Char( nSecond));
        transactionID=sb.toString();

    }

    /**
     * Pads 0..9 to two digits; larger values are returned unchanged.
     */
    private String formatTime2Char(int x)
    {
    	String s=x+"";
        if(s.length()==1)
        	s="0"+s;
        return s;
    }

    /**
     * Both ids are left-padded to 15 chars, so a null id becomes fifteen zeros. The IMSI then
     * passes through the native getDesISMI, so this must run after the library is loaded.
     */
    private void getImsiImei()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        strIMEI=formatDeviceString(tm.getDeviceId());
        tempstrIMSI=formatDeviceString(tm.getSubscriberId());
        Log.v("strIMEI", strIMEI);
        Log.v("tempstrIMSI", tempstrIMSI);
        strIMSI=getDesISMI(tempstrIMSI);
        Log.v("strIMSI", strIMSI);
    }

    /**
     * Each of the three required extras, when missing, ends the activity through endPayOnline with
     * resultCode still 0, which returns RESULT_CANCELED. Wi-Fi and APN have not been touched yet
     * at that point, so nothing is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ppy_addfromcontact);

        m_context=this;
		m_ContentResolver=m_context.getContentResolver();
        intent=getIntent();
        bundle=intent.getExtras(); //得到传过来的bundle
        if(bundle==null)
            bundle=new Bundle();
        apChargeSecret=bundle.getString("apChargeSecret");
        if(apChargeSecret==null)
        {
            errorString="Error: apChargeSecret==null";
            endPayOnline();
            return;
        }
        packageName=bundle.getString("packageName");
        if(packageName==null)
        {
            errorString="Error: packageName==null";
            endPayOnline();
            return;
        }
        productID=bundle.getString("productID");
        if(productID==null)
        {
            errorString="Error: productID==null";
            endPayOnline();
            return;
        }
        prepareID=bundle.getString("prepareID");
        if(productID==null)
        	prepareID=formatDeviceString(null);
        // Loaded before getImsiImei and the worker thread, since both call native methods.
        System.loadLibrary("typay");
        getTransactionID();
        getImsiImei();
        // Created on the main thread before the worker starts, because the worker posts through
        // it.
        mMainHandler = new MainHandler();
        showProgressDialog();
    	new Thread(mRequestRunable).start();

    }

    /**
     * Left-pads with zeros to at least 15 chars; longer input is unchanged. Example: "12345" gives
     * "000000000012345".
     */
    private String formatDeviceString(String inStr)
    {
        String outStr="";
        if(inStr!=null)
            outStr=inStr;
        while(outStr.length()<15)
            outStr="0"+outStr;
        return outStr;
    }

    /**
     * Returns 1 for a null body; otherwise stores the body as confirmPageData and returns 0.
     */
    private int parsePayResponse(String payData)
    {
        if(payData==null)
        {
            return 1;
        }
        else
        {
        	 
            Log.v("parsePayResponse", "parsePayResponse--start");

            resultCode=100;
            confirmPageData=payData;
            return 0;
        }
    }

    /**
     * Reached from onCreate and from several dialog buttons. It turns Wi-Fi back on if this
     * activity disabled it and restores the saved APN. It then returns resultCode, plus
     * errorString when that is not 100, and finishes.
     */
    private void endPayOnline()
    {
        int rn;
        SetWifi(true);
        if(api_id_num!=null &&
        	apnId!=null &&
        	(!api_id_num.equals(apnId)))
        	setCurrentAPN(api_id_num);
        
        bundle.putInt("resultCode",resultCode);
        if(100==resultCode)
        {
            rn=RESULT_OK;
        }
        else
        {
            bundle.putString("errorString",errorString);
            rn=RESULT_CANCELED;
        }
        intent.putExtras(bundle);
        setResult(rn,intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            mUserStatus=TY_USER_STATUS_CANCEL_REQ;
            sendMsg(MSG_TY_USER_ACT);
        }
        else
            ret= super.onKeyDown(keyCode, event);
        return ret;
    }
    /**
     * The message differs once the user has accepted on the page. "Yes" sets resultCode 1 and
     * finishes; "No" resets the user status and posts MSG_TY_USER_ACT so the progress dialog can
     * return.
     */
    private int showAlertCancelDialog()
    {
        String strMsg;
        if(TY_PAY_STATUS_USER_CONFIRM==mPayStatus)
            strMsg=getString(R.string.ppy_pay_alipay_cancel1);
        else
            strMsg=getString(R.string.ppy_pay_alipay_cancel0);

        String strYes=getString(R.string.ppy_pay_alipay_yes),strNo=getString(R.string.ppy_pay_alipay_no);
        new AlertDialog.Builder(this)
                .setTitle(R.string.ppy_pay_alipay_title)
                .setMessage(strMsg)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	resultCode=1;
                        errorString="Error: User Cancelled";
                        mUserStatus=TY_USER_STATUS_CANCEL_CONFIRMED;
                        endPayOnline();
                    }
                })
                .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mUserStatus=TY_USER_STATUS_NONE;
                        sendMsg(MSG_TY_USER_ACT);
                    }
                }).show();
        // Set after show so MSG_LORBENIX keeps re-posting itself until the question is answered.
        mUserStatus=TY_USER_STATUS_WAIT_CANCEL_CONFIRM;
        return 0;
    }

    /**
     * The wording depends on whether the user already confirmed. Back and outside taps cannot
     * dismiss it, and its only button starts the same cancel flow as the back key.
     */
    private int showProgressDialog()
    {
        String strMsg;
        if(TY_PAY_STATUS_USER_CONFIRM==mPayStatus)
            strMsg=getString(R.string.ppy_pay_ty_confirming);
        else
            strMsg=getString(R.string.ppy_pay_ty_connecting);
        String strCancelBtn=getString(R.string.ppy_pay_alipay_cancel_btn);
        prgsDialog = new ProgressDialog(this);
        prgsDialog.setTitle(R.string.ppy_pay_alipay_title);
        prgsDialog.setMessage(strMsg);
        prgsDialog.setCancelable(false);
        prgsDialog.setButton(strCancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mUserStatus=TY_USER_STATUS_CANCEL_REQ;
                sendMsg(MSG_TY_USER_ACT);

            }
        });
        prgsDialog.show();

        return 0;
    }

    /**
     * Safe to call from worker threads; delivery happens on the handler's main thread.
     */
    private void sendMsg(int what)
    {
        Message msg = new Message();
        msg.what = what;
        mMainHandler.sendMessage(msg);
    }

    /**
     * True only when an active network exists and its type name is "WIFI".
     */
    boolean isWifi()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.getTypeName().equals("WIFI"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the status fields into screens, always on the main thread.
     */
    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	Log.i("xut_test", "tt");
        	Log.isLoggable("xut-msg.what=", msg.what);
        	Log.isLoggable("xut-mPayStatus=", mPayStatus);
            switch (msg.what) {
            case MSG_LORBENIX:
                // A pay message arriving while the cancel question is open is re-queued until the
                // question is answered. After a confirmed cancel it is dropped, since the activity
                // is finishing.
                if(TY_USER_STATUS_WAIT_CANCEL_CONFIRM==mUserStatus)
                    sendMsg(MSG_LORBENIX);
                else if(TY_USER_STATUS_CANCEL_CONFIRMED==mUserStatus)
                    ;
                else if(TY_PAY_STATUS_PAGE_OK==mPayStatus)
                {
                    prgsDialog.dismiss();

                    viewPayConfirmPage();
                }
                else if(TY_PAY_STATUS_USER_CONFIRM==mPayStatus)
                {
                	setContentView(R.layout.ppy_addfromcontact);
                    showProgressDialog();  
                    new Thread(mConfirmRunable).start();
                }
                else if(TY_PAY_STATUS_USER_CANCEL_CONFIRM==mPayStatus)
                {
                    showAlertCancelDialog();
                }
                else if(TY_PAY_STATUS_CONFIRM_OK==mPayStatus)
                {
                    Log.v("parseConfirmResponse", "success");
                    prgsDialog.dismiss();
                    new AlertDialog.Builder(TyPayOnline.this)
                            .setTitle(R.string.ppy_pay_alipay_title)
                            .setMessage(R.string.ppy_pay_confirm_success)
                            .setPositiveButton(R.string.ppy_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    endPayOnline();
                                }
                            })
                            .show();
                }
                else
                {
                    prgsDialog.dismiss();
                    new AlertDialog.Builder(TyPayOnline.this)
                            .setTitle(R.string.ppy_pay_alipay_error)
                            .setMessage(R.string.ppy_pay_alipay_error_msg)
                            .setPositiveButton(R.string.ppy_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    endPayOnline();
                                }
                            })
                            .show();
                }
                break;
            case MSG_TY_USER_ACT:
                if(TY_USER_STATUS_CANCEL_REQ==mUserStatus)
                {
                    // Cancel is ignored while the page is ready or the charge is confirmed; the
                    // user status simply resets.
                    if(TY_PAY_STATUS_PAGE_OK==mPayStatus || TY_PAY_STATUS_CONFIRM_OK==mPayStatus)
                        mUserStatus=TY_USER_STATUS_NONE;
                    else
                    {
                        showAlertCancelDialog();
                    }
                }
                else if(TY_USER_STATUS_NONE==mUserStatus)
                {
                    // After the user declines to cancel, the progress dialog comes back unless the
                    // page is showing, the charge is done or a page cancel is pending.
                    if(!(TY_PAY_STATUS_PAGE_VIEW==mPayStatus ||
                            TY_PAY_STATUS_CONFIRM_OK==mPayStatus ||
                            TY_PAY_STATUS_USER_CANCEL_CONFIRM==mPayStatus))
                        showProgressDialog();
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

}
