/*
 * Contract for objects that let monitors register and be told of data changes.
 */
package com.jalvedex.utils;

public interface DataStateProvider {
  public void registerMonitor(DataStateMonitor m);
  public void unregisterMonitor(DataStateMonitor m);
  public void fireDataStateChanged();
}
