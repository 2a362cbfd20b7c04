/*
 * Base provider that keeps its monitors in a DataStateMonitorList created on the first
 * registration; unregistering or firing before any registration does nothing.
 */
package com.jalvedex.utils;

public abstract class AbstractDataStateProvider implements DataStateProvider {
  protected DataStateMonitorList monitors;
  
  @Override
  public void registerMonitor(DataStateMonitor m) {
    if (monitors == null)
      monitors = new DataStateMonitorList(this);
    monitors.registerMonitor(m);
  }

  @Override
  public void unregisterMonitor(DataStateMonitor m) {
    if (monitors != null)
      monitors.unregisterMonitor(m);
  }

  public void fireDataStateChanged() {
    if (monitors != null) {
      monitors.fireDataStateChanged();
    }
  }
}
