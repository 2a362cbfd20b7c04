package com.jalvedex.web;

import android.app.Activity;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;

/**
 * The weak container for an {@link Activity}.
 * 
 *
 * @param <T> The Activity class
 */
public class WeakActivityContainer<T extends Activity> {
  /**
   * Null until an activity is set; the weak reference lets a finished Activity be collected.
   */
  private WeakReference<T> ref;

  /**
   * Sets the activity
   * 
   * @param activity the activity
   */
  public void setOwnerActivity(@CheckForNull T activity) {
    if (activity == null) {
      ref = null;
    } else {
      ref = new WeakReference<T>(activity);
    }
  }

  /**
   * Gets the activity
   * 
   * @return the activity
   */
  @CheckForNull
  public T getOwnerActivity() {
    // Null both when nothing was set and when the activity has been collected.
    return ref == null ? null : ref.get();
  }

}
