/*
 * Holds one analytics event as a map of string keys to values, plus an optional post URL. The
 * constructor seeds the map with a timestamp, app id, app version and a history of "0". The map is
 * serialized either as a URL-encoded form body for posting, or as a JSON string that also carries
 * the URL, which parseJson turns back into a record.
 */
package com.jalvedex.analytics;

import com.jalvedex.base.PapayaConfig;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord{
	private Map<String,Object> params = new HashMap<String, Object>();
	private String postUrl;
	/**
	 * This formatter is shared by every instance, and the static block below sets its zone to
	 * GMT-07:00, so TIME values are written at that offset whatever the device zone is.
	 */
	private static DateFormat _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	//keys in params
	public static final String TIME = "time";
	public static final String EVENTTYPE = "eventtype";
	public static final String APPID = "appid";
	public static final String APPVERSION = "appversion";
	public static final String HISTORY = "history";
	public static final String DESCRIPTION = "desc";
	
	//timezone used for the time param
	public static final String TIMEZONE = "GMT-07:00";
	//key of the url(address) in json
	public static final String ADDRESS = "address";
	
	static{
		_format.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
	}
	
	public EventRecord(String appId,Map<String,Object> params,String postUrl) {
		this.postUrl = postUrl;
		Date date = Calendar.getInstance().getTime();
		
		this.params.clear();
		this.setHistory("0");
		this.params.put(TIME, _format.format(date));
		this.params.put(APPID, appId);
		this.params.put(APPVERSION,PapayaConfig.VERSION+"");
		// Caller entries are copied last, so they overwrite the defaults above; parseJson relies
		// on this to restore a stored time and history instead of the current ones.
		if (params != null){
			this.params.putAll(params);
		}
	}
	public EventRecord(String appId,Map<String,Object> params) {
		this(appId, params, null);
	}
	
	public void addParam(String key,Object val){
		if (key != null){
			params.put(key, val);
		}
	}
	public void removeParam(String key){
		if (key != null){
			params.remove(key);
		}
	}
	
	public String toURLPostParamString(){
		StringBuilder sb = new StringBuilder();
		Set<String> keys = params.keySet();
		for(String key : keys){			
			// The id entry and null values are skipped, and each pair ends with '&', so the body
			// keeps a trailing separator. For example, desc "a b" becomes "desc=a%20b&", because
			// the encoder turns the space into '+' and the replace swaps it for %20.
			if(!"id".equals(key) && params.get(key) != null)
				sb.append(URLEncoder.encode(key)
						+ "="
						+ URLEncoder.encode(params.get(key).toString()).replace("+", "%20")
						+ "&");	
		}
		
		return sb.toString();
	}
	
	/**
	 * this method will return a json string
	 * convenient for saving into db
	 */
	public String toDbSaveString(){
		JSONObject jsonObj = new JSONObject(params);
		try {
			// The URL is stored under address next to the params, and parseJson removes that key
			// again before rebuilding the params.
			jsonObj.put(ADDRESS, postUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj.toString();
	}
	
	/**
	 * this method will generate an EventRecord object just 
	 * from JSON string
	 * @param str
	 * @return the record, null if the string can't be parsed
	 */
	public static EventRecord parseJson(String str){
		JSONObject jsonObj = null;
		EventRecord result = null;
		
		try {
			// On malformed input the exception is only printed, jsonObj stays null and the method
			// returns null.
			jsonObj = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(jsonObj != null){
			String appId = jsonObj.optString(APPID);
			if (appId != null){
				String address = jsonObj.optString(ADDRESS);
				if (address != null) {
					// The key is removed so the URL goes back into postUrl rather than into the
					// params map.
					jsonObj.remove(ADDRESS);
					Map<String, Object> params = new HashMap<String, Object>();
					for(Iterator<String> it = jsonObj.keys();it.hasNext();){
						String key = it.next();
						params.put(key, jsonObj.opt(key));
					}
					
					result = new EventRecord(appId, params, address);
				}
			}
		}
		
		return result;
	}
	
	public String getEventType() {
		// String.valueOf turns a missing entry into the text "null" rather than a null reference,
		// and the other getters below behave the same way.
		return String.valueOf(params.get(EVENTTYPE));
	}
	public void setEventType(String type) {
		params.put(EVENTTYPE,type);
	}
	public String getHistory() {
		return String.valueOf(params.get(HISTORY));
	}
	public void setHistory(String history) {
		params.put(HISTORY,history);
	};
	public String getDescription() {
		return String.valueOf(params.get(DESCRIPTION));
	}
	public void setDescription(String description) {
		params.put(DESCRIPTION,description);
	}
	public String getId() {
		return String.valueOf(params.get("id"));
	}
	public void setId(String id) {
		params.put("id",id);
	}
	public String getPostUrl() {
		return postUrl;
	}
	public void setPostUrl(String posturl) {
		this.postUrl = posturl;
	}

}
