package com.jalvedex.utils;

/**
 * Callback for data changes; returning true unregisters the monitor during the fire.
 */
public interface DataStateMonitor <PT extends DataStateProvider> {
  /**
   * @return true if stop listen
   */
  public boolean onDataStateChanged(PT provider); 
}
