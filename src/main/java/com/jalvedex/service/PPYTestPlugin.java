/*
 * A plugin named TestPlugin, as registered in TestGroup, that only logs its package name on
 * activate, on deactivate and on each work, with a 1000 ms sleep length.
 */
package com.jalvedex.service;

import android.util.Log;

public class PPYTestPlugin extends PPYBasePlugin{
	String packageName;
	public PPYTestPlugin(String packagename){
		packageName=packagename;
	}

	public String getName(){
		return "TestPlugin";
	}
	
	public String getVersion(){
		return _version;
	}
	
	public void activate(){
		super.activate();
		Log.d("PPYSocial", packageName+" activated");
	}
	
	public void deactivate(){
		super.deactivate();
		Log.d("PPYSocial", packageName+" shut down");
	}
	
	public long getSleepLength(){
		return 1000;
	}

	@Override
	public void work() {
		Log.d("PPYSocial", packageName+" working");	
	}

}
