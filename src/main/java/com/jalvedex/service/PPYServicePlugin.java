package com.jalvedex.service;

public interface PPYServicePlugin {
	
	public boolean isActive();
	
	public void activate();
	
	public void deactivate();
	
	/**
	 * timepassed is the time elapsed since the previous tick, in the same unit as getSleepLength.
	 */
	public void tick(long timepassed);
	
	/*
	 *@return expected interval between calls tick.
	 */
	
	public long getSleepLength();
	
	public String getName();  //定义给插件的名字
	public String getVersion();
	
}
