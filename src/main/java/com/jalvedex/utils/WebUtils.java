/*
 * Static helpers that build and cache URLs, read and convert JSON, escape text for JavaScript, and
 * fetch HTTP content by GET or POST. Every network read goes through getInputStream, which unwraps
 * gzip or deflate bodies; contentFromURL adds UTF-8 decoding and optional decryption on top of
 * inputStreamFromURL. One encryptor and one decryptor are created once in the static block, and
 * each use holds that object's monitor, so callers use it one at a time. URL objects are memoized
 * by their input string until clear() empties the cache.
 */
package com.jalvedex.utils;

import android.content.DialogInterface;
import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.web.MultiPartFormOutputStream;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtils {
  @NonNull
  private static final byte[] encryptIv = new byte[8];
  @NonNull
  private static final byte[] decryptIv = new byte[8];
  @NonNull
  private static final IOUtils.Crypto encryptor;
  @NonNull
  private static final IOUtils.Crypto decryptor;
  /**
   * Maps the exact string passed to createURL to its URL, with capacity 100 as given to
   * ObjectCache. Keys ignore the base, so the same relative string resolved later against a
   * different base returns the URL built the first time.
   */
  private static final ObjectCache<String, URL> url_cache;

  static {
    for (int i = 0; i < encryptIv.length; ++i) {
      encryptIv[i] = 0;
      decryptIv[i] = 0;
    }
    // Both ciphers are built with the same arguments but kept as separate instances, each locked
    // on its own in encrypt and decrypt.
    encryptor = new IOUtils.Crypto("CRYPTO_KEY_PLACEHOLDER", encryptIv, 1);
    decryptor = new IOUtils.Crypto("CRYPTO_KEY_PLACEHOLDER", decryptIv, 1);
    url_cache = new ObjectCache<String, URL>(100);
  }

  /**
   * Not instantiable; all members are static.
   */
  private WebUtils() {
  }

  @CheckForNull
  public static URL createURL(String relativeString) {
    // Resolves against PapayaConfig.DEFAULT_WEB_URL, so a relative path such as "a/b" is taken
    // relative to that base, while an absolute URL string ignores it.
    return createURL(relativeString, PapayaConfig.DEFAULT_WEB_URL);
  }

  /**
   * Rejects papaya://, file:///android_asset/ and content cache URLs unless already cached.
   */
  @CheckForNull
  public static URL createURL(@CheckForNull String relativeString, @CheckForNull URL base) {
    if (relativeString == null) {
      return null;
    }
    try {
      // The cache is checked first, so a string already mapped returns its URL without passing the
      // prefix check below.
      URL url = url_cache.get(relativeString);
      if (url == null) {
        if (!relativeString.startsWith("papaya://")
            && !relativeString.startsWith("file:///android_asset/")
            && !relativeString.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
          // With no base the string must be absolute; otherwise new URL throws
          // MalformedURLException, which the catch turns into null.
          if (base == null) {
            url = new URL(relativeString);
          } else {
            url = new URL(base, relativeString);
          }
        } else {
          LogUtils.e("invalid argument for createURL: " + relativeString);
        }
      }
      // A rejected prefix leaves url null, so nothing is stored and null is returned.
      if (url != null) {
        url_cache.put(relativeString, url);
      }
      return url;
    } catch (Exception ex) {
      LogUtils.e(ex, "Failed to createURI %s, %s", relativeString, base);
      return null;
    }
  }

  /**
   * Compares the string forms rather than calling URL.equals, which can resolve host names. Two
   * nulls are equal; one null is not.
   */
  public static boolean urlEquals(@CheckForNull URL u1, @CheckForNull URL u2) {
    if (u1 == u2) {
      return true;
    }
    if (u1 == null || u2 == null) {
      return false;
    }
    return u1.toString().equals(u2.toString());
  }

  public static String encodeUriComponent(String s) {
    return Uri.encode(s);
  }

  /**
   * Writes one value as a JSON literal: null gives "null", text is quoted and escaped, collections
   * become arrays and maps become objects. Any other type, or a number JSON rejects such as NaN,
   * gives "undefined".
   */
  public static String object2JSONString(@CheckForNull Object o) {
    if (o == null) {
      return "null";
    }
    try {
      if (o instanceof Number) {
        return JSONObject.numberToString((Number) o);
      } else if (o instanceof Boolean) {
        return ((Boolean) o).booleanValue() ? "true" : "false";
      } else if (o instanceof CharSequence) {
        return JSONObject.quote(o.toString());
      } else if (o instanceof Collection) {
        return new JSONArray((Collection<?>) o).toString();
      } else if (o instanceof Map) {
        return new JSONObject((Map<?, ?>) o).toString();
      }
      LogUtils.w("unknown type to convert to json string, %s", o);
    } catch (JSONException e) {
      LogUtils.w(e, "Failed to execute object2JSONString: %s", o);
    }
    return "undefined";
  }

  @NonNull
  public static JSONObject parseJsonObject(String json) {
    JSONObject ret;
    try {
      ret = new JSONObject(json);
    } catch (JSONException ex) {
      LogUtils.w(ex, "Failed to parseJsonObject, %s", json);
      ret = new JSONObject();
    }
    return ret;
  }

  public static Object getJsonValue(JSONObject json, String field) {
    return getJsonValue(json, field, null);
  }

  /**
   * A key that holds JSONObject.NULL returns that sentinel, not def, because only a Java null
   * falls back to def.
   */
  public static Object getJsonValue(@CheckForNull JSONObject json, String field, Object def) {
    try {
      if (json != null && json.has(field)) {
        Object value = json.get(field);
        return value != null ? value : def;
      }
    } catch (JSONException ex) {
      LogUtils.e(ex, "Failed to getJsonValue %s", field);
    }
    return def;
  }

  @NonNull
  public static Object[] parseJsonAsArray(@CheckForNull String json) {
    if (json == null) {
      return new Object[0];
    }
    try {
      json = json.trim();
      if (json.isEmpty() || json.charAt(0) != '[') {
        // The builder is sized for the input plus the two added brackets.
        json = LangUtils.releaseStringBuilder(LangUtils
            .acquireStringBuilder(json.length() + 2).append('[').append(json).append(']'));
      }
      JSONArray array = new JSONArray(json);
      Object[] ret = new Object[array.length()];
      for (int i = 0; i < array.length(); ++i) {
        ret[i] = array.get(i);
      }
      return ret;
    } catch (JSONException ex) {
      LogUtils.e(ex, "Failed to parseJsonAsArray %s", json);
    }
    return new Object[0];
  }

  @CheckForNull
  public static String getJsonString(JSONObject json, String field) {
    return getJsonString(json, field, null);
  }

  @CheckForNull
  public static String getJsonString(@CheckForNull JSONObject json, String field, String def) {
    if (json != null) {
      try {
        if (json.has(field)) {
          String value = json.getString(field);
          return value != null ? value : def;
        }
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to getJsonString %s", field);
      }
      return def;
    }
    return def;
  }

  public static String getJsonString(JSONArray array, int index) {
    return getJsonString(array, index, null);
  }

  /**
   * Unlike the object variant, there is no presence check: an index out of range throws
   * JSONException, which is logged, and def is returned.
   */
  public static String getJsonString(@CheckForNull JSONArray array, int index, String def) {
    if (array != null) {
      try {
        return array.getString(index);
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to getJsonString %d, %d", array.length(), index);
      }
    }
    return def;
  }

  /**
   * The default -1 can also be a stored value, so callers cannot tell it from a missing field.
   */
  public static int getJsonInt(JSONObject json, String field) {
    return getJsonInt(json, field, -1);
  }

  public static int getJsonInt(@CheckForNull JSONObject json, String field, int def) {
    if (json != null && json.has(field)) {
      try {
        // getInt converts numeric strings and truncates doubles, so "7" and 7.9 both give 7.
        // Anything else throws and def is returned.
        return json.getInt(field);
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to getJsonInt %s", field);
      }
    }
    return def;
  }

  public static int getJsonInt(JSONArray array, int index) {
    return getJsonInt(array, index, -1);
  }

  public static int getJsonInt(@CheckForNull JSONArray array, int index, int def) {
    if (array != null) {
      try {
        return array.getInt(index);
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to get JsonInt %d, %d", array.length(), index);
      }
    }
    return def;
  }

  @CheckForNull
  public static JSONObject getJsonObject(@CheckForNull JSONObject json, String field) {
    if (json != null) {
      try {
        if (json.has(field)) {
          return json.getJSONObject(field);
        }
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to getJsonObject %s", field);
      }
    }
    return null;
  }

  @CheckForNull
  public static JSONArray getJsonArray(@CheckForNull JSONObject json, String field) {
    if (json != null) {
      try {
        if (json.has(field)) {
          return json.getJSONArray(field);
        }
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to getJsonArray %s", field);
      }
    }
    return null;
  }

  @CheckForNull
  public static JSONObject getJsonObject(@CheckForNull JSONArray array, int index) {
    if (array != null) {
      try {
        return array.getJSONObject(index);
      } catch (JSONException ex) {
        LogUtils.e(ex, "Failed to getJsonObject %d", index);
      }
    }
    return null;
  }

  @NonNull
  public static String escapeJS(@CheckForNull CharSequence s) {
    if (LangUtils.isEmpty(s)) {
      return "";
    }
    StringBuilder ret = LangUtils.acquireStringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c == '\'') {
        ret.append("\\'");
      } else if (c == '\r') {
        ret.append("\\r");
      } else if (c == '\n') {
        ret.append("\\n");
      } else if (c == '\b') {
        ret.append("\\b");
      } else if (c == '\t') {
        ret.append("\\t");
      } else if (c == '\f') {
        ret.append("\\f");
      } else if (c == '\\') {
        ret.append("\\\\");
      } else {
        ret.append(c);
      }
    }
    return LangUtils.releaseStringBuilder(ret);
  }

  @CheckForNull
  public static String contentFromURL(URL url) {
    return contentFromURL(url, true);
  }

  @CheckForNull
  public static String contentFromURL(URL url, boolean decode) {
    String result = null;
    InputStreamReader reader = null;
    StringBuilder sb = null;
    if (url != null) {
      try {
        sb = LangUtils.acquireStringBuilder(1024);
        reader = new InputStreamReader(inputStreamFromURL(url), "utf-8");
        char[] _buf = new char[1024];
        int len;
        // Reads in 1024-char chunks until end of stream, so result is set only after the whole
        // body has arrived.
        while ((len = reader.read(_buf)) != -1) {
          sb.append(_buf, 0, len);
        }
        result = LangUtils.releaseStringBuilder(sb);
        if (decode) {
          // Locks the shared decryptor so only one thread uses it at a time.
          synchronized (decryptor) {
            result = decryptor.decrypt(result);
          }
        }
      } catch (Exception ex) {
        LogUtils.e(ex, "failed to get content from url: %s", url.getPath());
      } finally {
        IOUtils.close(reader);
        LangUtils.releaseOnly(sb);
      }
    }
    return result;
  }

  @CheckForNull
  public static InputStream inputStreamFromURL(@CheckForNull URL url) {
    if (url != null) {
      try {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.connect();
        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
          LogUtils.w("inputstream error code %d", responseCode);
          return null;
        }
        return getInputStream(conn);
      } catch (Exception ex) {
        LogUtils.w("failed to open inputstream, %s", ex);
      }
    }
    return null;
  }

  /**
   * Wraps the stream according to Content-Encoding, matched without regard to case and by
   * substring, so "GZIP" or "x-gzip" both select GZIPInputStream. Any other encoding is returned
   * unwrapped.
   */
  public static InputStream getInputStream(@NonNull URLConnection con) throws Exception {
    InputStream ret = con.getInputStream();
    String encoding = con.getContentEncoding();
    if (encoding != null && encoding.toLowerCase().contains("gzip")) {
      ret = new GZIPInputStream(ret);
    } else if (encoding != null && encoding.toLowerCase().contains("deflate")) {
      ret = new InflaterInputStream(ret);
    }
    return ret;
  }

  @NonNull
  public static String compositeUrl(@NonNull String url, @CheckForNull Map<String, Object> params) {
    StringBuilder builder = LangUtils.acquireStringBuilder(url.length()).append(url);
    if (params != null && !params.isEmpty()) {
      if (!url.contains("?")) {
        builder.append('?');
      } else {
        builder.append('&');
      }
      int i = 0;
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        ++i;
        builder.append(entry.getKey())
            .append('=')
            .append(entry.getValue() == null ? "" : Uri.encode(entry.getValue().toString()));
        // The counter leaves out the separator after the last entry.
        if (i < params.size()) {
          builder.append('&');
        }
      }
    }
    return LangUtils.releaseStringBuilder(builder);
  }

  @NonNull
  public static String encrypt(@CheckForNull String s) {
    if (s == null) {
      s = "";
    }
    synchronized (encryptor) {
      return encryptor.encrypt(s);
    }
  }

  @NonNull
  public static String decrypt(@CheckForNull String s) {
    if (s == null) {
      return "";
    }
    synchronized (decryptor) {
      return decryptor.decrypt(s);
    }
  }

  public static void submitPRIALog(@CheckForNull String url, String prialog) {
  }

  public static void setDefault(JSONObject ctx, String field, String def) {
    // Writes def only when the field is absent; an existing value is kept.
    if (ctx.optString(field, null) == null) {
      try {
        ctx.put(field, def);
      } catch (JSONException ex) {
        LogUtils.dw(ex, "Failed to set %s, %s", field, def);
      }
    }
  }

  public static void setDefault(JSONObject ctx, String field, int def) {
    // Treats -1 as missing, so a stored -1, or a value optInt cannot convert, is replaced by def.
    if (ctx.optInt(field, -1) == -1) {
      try {
        ctx.put(field, def);
      } catch (JSONException ex) {
        LogUtils.dw(ex, "Failed to set %s, %d", field, def);
      }
    }
  }

  /**
   * Maps Android dialog buttons to web indices: negative gives 0, neutral gives 1, and positive or
   * any other value gives 2.
   */
  public static int dialogButtonToWebIndex(int which) {
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      return 0;
    }
    if (which == DialogInterface.BUTTON_NEUTRAL) {
      return 1;
    }
    return 2;
  }

  /**
   * Recursively turns arrays into Vectors and objects into HashMaps; strings, numbers and
   * JSONObject.NULL pass through unchanged. For example, [1,{"a":2}] becomes a Vector holding 1
   * and a map with a=2.
   */
  public static Object jsonToPlain(Object json) throws Exception {
    Object ret = null;
    if (json instanceof JSONArray) {
      JSONArray a = (JSONArray) json;
      ret = new Vector<Object>(a.length());
      for (int i = 0; i < a.length(); ++i) {
        ((Vector<Object>) ret).add(jsonToPlain(a.get(i)));
      }
    } else if (json instanceof JSONObject) {
      JSONObject o = (JSONObject) json;
      ret = new HashMap<String, Object>();
      @SuppressWarnings("unchecked")
      Iterator<String> keys = o.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        ((HashMap<String, Object>) ret).put(key, jsonToPlain(o.opt(key)));
      }
    } else {
      ret = json;
    }
    return ret;
  }

  /**
   * Works in the opposite direction to jsonToPlain: Lists become JSONArrays, Maps become
   * JSONObjects, byte arrays become UTF-8 text, and anything else is returned as it is. A map key
   * that is not a String fails its cast, and only that entry is skipped after logging.
   */
  public static Object java2jsonValue(Object o) {
    Object ret = o;
    if (ret instanceof List) {
      ret = new JSONArray();
      for (final Object t : (List<?>) o) {
        ((JSONArray) ret).put(java2jsonValue(t));
      }
    } else if (o instanceof Map) {
      ret = new JSONObject();
      Map<?, ?> m = (Map<?, ?>) o;
      for (Object k : m.keySet()) {
        try {
          ((JSONObject) ret).put((String) k, java2jsonValue(m.get(k)));
        } catch (Exception ex) {
          LogUtils.e(ex, "Failed to convert javamap to json");
        }
      }
    } else if (o instanceof byte[]) {
      ret = LangUtils.utf8String((byte[]) o, "");
    }
    return ret;
  }

  /**
   * Empties the URL cache; later createURL calls build their entries again.
   */
  public static void clear() {
    url_cache.clear();
  }

  /**
   * Sends postData as a form-encoded POST and returns the whole response body, or null if writing
   * or reading fails. A connTimeout of 0 means the 10 s default. There is no explicit status
   * check; for HTTP, an error status makes getInputStream throw, which gives null.
   */
  public static byte[] contentFromPOSTString(URL url, byte[] postData, int connTimeout) {
    URLConnection conn;
    try {
      conn = url.openConnection();
      if (conn instanceof HttpURLConnection) {
        ((HttpURLConnection) conn).setRequestMethod("POST");
      }
      conn.setRequestProperty("Accept-Encoding", "gzip");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Cache-Control", "no-cache");
      if (connTimeout != 0) {
        conn.setConnectTimeout(connTimeout);
      } else {
        conn.setConnectTimeout(10000);
      }
      conn.setReadTimeout(60000);
      // Writing and closing the body comes first; the response is read only in the second block.
      OutputStream out = conn.getOutputStream();
      out.write(postData);
      out.close();
    } catch (IOException ex) {
      LogUtils.w("Failed to post  url: %s, data: %s, ex: %s", url.toString(),
          LangUtils.utf8_decode(postData), ex.toString());
      return null;
    }

    InputStream is = null;
    ByteArrayOutputStream out = null;
    byte[] bytes = null;
    byte[] _buf = LangUtils.acquireBytes(1024);
    try {
      is = getInputStream(conn);
      // Presizes the buffer to Content-Length when it is known; -1 (unknown) or 0 falls back to
      // 1024 bytes, and the buffer grows as needed.
      out = new ByteArrayOutputStream(conn.getContentLength() < 1 ? 1024
          : conn.getContentLength());
      int len;
      while ((len = is.read(_buf)) != -1) {
        out.write(_buf, 0, len);
      }
      bytes = out.toByteArray();
    } catch (Exception ex) {
      // the response could not be read; null is returned
    } finally {
      IOUtils.close(is);
      IOUtils.close(out);
      LangUtils.releaseBytes(_buf);
    }
    return bytes;
  }

  /**
   * Posts params as multipart/form-data, one field per entry, and returns the body only on HTTP
   * 200. Null params send an empty form. Any exception during setup or writing, including a failed
   * cast to HttpURLConnection, is logged and returns null.
   */
  public static byte[] contentFromPOSTDict(URL url, Map<String, String> params, int connTimeout) {
    HttpURLConnection conn;
    MultiPartFormOutputStream out;
    try {
      String boundary = MultiPartFormOutputStream.createBoundary();
      conn = (HttpURLConnection) MultiPartFormOutputStream.createConnection(url);
      conn.setRequestProperty("Accept", "*/*");
      conn.setRequestProperty("Accept-Encoding", "gzip");
      // The boundary in this header must match the one given to the stream below, or the receiver
      // cannot split the parts.
      conn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Cache-Control", "no-cache");
      if (connTimeout != 0) {
        conn.setConnectTimeout(connTimeout);
      } else {
        conn.setConnectTimeout(10000);
      }
      conn.setReadTimeout(60000);
      out = new MultiPartFormOutputStream(conn.getOutputStream(), boundary);
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          out.writeField(entry.getKey(), entry.getValue());
        }
      }
      // close ends the multipart body. It must come before getResponseCode, which completes the
      // request and waits for the reply.
      out.close();
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        LogUtils.e("Failed to open connection, status:%d", conn.getResponseCode());
        return null;
      }
    } catch (Exception ex) {
      LogUtils.e("Failed to write data into output: %s", ex);
      return null;
    }

    InputStream is = null;
    ByteArrayOutputStream outs = null;
    byte[] bytes = null;
    byte[] _buf = LangUtils.acquireBytes(1024);
    try {
      is = getInputStream(conn);
      outs = new ByteArrayOutputStream(conn.getContentLength() < 1 ? 1024
          : conn.getContentLength());
      int len;
      while ((len = is.read(_buf)) != -1) {
        outs.write(_buf, 0, len);
      }
      bytes = outs.toByteArray();
    } catch (Exception ex) {
      // the response could not be read; null is returned
    } finally {
      IOUtils.close(is);
      IOUtils.close(outs);
      LangUtils.releaseBytes(_buf);
    }
    return bytes;
  }
  
  /**
   * Sets a nonce built from a random int, the current time and the session user ID, all in hex,
   * plus an MD5 of the nonce joined with a fixed string. A null connection is ignored. The headers
   * must be added before the connection connects.
   */
  public static void addSignatureHeaders(URLConnection con) {
    if (con != null) {
      String nonce =
          Integer.toHexString(LangUtils.RANDOM.nextInt())
              + Long.toHexString(System.currentTimeMillis())
              + Integer.toHexString(Papaya.getSession().getUserID());
      con.setRequestProperty("ppy_nonce", nonce);
      con.setRequestProperty("ppy_signature", IOUtils.md5(nonce + "SIGNATURE_SECRET_PLACEHOLDER"));
    }
  }
}
