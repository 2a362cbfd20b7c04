/*
 * Base for service plugins: it holds the active flag and the elapsed time, and its tick runs work
 * once getSleepLength has elapsed.
 */
package com.jalvedex.service;

import android.util.Log;

public abstract class PPYBasePlugin implements PPYServicePlugin {
	
	protected String _version="0.0.0.1";
	
	boolean active=false;

	
	public boolean isActive(){
		return active;
	}
	
	long totalTimePassed=0;
	
	/**
	 * Runs work at most once per call and keeps the remainder, e.g. sleep 1000 with ticks of 600
	 * gives 600, then 1200, which runs work and leaves 200.
	 */
	public final void tick(long timepassed){
		this.totalTimePassed+=timepassed;
		long tmp=this.getSleepLength()-totalTimePassed;
		Log.d("OP", "距离插件工作还有：" + tmp);
		if(totalTimePassed>=this.getSleepLength()){
			work();
			totalTimePassed-=getSleepLength();
		}
	}

	public abstract String getName();

	public abstract String getVersion();

	public abstract long getSleepLength();

	public void activate(){
		active=true;
		work();  //当插件被激活时，立即应用一次work。
		totalTimePassed=0;
	}
	public void deactivate(){
		active=false;
		totalTimePassed=0;
	}
	public abstract void work();
}
