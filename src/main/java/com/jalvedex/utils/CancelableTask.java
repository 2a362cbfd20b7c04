/*
 * Runnable that skips its work once canceled is set, and logs rather than rethrows any exception
 * from runTask.
 */
package com.jalvedex.utils;

public abstract class CancelableTask implements Runnable {
  public boolean canceled = false;
  
  public void run() {
    // The flag is checked only before starting, so canceling a task that is already inside runTask
    // does not stop it.
    if (!canceled) {
      try {
        runTask();
      } catch (Exception e) {
        LogUtils.w(e, "Failed to runTask");
      }
    }
  }
  
  protected abstract void runTask();
  
  public static void cancelTask(CancelableTask t) {
    if (t != null) t.canceled = true;
  }
}
