/*
 * Caches app URLs by app ID and requests missing ones through Papaya.papaya.send. It tracks
 * in-flight IDs so that each ID is requested once until put stores its answer. Monitors are told
 * of changes only when fireDataStateChanged is called.
 */
package com.jalvedex.utils;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.HashSet;

public class AppUrlInfo implements DataStateProvider {
  @NonNull private DataStateMonitorList monitorList = new DataStateMonitorList(this);
  @NonNull private HashMap<Integer, String> urls = new HashMap<Integer, String>(20);
  @NonNull private HashSet<Integer> pendingIDs = new HashSet<Integer>(10);
  
  @Override
  public void registerMonitor(DataStateMonitor m) {
    monitorList.registerMonitor(m);
  }
  
  @Override
  public void unregisterMonitor(DataStateMonitor m) {
    monitorList.unregisterMonitor(m);
  }
  
  @Override
  public void fireDataStateChanged() {
    monitorList.fireDataStateChanged();
  }
  
  /**
   * Returns false for an unknown ID and, as a side effect, starts a request for it through get.
   */
  public boolean contains(int appID) {
    if (urls.containsKey(appID)) {
      return true;
    } else {
      get(appID);
      return false;
    }
  }
  
  @CheckForNull
  public String get(int appID) {
    String url = null;
    // The request goes out only when the ID is neither cached nor pending, so repeated calls
    // before the answer arrives return null without sending again.
    if (!urls.containsKey(appID) && !pendingIDs.contains(appID)) {
      Papaya.papaya.send(602, appID);
      pendingIDs.add(appID);
    } else {
      url = urls.get(appID);
    }
    return url;
  }
  
  public void put(int appID, String url) {
    urls.put(appID, url);
    pendingIDs.remove(appID);
  }
}
