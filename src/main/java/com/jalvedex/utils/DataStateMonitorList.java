/*
 * Holds weakly referenced monitors for one provider and notifies them on the main thread, dropping
 * any monitor whose callback returns true. Registration ignores a monitor that is already present.
 * A fire from another thread is handed to ViewUtils.runInHandlerThread, and the inCallback flag
 * makes a fire issued during a callback return without notifying.
 */
package com.jalvedex.utils;

import java.util.Iterator;

public class DataStateMonitorList implements DataStateProvider {
  private DataStateProvider provider;
  private WeakArrayList<DataStateMonitor> monitorRefs;
  private boolean inCallback = false;
  
  public DataStateMonitorList(DataStateProvider provider) {
    this.provider = provider;
  }

  /**
   * Matches by reference identity, not equals, so two equal but distinct monitors can both be
   * registered.
   */
  public int indexOf(DataStateMonitor m) {
    if (monitorRefs != null)
      for (int i=0; i<monitorRefs.size(); i++)
        if (monitorRefs.get(i) == m)
          return i;
    return -1;
  }
  
  @Override
  public void registerMonitor(DataStateMonitor monitor) {
    if (monitorRefs == null) {
      monitorRefs = new WeakArrayList<DataStateMonitor>(4);
    }
    if (indexOf(monitor) == -1) {
      monitorRefs.add(monitor);
    }
  }
  
  @Override
  public void unregisterMonitor(DataStateMonitor monitor) {
    int index = indexOf(monitor);
    if (index != -1) {
      monitorRefs.remove(index);
    }
  }
  
  public void fireDataStateChangedInUIThread() {
    if (!inCallback) {
      inCallback = true;
      if (monitorRefs != null) {
        monitorRefs.trimGarbage();
        Iterator<DataStateMonitor> iterator = monitorRefs.iterator();
        while (iterator.hasNext()) {
          DataStateMonitor m = iterator.next();
          // A null entry is a monitor whose weak reference was cleared, and it is skipped.
          if (m != null) {
            try {
              boolean stopListen = m.onDataStateChanged(provider);
              if (stopListen)
                iterator.remove();
            } catch (Exception e) {
              LogUtils.e(e, "Failed to callback onDataStateChanged on " + m);
            }
          }
        }
      }
      inCallback = false;
    }
  }
  
  @Override
  public void fireDataStateChanged() {
    if (ViewUtils.isMainThread()) {
      fireDataStateChangedInUIThread();
    } else {
      ViewUtils.runInHandlerThread(new Runnable() {
        @Override
        public void run() {
          fireDataStateChangedInUIThread();
        }
      });
    }
  }
}
