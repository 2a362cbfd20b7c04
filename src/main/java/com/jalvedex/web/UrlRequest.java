package com.jalvedex.web;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.Pair;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

/**
 * The url request instance
 * 
 *
 */
public class UrlRequest {
  /**
   * Type tags stored with each post parameter; UrlBasicHttpConnection casts the value to String, a
   * cache URL String, or byte[] to match.
   */
  public static final int FIELD_STRING = 0;
  public static final int FIELD_CACHE_URL = 1;
  public static final int FIELD_BYTES = 2;
  
  protected URL url;
  protected int requestType = 0;
  protected int connectionType = 0;
  protected boolean cacheable = false;
  /**
   * True by default, so the session id header is sent unless turned off.
   */
  protected boolean requireSid = true;
  
  /**
   * Weak, so a queued request does not keep its delegate alive.
   */
  protected @CheckForNull WeakReference<UrlConnection.Delegate> delegateRef;
  
  protected File saveFile;
  protected HashMap<String, Pair<Integer, Object>> postParams;
  
  /**
   * Values of zero or less mean the connection picks its default timeout.
   */
  public int connectTimeout = -1;
  public int readTimeout = -1;

  /**
   * UrlRequest constructor
   */
  public UrlRequest() {
  }

  /**
   * UrlRequest constructor
   * 
   * @param url the url resource
   * @param cacheable whether the url is cacheable
   */
  public UrlRequest(@NonNull URL url, boolean cacheable) {
    this.url = url;
    this.cacheable = cacheable;
  }

  /**
   * Gets the url resource
   * 
   * @return the url resource
   */
  public URL getUrl() {
    return url;
  }

  /**
   * Sets the url resource
   * 
   * @param url the url resource
   */
  public void setUrl(URL url) {
    this.url = url;
  }

  /**
   * Gets the request type
   * 
   * @return the request type
   */
  public int getRequestType() {
    return requestType;
  }

  /**
   * Sets the request type.
   * 
   * @param requestType the request type.
   * 
   */
  public void setRequestType(int requestType) {
    this.requestType = requestType;
  }

  /**
   * Gets the connection type
   * 
   * @return the connection type
   */
  public int getConnectionType() {
    return connectionType;
  }

  /**
   * Sets the connection type
   * 
   * @param connectionType the connection type
   */
  public void setConnectionType(int connectionType) {
    this.connectionType = connectionType;
  }

  /**
   * Checks whether the url is cacheable.
   * 
   * @return the result
   */
  public boolean isCacheable() {
    return cacheable;
  }

  /**
   * Sets whether the url is cacheable.
   * 
   * @param cacheable the cacheable indicator
   */
  public void setCacheable(boolean cacheable) {
    this.cacheable = cacheable;
  }

  /**
   * Checks whether the url requires the sid passed to server. 
   * The default is <code>true</code>.
   * 
   * @return the result
   */
  public boolean isRequireSid() {
    return requireSid;
  }

  /**
   * Sets whether the url requires the sid passed to server.
   * 
   * @param requireSid the require sid indicator
   */
  public void setRequireSid(boolean requireSid) {
    this.requireSid = requireSid;
  }

  /**
   * Sets the delegate to be notified
   * 
   * @param delegate the delegate to be notified, or <code>null</code>
   */
  public void setDelegate(@CheckForNull UrlConnection.Delegate delegate) {
    if (delegate == null) {
      delegateRef = null;
    } else {
      delegateRef = new WeakReference<UrlConnection.Delegate>(delegate);
    }
  }
  
  /**
   * Gets the save file descriptor
   * 
   * @return the save file descriptor
   */
  public File getSaveFile() {
    return saveFile;
  }
  
  /**
   * Sets the save file descriptor
   * 
   * @param saveFile the save file descriptor
   */
  public void setSaveFile(File saveFile) {
    this.saveFile = saveFile;
  }

  /**
   * Gets the delegate to be notified
   * 
   * @return delegate the delegate to be notified, or <code>null</code>
   */
  public @CheckForNull UrlConnection.Delegate getDelegate() {
    return delegateRef != null ? delegateRef.get() : null;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @NonNull @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("UrlRequest{");
    sb.append("_url=").append(url).append(", ");
    sb.append("_requestType=").append(requestType).append(", ");
    sb.append("_connectionType=").append(connectionType).append(", ");
    sb.append("_cacheable=").append(cacheable).append(", ");
    sb.append("_requireSid=").append(requireSid).append(", ");
    sb.append("_delegateRef=").append(delegateRef);
    sb.append("}");
    return sb.toString();
  }

  /**
   * <p>Cancels the request.</p>
   */
  public void cancel() {
    // The delegate is cleared before removal from the queue, so even if removal throws, no
    // callback reaches the old delegate through getDelegate.
    setDelegate(null);
    try {
      CacheManager.getWebCache().removeRequest(this);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to cancel request");
    }
  }

  /**
   * <p>Starts the request.</p>
   * 
   * @param insertIntoHead whether insert the request into the head of the waiting queue
   */
  public void start(boolean insertIntoHead) {
    // Head insertion lets this request run ahead of the ones already waiting.
    if (insertIntoHead) {
      CacheManager.getWebCache().insertRequest(this);
    } else {
      CacheManager.getWebCache().appendRequest(this);
    }
  }

  /**
   * Adds the post parameter
   * 
   * @param name the name
   * @param value the value
   */
  public void addPostParam(@CheckForNull String name, @CheckForNull String value) { addPostParam(name, value, FIELD_STRING); }

  /**
   * Adds the post parameter
   * 
   * @param name the name
   * @param value the value
   * @param type the value type, should be one of {@link #FIELD_STRING}, {@link #FIELD_CACHE_URL} and {@link #FIELD_BYTES}
   */
  public void addPostParam(@CheckForNull String name, @CheckForNull Object value, int type) {
    // Null names or values are dropped silently; a repeated name replaces the earlier value.
    if (name != null && value != null) {
      if (postParams == null) {
        postParams = new HashMap<String, Pair<Integer, Object>>();
      }
      postParams.put(name, new Pair<Integer, Object>(Integer.valueOf(type), value));
    }
  }

}
