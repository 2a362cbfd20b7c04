/*
 * Registers plugin names in named groups, each with a priority, and maps a plugin to its group,
 * its priority and an action string built from the group name. The constructor fills the groups in
 * a fixed order, and lookups scan them in that order, so a plugin name found in two groups
 * resolves to the first. Duplicate group or plugin names are only logged.
 */
package com.jalvedex.service;

import android.util.Log;

import com.jalvedex.checkin.PPYCheckinGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PPYPluginGroupManager {

    private Vector<PPYPluginGroup> groups;
    public static final String ACTION_PREFIX = "com.jalvedex.service.action.";
    public static final int PRIORITY_CHECKINEN = 1;
    public static final int PRIORITY_CHECKINCN = 2;
    public static final int PRIORITY_NOTIFICATIONEN = 1;
    public static final int PRIORITY_NOTIFICATIONCN = 1;
    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_1 = 1;
    public static final int PRIORITY_2 = 2;
    public static final int PRIORITY_3 = 3;
    public static final int PRIORITY_4 = 4;
    private void initialGroups(){
    	groups = new Vector<PPYPluginGroup>();
    	PPYPluginGroup tg;
    	//这里放开对插件和服务的注册
    	//中国版:NotificationCNGroup
    	tg = new PPYPluginGroup("NotificationCNGroup");
    	tg.putPlugin("NotificationCN", PRIORITY_NOTIFICATIONCN);
    	groups.add(tg);
    	
    	//国际版:NotificationENGroup
    	tg = new PPYPluginGroup("NotificationENGroup");
    	tg.putPlugin("NotificationEN", PRIORITY_NOTIFICATIONEN);
    	groups.add(tg);
    	//国际版:CheckInEN
    	tg = new PPYCheckinGroup("CheckInGroup");
    	groups.add(tg);
		
    	//  测试版测试用Plugin
    	tg = new PPYPluginGroup("TestGroup");
    	tg.putPlugin("TestPlugin", PRIORITY_1);
    	groups.add(tg);
    	
    	// 检查是否有同名插件
    	if (hasDuplicateGroupName()) {
    		Log.e("PPYSocial", "Duplicate group name found!");
    	}
    	if (hasDuplicatePluginName()) {
    		Log.e("PPYSocial", "Duplicate plugin name found!");
    	}
    }
    private boolean hasDuplicateGroupName() {
    	Set<String> nset = new HashSet<String>();
    	for (PPYPluginGroup ptg: groups) {
    		if (nset.contains(ptg.groupName)) {
    			return true;
    		}
    		nset.add(ptg.groupName);
    	}
    	return false;
    }
    private boolean hasDuplicatePluginName() {
    	Set<String> nset = new HashSet<String>();
    	for (PPYPluginGroup ptg: groups) {
    		// Within one group, putPlugin already refuses repeats, so this finds a name shared by
    		// two groups.
    		for (String name: ptg.priorityMap.keySet()) {
    			if (nset.contains(name)) {
    				return true;
    			} else {
    				nset.add(name);
    			}
    		}
    	}
    	return false;
    }
    
    public static class PPYPluginGroup {
    	private String groupName;
    	private  Map <String, Integer> priorityMap;
    	public PPYPluginGroup(String name) {
    		groupName = name; 
    		priorityMap = new HashMap <String,Integer>();
    	}
    	public String getGroupName() {
    		return groupName;
    	}
    	public void putPlugin(String name, int priority) {
    		if (priorityMap.containsKey(name))  {
    			Log.e("PPYSocial", "putPlugin duplicate name.");  
    		} else {
    			priorityMap.put(name, priority);
    		}
    	}
    	/**
    	 * Unlike putPlugin, this overwrites an existing priority; it is protected so subclasses
    	 * such as PPYCheckinGroup can use it.
    	 */
    	protected void insertOrUpdatePlugin(String name, int priority) {
    		priorityMap.put(name, priority);
    	}
    	public boolean hasPlugin(String name) {
    		return priorityMap.containsKey(name);
    	}
    	/**
    	 * PRIORITY_NONE (0) also means not found, so a plugin registered with priority 0 looks
    	 * absent to getPriority.
    	 */
    	public int getPluginPriority(String name) {
    		if (priorityMap.containsKey(name)) {
    			return priorityMap.get(name);
    		} 
    		return PRIORITY_NONE;
    	}
    }
    public PPYPluginGroupManager() {
    	initialGroups();
    }
    public String getGroupName(String pluginName) {
    	for (PPYPluginGroup ptg : groups) {
    		if (ptg.hasPlugin(pluginName)) {
    			return ptg.getGroupName();
    		}
    	}
    	return null;
    }
    public int getPriority(String pluginName) {
    	for (PPYPluginGroup ptg : groups) {
    		int pluginPriority =  ptg.getPluginPriority(pluginName);
    		if (pluginPriority != PRIORITY_NONE) {
    			return pluginPriority;
    		}
    	}
    	return PRIORITY_NONE;
    }
    public String getActionString(String pluginName) {
    	// pluginName must belong to some group, because concat with the null from getGroupName
    	// throws NullPointerException. For example, NotificationCN gives
    	// com.jalvedex.service.action.NotificationCNGroup.
    	return ACTION_PREFIX.concat(getGroupName(pluginName));
    }
    public String getGroupNameFromAction(String action) {
    	// Assumes the action begins with ACTION_PREFIX and just drops that many characters, which
    	// undoes getActionString.
    	return action.substring(ACTION_PREFIX.length());
    }
}
