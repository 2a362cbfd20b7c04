/*
 * Starts HTTP GET and POST requests for the game engine's scripts and passes each result to a
 * script callback. Each add method takes the next id from requestCount and attaches the shared
 * CommonDelegate. It then records the request in requests and starts it on the main thread,
 * posting the start there when called from another thread. When a connection finishes or fails,
 * the delegate calls engine.callfunc with the id, a success flag, the data and the caller's
 * parameter, then drops the request. The static helpers convert between org.json values and the
 * engine's maps, vectors, integers and byte strings.
 */
package com.jalvedex.game;

import android.net.Uri;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {
	/**
	 * Pending requests in start order. Only entries still in this list get a callback, which is
	 * how cancel suppresses late results.
	 */
	private ArrayList<GameHttpUrlRequest> requests = new ArrayList<GameHttpUrlRequest>(10);
	private CommonDelegate commonDelegate = new CommonDelegate();
	/**
	 * Incremented before use, so the first request gets id 1 and each later one the next integer.
	 */
	int requestCount = 0;

	GameEngine engine = null;
	private static final byte[] EMPTY_BYTES = new byte[0];

	public GameHttpRequestManager(GameEngine ge){
		engine = ge;
	}

	public synchronized int addPost(String url, boolean json, ObjNative callbackFunc, Object data, int timeout, Object p){
		++requestCount;
		GameHttpPostRequest r = new GameHttpPostRequest(requestCount, WebUtils.createURL(url), json, callbackFunc, data, timeout, p);
		r.setDelegate(commonDelegate);
		requests.add(r);
		// Because the request is registered before it starts, the delegate's requests.contains
		// check can match as soon as the connection reports back.
		if (ViewUtils.isMainThread())
			r.start(false);
		else{
			final GameHttpPostRequest request = r;
			// Off the main thread, the start is handed to the handler thread and the id is
			// returned without waiting for it.
			ViewUtils.runInHandlerThread(new Runnable(){
				@Override public void run() {
					request.start(false);
				}
			});
		}
		return r.id;
	}

	public synchronized int add(String url, boolean json, ObjNative callbackFunc){
		++requestCount;
		GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), json, callbackFunc);
		r.setDelegate(commonDelegate);
		requests.add(r);
		if (ViewUtils.isMainThread())
			r.start(false);
		else{
			final GameHttpUrlRequest request = r;
			ViewUtils.runInHandlerThread(new Runnable(){
				@Override public void run() {
					request.start(false);
				}
			});
		}
		return r.id;
	}

	public synchronized int add(String url, boolean json, ObjNative callbackFunc, int timeout, Object p){
		++requestCount;
		GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), json, callbackFunc, timeout, p);
		r.setDelegate(commonDelegate);
		requests.add(r);
		if (ViewUtils.isMainThread())
			r.start(false);
		else{
			final GameHttpUrlRequest request = r;
			ViewUtils.runInHandlerThread(new Runnable(){
				@Override public void run() {
					request.start(false);
				}
			});
		}
		return r.id;
	}

	/**
	 * Returns null once the request has finished, failed or been cancelled, since each of those
	 * paths removes it.
	 */
	public synchronized GameHttpUrlRequest find(int id){
		for(int i=0; i<requests.size(); i++){
			GameHttpUrlRequest r = (GameHttpUrlRequest)requests.get(i);
			if(r.id == id)
				return r;
		}
		return null;
	}

	public synchronized boolean cancel(int id){
		// A false result means the id is unknown or the request has already completed.
		GameHttpUrlRequest r = find(id);
		if(r != null){
			r.cancel();
			requests.remove(r);
			return true;
		}
		return false;
	}

	/**
	 * Passes every pending callback and parameter to engine.touchobj, so objects still waiting for
	 * a callback are reported to the engine.
	 */
	public synchronized void touchCallbacks(){
		for(int i=0; i<requests.size(); i++){
			GameHttpUrlRequest r = (GameHttpUrlRequest)requests.get(i);
			if(r.func != null)
				engine.touchobj(r.func);
			if(r.param != null)
				engine.touchobj(r.param);
		}
	}

	public static Object jsonString2java(String content){
		Object json = null;
		try{
			content = content.trim();
			if(content.startsWith("{"))
				json = json2java(new JSONObject(content));
			else if(content.startsWith("["))
				json = json2java(new JSONArray(content));
			else{
				// Text that starts with neither brace nor bracket is parsed as a bare JSON value
				// by wrapping it in brackets. For example, 42 becomes [42], and element 0 gives
				// the integer 42.
				content = "[" + content + "]";
				json = json2java(new JSONArray(content).opt(0));
			}
		}
		catch(Exception e){
			LogUtils.w("Failed to convert json to script object: " + e);
		}
		// Null comes back both for invalid text and for a literal JSON null.
		return json;
	}

	/**
	 * Lists become JSONArray, maps become JSONObject with keys decoded from UTF-8 bytes, byte
	 * arrays become strings and null becomes JSONObject.NULL. Any other value is returned
	 * unchanged.
	 */
	public static Object java2jsonValue(Object o){
		if(o instanceof List<?>){
			JSONArray array = new JSONArray();
			List<?> vector = (List<?>)o;
			for(Object obj : vector)
				array.put(java2jsonValue(obj));
			return array;
		}
		else if(o instanceof Map<?, ?>){
			JSONObject object = new JSONObject();
			Map<?, ?> t = (Map<?, ?>)o;
			for(Object k : t.keySet()){
				try{
					Object v = java2jsonValue(t.get(k));
					object.put(LangUtils.utf8_decode(k), v);
				}
				catch(Exception e){
					// A key whose value cannot be stored is printed and skipped, and the rest of
					// the object is kept.
					e.printStackTrace();
				}
			}
			return object;
		}
		else if(o instanceof byte[]){
			return LangUtils.utf8_decode(o);
		}
		else if(o == null){
			return JSONObject.NULL;
		}
		return o;
	}

	/**
	 * Objects become HashMap with UTF-8 byte-array keys and arrays become Vector. Every number is
	 * cut to an int (3.7 gives 3), booleans become 1 or 0, strings become UTF-8 bytes and JSON
	 * null becomes Java null.
	 */
	public static Object json2java(Object json){
		if(json instanceof JSONObject){
			JSONObject jsonObject = (JSONObject)json;
			HashMap<Object, Object> map = new HashMap<Object, Object>(jsonObject.length());
			JSONArray names = jsonObject.names();
			if(names != null){
				for(int i=0; i<names.length(); i++){
					String key = names.optString(i);
					map.put(LangUtils.utf8_encode(key), json2java(jsonObject.opt(key)));
				}
			}
			return map;
		}
		else if(json instanceof JSONArray){
			JSONArray a = (JSONArray)json;
			Vector<Object> vector = new Vector<Object>(a.length());
			for(int i=0; i<a.length(); i++)
				vector.add(json2java(a.opt(i)));
			return vector;
		}
		else if(json instanceof Number){
			return ((Number)json).intValue();
		}
		else if(json == JSONObject.NULL){
			return null;
		}
		else if(json instanceof Boolean){
			return ((Boolean)json).booleanValue() ? 1 : 0;
		}
		else if(json instanceof String){
			return LangUtils.utf8_encode((String)json);
		}
		else{
			return json;
		}
	}

	public static String valueToString(Object value) throws JSONException {
		// value.equals(null) is true for JSONObject.NULL, so both kinds of null print as null. Any
		// type not handled below is quoted as a string.
		if (value == null || value.equals(null)) {
			return "null";
		}
		if (value instanceof Number) {
			return JSONObject.numberToString((Number) value);
		}
		if (value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof JSONObject) {
			return ((JSONObject) value).toString();
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).toString();
		}
		return JSONObject.quote(value.toString());
	}

	/**
	 * Returns an empty string if serialization throws.
	 */
	public static String jsonDumps(Object o){
		String s = "";
		try{
			s = valueToString(java2jsonValue(o));
		}
		catch(Exception e){
		}
		return s;
	}

	/**
	 * A map is written as key=value pairs joined by '&', in the map's iteration order; a map of a
	 * to 1 and b to 2 gives a=1&b=2. Keys and values are encoded recursively.
	 */
	public static String uri_encode(Object o){
		if(o == null)
			return null;
		else if(o instanceof byte[])
			return Uri.encode(LangUtils.utf8_decode(o));
		else if(o instanceof Map<?, ?>){
			Map<?, ?> t = (Map<?, ?>)o;
			StringBuilder builder = new StringBuilder();
			int i = 0;
			for(Object key : t.keySet()){
				builder.append(uri_encode(key)).append('=').append(uri_encode(t.get(key)));
				// i counts the entries written, so no separator follows the last one.
				if(i < t.size()-1)
					builder.append('&');
				i++;
			}
			return builder.toString();
		}
		else
			return Uri.encode(o.toString());
	}

	public static String uri_decode(Object o){
		if(o == null)
			return null;
		else if(o instanceof byte[])
			return Uri.decode(LangUtils.utf8_decode(o));
		else
			return Uri.decode(o.toString());
	}

	private class CommonDelegate implements UrlConnection.Delegate{

		@Override
		public void connectionFailed(UrlConnection c, final int errorType) {
			try{
				GameHttpUrlRequest r = (GameHttpUrlRequest)c.getRequest();
				// Locking the manager keeps the contains check, the callback and the removal
				// atomic with respect to cancel and the add methods.
				synchronized (GameHttpRequestManager.this) {
					if(requests.contains(r)){
						if(r.func != null)
							engine.callfunc(r.func, new Object[]{r.id, 0, (Object)null, r.param});
						requests.remove(r);
					}
				}
			}
			catch(Exception e){
				LogUtils.w("Failed to invoke request failed callback: " + e);
			}
		}
		
		@Override
		public synchronized void connectionFinished(UrlConnection c) {
			try{
				GameHttpUrlRequest r = (GameHttpUrlRequest)c.getRequest();
				synchronized (GameHttpRequestManager.this) {
					if(requests.contains(r)){
						if(r.func != null){
							byte[] data = c.getData();
							// JSON bodies are decoded as UTF-8 and converted with jsonString2java,
							// so a malformed body reaches the callback as null with flag 1.
							// Otherwise the raw bytes are passed.
							if(r.json){
								Object json = jsonString2java(IOUtils.decodeData(data, "UTF-8"));
								engine.callfunc(r.func, new Object[]{r.id, 1, json, r.param});
							}
							else
								engine.callfunc(r.func, new Object[]{r.id, 1, data, r.param});
						}
						requests.remove(r);
					}
				}
			}
			catch(Exception e){
				LogUtils.w("Failed to invoke request callback: " + e);
			}
		}
		
	}
}
