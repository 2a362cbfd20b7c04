/*
 * Holds what GameHttpRequestManager keeps per request: its assigned id, whether the response is
 * parsed as JSON, the script callback, an optional timeout and a parameter passed back to the
 * callback.
 */
package com.jalvedex.game;

import com.jalvedex.web.UrlRequest;

import java.net.URL;

public class GameHttpUrlRequest extends UrlRequest {
	public boolean json = false;
	public int id;
	public int timeout = 0;
	public ObjNative func;
	public Object param = null;

	public GameHttpUrlRequest(int i, URL u, boolean j, ObjNative f){
		super(u, false);
		id = i;
		json = j;
		func = f;
		setRequireSid(false);
	}

	public GameHttpUrlRequest(int i, URL u, boolean j, ObjNative f, int timeout, Object p){
		super(u, false);
		id = i;
		json = j;
		func = f;
		this.timeout = timeout;
		param = p;
		setRequireSid(false);
	}
}
