/*
 * Keeps the local version number of each game per language and tracks at most one download at a
 * time. Versions live in a map from game id to a map from language to version. ensureMap loads it
 * lazily from the stored key papayagameversion, and every change writes the whole map back.
 * startDownload creates the single GameDownloadView session and showDownloadView attaches it to a
 * parent. downloadFinished or downloadFailed ends the session, and downloadFinished also records
 * the new version.
 */
package com.jalvedex.game;

import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.GameDownloadView;

import java.util.HashMap;

public class GameVersion {

	private HashMap<Integer, HashMap<String, Integer>> _versionMap = null;

	/**
	 * Returns the stored local version of a game for a language, or -1 if none is stored.
	 */
	public synchronized int getLocalVersion(int gameid,String lan){
		ensureMap();
		HashMap<String, Integer> versionsMap = _versionMap.get(Integer.valueOf(gameid));
		if(versionsMap != null){
			if(versionsMap.containsKey(lan)){
				return versionsMap.get(lan).intValue();
			}
		}
		return -1;
	}

	public synchronized void setLocalVersion(int gameid,String lan, int version){
		ensureMap();
		HashMap<String, Integer> versionsMap = _versionMap.get(Integer.valueOf(gameid));
		if(versionsMap == null){
			versionsMap = new HashMap<String, Integer>();
			_versionMap.put(gameid, versionsMap);
		}
		versionsMap.put(lan, Integer.valueOf(version));
		LogUtils.i("update game version %d, %s, %d", gameid, lan, version);
		saveStorage();
	}

	public synchronized void saveStorage(){
		util.write("papayagameversion", util.dumps(_versionMap));
	}

	//// for current downloading session
	private GameDownloadView _downloadView = null;
	/**
	 * While a download view exists, this returns false and leaves the current session untouched.
	 */
	public synchronized boolean startDownload(int gameid,String lan,String name) {
		if(_downloadView != null){
			LogUtils.w("Won't start a new download session, a session in processing...");
		}else{
			_downloadView = new GameDownloadView(Papaya.getApplicationContext());
			_downloadView.startDownload(gameid, lan, name);
			return true;
		}
		return false;
	}

	public void showDownloadView(ViewGroup parent, ViewGroup.LayoutParams lp){
		if(_downloadView != null){
			_downloadView.setLayoutParams(lp);
			ViewUtils.addView(parent, _downloadView);
		}else{
			LogUtils.w("no download session");
		}
	}

	public boolean hasDownloadView(){
		return _downloadView != null;
	}
	
	public GameDownloadView getDownloadView(){
		return _downloadView;
	}

	/**
	 * Ends the session and saves the downloaded version, which getLocalVersion then returns for
	 * this game and language.
	 */
	public void downloadFinished(int gameid,String lan,int version){
		_downloadView = null;
		setLocalVersion(gameid, lan, version);
	}

	public void downloadFailed(int gameid,String lan){
		_downloadView = null;
	}
	
	
	//// inner methods
	@SuppressWarnings("unchecked")
	private void ensureMap(){
		if(_versionMap == null){
			if(util.exist("papayagameversion")){
				byte[] data = util.read("papayagameversion");
				if(data != null){
					try{
						_versionMap = (HashMap<Integer, HashMap<String, Integer>>)util.loads(data);
					}catch(Exception e){
						LogUtils.w(e, "Failed to loads versionMap");
					}
				}
			}
			if(_versionMap == null){
				_versionMap =  new HashMap<Integer,HashMap<String, Integer>>();
			}
		}
	}

	/**
	 * The map is loaded first, so clearing also overwrites the stored copy with an empty map.
	 */
	public void clear(){
		ensureMap();
		_versionMap.clear();
		saveStorage();
	}
}
