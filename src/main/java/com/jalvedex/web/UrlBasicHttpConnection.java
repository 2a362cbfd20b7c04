/*
 * Runs one HTTP exchange for a UrlRequest on whatever thread calls run, as a multipart POST when
 * the request has post params and as a plain connect otherwise. It adds the session and signature
 * headers and the timeouts, then streams an HTTP 200 body into memory or into a file. Results
 * reach the delegate through fireConnectionFinished, or through fireConnectionFailed with the
 * response code, -2 for a failed or cancelled read, or -1 for any other exception. cancel only
 * sets a flag that the read loops check between chunks.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.Pair;
import com.jalvedex.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UrlBasicHttpConnection extends UrlConnection implements Runnable {
  /** The abort flag */
  private boolean      cancel = false;
  ////////////////////////////////////////////////////////////////////////////
  /**
   * UrlBasicHttpConnection 构造方法
   * 
   * @param request    request 参数
   */
  public UrlBasicHttpConnection(UrlRequest request) {
    super(request);
  }
  
  /**
   * UrlBasicHttpConnection 构造方法
   * 
   * @param request request 参数
   * @param delegate delegate 参数
   */
  public UrlBasicHttpConnection(UrlRequest request, Delegate delegate) {
    super(request, delegate);
  }
  
  /**
   * 重载的 <code>run</code> 方法<br>
   * 调用了 <code>URL</code> 的 <code>openConnection</code> 方法得到 <code>URLConnection</code> 对象，并设定连接方式和映射关系等。
   */
  @Override
  public void run() {
    boolean succ = false;
    // The buffer serves both read loops and is released after the outer catch, so it is returned
    // on every Exception path.
    byte[] buf = LangUtils.acquireBytes(1024);
    try {
      // Reset so each run counts bytes from zero; the read loops add each chunk to it.
      dataLength = 0;
      HttpURLConnection con;
      URL url = request.getUrl();
      String boundary = null;
      // The boundary created here must be reused by the body writer so the parts match the
      // Content-Type header.
      if (request.postParams != null) {
        /* POST method */
        con = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url);
        boundary = MultiPartFormOutputStream.createBoundary();
        con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Cache-Control", "no-cache");
      } else {
        con = (HttpURLConnection) url.openConnection();
      }
      if (request.isRequireSid()) {
        // Not being logged in is only logged, so the header is still sent with whatever session ID
        // the session returns.
        if (!Papaya.getSession().isLoggedIn()) {
          LogUtils.e("sid should NOT be null");
        }
        String sid = Papaya.getSession().getSessionID();
        con.setRequestProperty("papaya-sid", sid);
      }
      WebUtils.addSignatureHeaders(con);
      con.setRequestProperty("Accept-Encoding", "gzip");
      // The request timeouts default to -1, so any value of zero or less falls back to 45 seconds.
      con.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout : 45 * 1000);
      if (request.readTimeout > 0) {
        con.setReadTimeout(request.readTimeout);
      } else {
        // For example, a cacheable request with no read timeout of its own gets 3 * 60 * 1000 =
        // 180000 ms.
        if (!request.cacheable) { // 默认非缓存返回为60s
          con.setReadTimeout(60 * 1000);
        } else {
          con.setReadTimeout(3 * 60 * 1000);
        }
      }
      // On the POST path, getOutputStream opens the connection, and closing the multipart stream
      // ends the body before getResponseCode reads the reply.
      if (request.postParams == null) {
        con.connect();
      } else {
        final MultiPartFormOutputStream out = new MultiPartFormOutputStream(con.getOutputStream(), boundary);
        for (Map.Entry<String, Pair<Integer, Object>> entry : request.postParams.entrySet()) {
          // Entries with a null key, or with a type other than the three field constants, are
          // skipped without error.
          if (entry.getKey() != null) {
            Pair<Integer, Object> value = entry.getValue();
            if (value.first == UrlRequest.FIELD_STRING) {
              out.writeField(entry.getKey(), (String) value.second);
            } else if (value.first == UrlRequest.FIELD_CACHE_URL) {
              out.writeFile(entry.getKey(), "binary", entry.getKey(), CacheFileDescriptor.fromPriaContentUrl((String) value.second).openInput());
            } else if (value.first == UrlRequest.FIELD_BYTES) {
              out.writeFile(entry.getKey(), "binary", entry.getKey(), (byte[]) value.second);
            }
          }
        }
        out.close();
      }
      int responseCode = con.getResponseCode();
      // Any other status, including other 2xx codes, is passed to the delegate as a failure with
      // that code.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        File saveFile = request.getSaveFile();
        if (saveFile == null) {
          InputStream input = null;
          ByteArrayOutputStream output = null;
          try {
            input = WebUtils.getInputStream(con);
            // getContentLength returns -1 when the length is unknown, so the buffer starts at 1024
            // bytes.
            output = new ByteArrayOutputStream(con.getContentLength() == -1 ? 1024 : con.getContentLength());
            for (; !cancel;) {
              int read = input.read(buf);
              if (read == -1) break;
              dataLength += read;
              output.write(buf, 0, read);
            }
            // A cancelled read leaves succ false, so it is reported as failure -2.
            if (!cancel) {
              succ = true;
            }
          } catch (Exception cause) {
            LogUtils.w(cause, "Failed to get data from %s", url);
          } finally {
            IOUtils.close(input);
            IOUtils.close(output);
          }
          if (succ) {
            // succ is only set after output exists, so it is non-null here; setData replaces the
            // counted length with the array length.
            setData(output.toByteArray());
            fireConnectionFinished();
          } else {
            setDataLength(-1);
            fireConnectionFailed(-2);
          }
        } else {
          // Writing to a ".tmp" file first means the existing save file is only deleted and
          // replaced once the whole body has been read; the finally block removes the temporary
          // file whether or not the rename worked.
          File tmpSaveFile = new File(saveFile.getAbsolutePath() + ".tmp");
          InputStream input = null;
          FileOutputStream output = null;
          try {
            input = WebUtils.getInputStream(con);
            output = new FileOutputStream(tmpSaveFile);
            for (; !cancel;) {
              int read = input.read(buf);
              if (read == -1) break;
              dataLength += read;
              output.write(buf, 0, read);
            }
            if (!cancel) {
              IOUtils.deleteFile(saveFile);
              succ = tmpSaveFile.renameTo(saveFile);
            }
          } catch (Exception cause) {
            LogUtils.e(cause, "Failed to save to file %s", saveFile);
          } finally {
            IOUtils.close(input);
            IOUtils.close(output);
            IOUtils.deleteFile(tmpSaveFile);
          }
          if (succ) {
            // The reported length comes from the renamed file on disk.
            setDataLength(saveFile.length());
            fireConnectionFinished();
          } else {
            setDataLength(-1);
            fireConnectionFailed(-2);
          }
        }
      } else {
        fireConnectionFailed(responseCode);
      }
    } catch (Exception e) {
      LogUtils.w(e, "http connection failed");
      fireConnectionFailed(-1);
    }
    LangUtils.releaseBytes(buf);
  }

  /* (non-Javadoc)
   * @see com.jalvedex.web.UrlConnection#cancel()
   */
  @Override
  public void cancel() {
    // Only the two read loops check this flag, so connecting and uploading a POST body run to the
    // end.
    cancel = true;
  }
}
