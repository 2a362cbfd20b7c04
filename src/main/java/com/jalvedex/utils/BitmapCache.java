/*
 * Maps string keys to bitmaps held through soft references, so the garbage collector can reclaim
 * cached images under memory pressure. Lookups discard entries whose bitmap was cleared or
 * recycled.
 */
package com.jalvedex.utils;

import android.graphics.Bitmap;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
  private HashMap<String, SoftReference<Bitmap>> cache;

  public BitmapCache() {
    this(10);
  }
  
  public BitmapCache(int initCapacity) {
    cache = new HashMap<String, SoftReference<Bitmap>>(initCapacity);
  }
  
  @CheckForNull
  public Bitmap get(String key) {
    Bitmap ret = null;
    SoftReference<Bitmap> ref = cache.get(key);
    if (ref != null) {
      ret = ref.get();
      // A cleared reference or a recycled bitmap counts as a miss, and its entry is dropped so
      // later lookups skip it.
      if (ret == null || ret.isRecycled()) {
        cache.remove(key);
        ret = null;
      }
    }
    return ret;
  }
  
  public void put(@CheckForNull String key, @CheckForNull Bitmap bm) {
    if (key != null && bm != null) {
      cache.put(key, new SoftReference<Bitmap>(bm));
    }
  }
  
  public void refresh() {
    LangUtils.clearReferences(cache);
  }
  
  public int size() {
    // size runs refresh first, so the count is taken after LangUtils.clearReferences has processed
    // the map.
    refresh();
    return cache.size();
  }
}
