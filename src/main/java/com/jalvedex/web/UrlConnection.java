package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The base connection class
 * 
 *
 */
public class UrlConnection {
  /**
   * The Callback interface
   * 
   *
   */
  public interface Delegate {
    /**
     * Called when the connection failed. If status code is -1, it means connection exception.
     * 
     * @param con the connection
     * @param statusCode the connection status code
     */
    public void connectionFailed(@CheckForNull UrlConnection con, int statusCode);
    /**
     * Called when the connection data has been retrieved.
     * 
     * @param con the connection
     */
    public void connectionFinished(@CheckForNull UrlConnection con);
  }

  /**
   * Shared across all connections and keyed by the URL string; holds up to 10 bitmaps under
   * BitmapCache's rules.
   */
  public static BitmapCache BM_CACHE = new BitmapCache(10);
  
  protected UrlRequest request;
  protected URL redirectURL; // used to get the redirect uri
  protected byte[] data;
  protected long dataLength;
  protected long startTime;

  /**
   * Held weakly, so a delegate that nothing else references can be collected and then gets no
   * callback.
   */
  protected WeakReference<Delegate> delegateRef;

  /**
   * The convenient abstract implementation of {@link Delegate} and {@link MainThreadCallback}.
   * 
   *
   */
  public static abstract class MainThreadDelegate implements Delegate, MainThreadCallback { }

  /**
   * UrlConnection constructor
   * 
   * @param request the request
   */
  public UrlConnection(UrlRequest request) {
    this(request, null);
  }
  
  /**
   * UrlConnection constructor
   * 
   * @param request the request
   * @param delegate the delegate
   */
  public UrlConnection(UrlRequest request, Delegate delegate) {
    this.request = request;
    setDelegate(delegate);
    startTime = System.currentTimeMillis();
  }
  
  /**
   * Gets the request
   * 
   * @return the request
   */
  public UrlRequest getRequest() {
    return request;
  }

  /**
   * Sets the request
   * 
   * @param request the request
   */
  public void setRequest(UrlRequest request) {
    this.request = request;
  }

  /**
   * Gets the redirect url
   * 
   * @return the redirect url
   */
  public URL getRedirectUrl() {
    return redirectURL;
  }

  /**
   * Sets the redirect url
   * 
   * @param redirectUrl the redirect url
   */
  public void setRedirectUrl(URL redirectUrl) {
    this.redirectURL = redirectUrl;
  }

  /**
   * Gets the data retrieved
   * 
   * @return the data retrieved
   */
  public byte[] getData() {
    // Data saved straight to a file is loaded lazily on the first call and then kept in memory.
    if (data == null && request.getSaveFile() != null)
      data = IOUtils.dataFromFile(request.getSaveFile());
    return data;
  }

  /**
   * Sets the data retrieved
   * 
   * @param data the data
   */
  public void setData(byte[] data) {
    this.data = data;
    // A null array sets the length to 0; the -1 failure marker comes only from setDataLength.
    setDataLength((data == null) ? 0 : data.length);
    // Storing data also writes it to the request's save file when one is set.
    if (data != null && request.getSaveFile() != null)
      IOUtils.writeBytesToFile(request.getSaveFile(), this.data);
  }

  /**
   * Gets the data length
   * 
   * @return the data length
   */
  public long getDataLength() {
    return dataLength;
  }

  /**
   * Sets the data length
   * 
   * @param dataLength the data length
   */
  public void setDataLength(long dataLength) {
    this.dataLength = dataLength;
  }

  /**
   * Gets the start time in system milliseconds.
   * 
   * @return the start time in system milliseconds
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * Sets the start time in system milliseconds.
   * 
   * @param startTime the start time in system milliseconds
   */
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  /**
   * Sets the delegate of the connection
   * 
   * @param delegate the delegate
   */
  public void setDelegate(Delegate delegate) {
    if (delegate != null) {
      delegateRef = new WeakReference<Delegate>(delegate);
    } else {
      delegateRef = null;
    }
  }
  
  /**
   * Gets the delegate, it may be null
   * 
   * @return the delegate, it may be null
   */
  public Delegate getDelegate() {
    // Null when no delegate was set or the weak referent has been collected.
    return delegateRef != null ? delegateRef.get() : null;
  }

  /**
   * Notifies the connection is failed
   * 
   * @param statusCode the status code
   */
  public void fireConnectionFailed(final int statusCode) {
    delegateConnectionFailed(this, getDelegate(), statusCode);
  }
  
  /**
   * Notifies the connection is finished
   */
  public void fireConnectionFinished() {
    UrlConnection.delegateConnectionFinished(this, getDelegate());
  }
 
  /**
   * Notifies the connection is failed to the delegate of the request. 
   * 
   * @param statusCode the status code
   */
  public void fireConnectionFailedToRequest(final int statusCode) {
    if (request != null) {
      UrlConnection.delegateConnectionFailed(this, request.getDelegate(), statusCode);
    }
  }
  
  /**
   * Notifies the connection is finished to the delegate of the request.
   */
  public void fireConnectionFinishedToRequest() {
    if (request != null) {
      UrlConnection.delegateConnectionFinished(this, request.getDelegate());
    } else {
      LogUtils.i("request is null??");
    }
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("UrlConnection{");
    sb.append("_request=").append(request).append(", ");
    sb.append("_redirectUri=").append(redirectURL).append(", ");
    sb.append("_startTime=").append(startTime);
    sb.append("}");
    return sb.toString();
  }

  /**
   * <p>Cancels the connection.</p>
   */
  public void cancel() {
  }

  /**
   * Sends the delegate the connection is failed.
   * 
   * @param con the connection
   * @param delegate the delegate
   * @param statusCode the status code
   */
  public static void delegateConnectionFailed(@NonNull final UrlConnection con, @CheckForNull final Delegate delegate,
      final int statusCode) {
    if (delegate != null) {
      // Delegates that are MainThreadCallbacks get the call posted through ViewUtils when fired
      // off the main thread; all others are called on the current thread.
      if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
        ViewUtils.runInHandlerThread(new Runnable() {
          @Override
          public void run() {
            delegate.connectionFailed(con, statusCode);
          }
        });
      } else {
        delegate.connectionFailed(con, statusCode);
      }
    }
  }

  /**
   * Sends the delegate the connection is finished.
   * 
   * @param con the connection
   * @param delegate the delegate
   */
  public static void delegateConnectionFinished(@NonNull final UrlConnection con, @CheckForNull final Delegate delegate) {
    if (delegate != null) {
      // Uses the same thread rule as delegateConnectionFailed.
      if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
        ViewUtils.runInHandlerThread(new Runnable() {
          @Override
          public void run() {
            delegate.connectionFinished(con);
          }
        });
      } else {
        delegate.connectionFinished(con);
      }
    }
  }

  public static @CheckForNull Bitmap getCachedBitmap(String uri) {
    return BM_CACHE.get(uri);
  }

  public static @CheckForNull Bitmap getCachedBitmap(URL uri) {
    // Throws NullPointerException for a null URL, unlike the String overload.
    return BM_CACHE.get(uri.toString());
  }

  /**
   * Returns the cached bitmap for the request URL, or decodes the data and caches the result; null
   * when data is empty, cannot be decoded, or any exception is thrown.
   */
  public Bitmap getBitmap() {
    Bitmap bmp = null;
    try {
      String uri = request.getUrl().toString();
      bmp = BM_CACHE.get(uri);
      if (bmp == null) {
        byte[] bytes = getData();
        if (bytes != null && bytes.length > 0) {
          bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          if (bmp != null) {
            BM_CACHE.put(uri, bmp);
          }
        }
      }
    } catch (Exception e) {
      bmp = null;
    }
    return bmp;
  }
}
