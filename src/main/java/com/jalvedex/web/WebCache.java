/*
 * Keeps a web resource cache that maps URLs either to files bundled in the app's assets or to
 * files downloaded into the cache directory, and fetches missing ones over the network. Callers
 * queue UrlRequest objects with the append and insert methods; poll() moves them into at most four
 * plain HTTP connections run on a thread pool and at most two POTP connections sent through the
 * session. Results come back through connectionFinished, connectionFailed and
 * handleServerResponse, which drop the connection from its list and notify the request. The queue
 * and both connection lists are shared state guarded by this object's monitor. createLocalRefHtml
 * and the *FromPapayaUri methods rewrite papaya_cache_* references into local content URIs or
 * descriptors, or set up a request for network fetching.
 */
package com.jalvedex.web;

import android.content.Context;
import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.base.StorageCache;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class WebCache extends StorageCache implements UrlConnection.Delegate, CmdHandler, PotpConnectionDelegate {
  /**
   * Fixed pool of four threads, created in setup(), matching the cap of four HTTP connections that
   * poll() enforces.
   */
  private ThreadPoolExecutor httpService;
  /**
   * Asset paths read from web-resources.lst; bundle lookups compare against names normalized to
   * start with "web-resources/".
   */
  private HashSet<String> assets = new HashSet<String>(2000);
  /**
   * Pending requests in dispatch order, read and changed only while holding this object's monitor.
   */
  private LinkedList<UrlRequest> requestQueue = new LinkedList<UrlRequest>();

  /**
   * HTTP connections submitted to httpService and not yet finished or failed; poll() keeps this at
   * four or fewer.
   */
  private ArrayList<UrlBasicHttpConnection> httpConnections = new ArrayList<UrlBasicHttpConnection>(4);
  /**
   * POTP connections sent and awaiting a server response; poll() keeps at most two here and
   * expires any older than 60 seconds.
   */
  private ArrayList<UrlPotpConnection> potpConnections = new ArrayList<UrlPotpConnection>(4);

  public WebCache(String dirName, Context ctx) {
    super(dirName, ctx);
  }

  public static boolean encapsuleHttpInTcp() {
    return true;
  }

  /**
   * True for the two URI forms fdFromContentUrl can turn into a descriptor: bundled assets and
   * cache-directory files.
   */
  public static boolean isContentUrl(String uri) {
    return uri != null && (uri.startsWith("file:///android_asset/") || uri.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX));
  }

  @NonNull
  private static String stripHost(@NonNull String url) {
    // Removing the default host makes a full URL on that host and its bare path produce the same
    // store name in keyToStoreName.
    return url.startsWith(PapayaConfig.DEFAULT_WEB_ADDRESS) ? url.substring(PapayaConfig.DEFAULT_WEB_ADDRESS.length()) : url;
  }

  @Override
  protected boolean doInitCache() {
    // Assets are loaded before the pool exists and before the command is registered, so bundle
    // lookups work once responses can arrive.
    collectAssets();
    setup();
    // Registers for the same command number that handleServerResponse checks in element 0 of its
    // vector.
    Papaya.papaya.registerCmds(this, 400);
    return true;
  }

  @Override
  protected String keyToStoreName(@NonNull String key) {
    // Store names are the MD5 of the host-stripped URL, so a default-host URL and its relative
    // path map to the same cache file.
    return IOUtils.md5(stripHost(key));
  }

  @Override
  protected void doClose() {
    // Clears both the connection's and its request's delegate; each call is wrapped separately so
    // a failure on one still lets the other run.
    for (int i = 0; i < httpConnections.size(); i++) {
      UrlBasicHttpConnection connection = httpConnections.get(i);
      try {
        connection.setDelegate(null);
      } catch (Exception e) {
      }
      try {
        connection.getRequest().setDelegate(null);
      } catch (Exception e) {
      }
    }

    httpConnections.clear();

    try {
      // shutdownNow interrupts running pool threads; the field is nulled so a later poll would
      // have nothing to submit to.
      if (httpService != null)
        httpService.shutdownNow();
      httpService = null;
    } catch (Exception e) {
      LogUtils.w(e, "failed to shutdown the httpservice");
    }
  }

  private void setup() {
    // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
    httpService = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
  }

  public synchronized void appendRequest(UrlRequest r) {
    try {
      requestQueue.add(r);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to appendRequest: " + r);
    }
  }

  /**
   * Adds non-null requests at the tail in list order; null entries are skipped.
   */
  public synchronized void appendRequests(List<UrlRequest> requests) {
    int count = 0;
    try {
      for (int i = 0; i < requests.size(); i++) {
        UrlRequest req = requests.get(i);
        if (req != null) {
          requestQueue.addLast(req);
          ++count;
        }
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to appendRequests");
    }
  }

  public synchronized void insertRequest(UrlRequest req) {
    try {
      // Puts the request at the head so the next poll considers it first.
      requestQueue.add(0, req);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void insertRequests(List<UrlRequest> requests) {
    try {
      int count = 0;
      // Walking backwards with addFirst keeps the list's order at the head: [a, b, c] leaves the
      // queue starting a, b, c. createLocalRefHtml uses this so the resources a page needs go
      // ahead of earlier work.
      for (int i = requests.size() - 1; i >= 0; i--) {
        UrlRequest req = requests.get(i);
        if (req != null) {
          requestQueue.addFirst(req);
          ++count;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Matches with WebUtils.urlEquals against requests already handed to a connection; poll calls it
   * under the same monitor, which is reentrant.
   */
  public synchronized boolean existInWorker(URL u) {
    try {
      for (int i = 0; i < httpConnections.size(); i++) {
        UrlConnection con = httpConnections.get(i);
        if (WebUtils.urlEquals(con.getRequest().getUrl(), u)) return true;
      }

      for (int i = 0; i < potpConnections.size(); i++) {
        UrlConnection con = potpConnections.get(i);
        if (WebUtils.urlEquals(con.getRequest().getUrl(), u)) return true;
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed in existInWorker");
    }
    return false;
  }

  public synchronized boolean existInQueue(URL u) {
    try {
      // Counts active connections as well as waiting requests, so a true result means the URL is
      // somewhere in flight.
      if (existInWorker(u)) return true;
      for (int i = 0; i < requestQueue.size(); i++) {
        UrlRequest req = requestQueue.get(i);
        if (WebUtils.urlEquals(req.getUrl(), u))
          return true;
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed in existQueue");
    }
    return false;
  }

  public boolean removeRequest(UrlRequest req) {
    if (req == null)
      return false;
    synchronized (this) {
      try {
        // The queue check uses equals, while the connection lists below match the request by
        // identity; only the tracking entry is removed.
        if (requestQueue.contains(req)) {
          requestQueue.remove(req);
          return true;
        } else {
          for (int i = 0; i < httpConnections.size(); i++) {
            UrlBasicHttpConnection con = httpConnections.get(i);
            if (con.getRequest() == req) {
              httpConnections.remove(i);
              return true;
            }
          }
          for (int i = 0; i < potpConnections.size(); i++) {
            UrlPotpConnection con = potpConnections.get(i);
            if (con.getRequest() == req) {
              potpConnections.remove(i);
              return true;
            }
          }
          return false;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
  }

  /**
   * Returns an empty string when Papaya is not initialized or the html is empty, so callers always
   * get a non-null string.
   */
  public String createLocalRefHtml(String html, URL base, boolean papayaSchemeInHtml, boolean requireSid) {
    if (!Papaya.isInitialized()) {
      return "";
    }
    if (html == null || html.length() == 0) {
      LogUtils.w("empty html content");
      return "";
    }
    ArrayList<UrlRequest> insertedReqs = new ArrayList<UrlRequest>(8);
    StringBuilder buf = LangUtils.acquireStringBuilder(html.length());
    int start = 0, end = 0, offset = 0;
    start = html.indexOf("\"papaya_cache");
    String scheme;
    String key, urlString;
    while (start != -1) {
      buf.append(html, offset, start);
      offset = start;
      end = html.indexOf('"', start+1);
      if (end != -1) {
        // After a closing quote is found, offset passes it, so the quoted value is written only by
        // the branches below; if no branch writes, the value is left out of the output.
        offset = end + 1;
        key = html.substring(start+1, end);
        end = key.indexOf("://");
        if (end != -1) {
          scheme = key.substring(0, end);
          urlString = key.substring(end + 3);
          URL uri;
          try {
            uri = WebUtils.createURL(urlString, base);
            if (uri != null) {
              String key2 = uri.toString();
              if ("papaya_cache_file".equals(scheme)) {
                // A cached download is preferred over a bundled asset; when neither exists, the
                // page keeps a network URL and a request is queued to fill the cache.
                String path = cacheOrBundleContentUri(key2, urlString);
                if (path != null) {
                  buf.append('"').append(path).append('"');
                } else {
                  UrlRequest req = new UrlRequest(uri, true);
                  req.setRequireSid(requireSid);
                  // Scripts use connection type 1, which poll sends over POTP instead of plain
                  // HTTP.
                  if (urlString.endsWith(".js")) {
                    req.setConnectionType(1);
                  }
                  insertedReqs.add(req);
                  // Gives the request a save file named by keyToStoreName, so the download lands
                  // where cacheContentUri will find it next time.
                  req.setSaveFile(new File(getCacheDir(), keyToStoreName(key2)));
                  // papayaSchemeInHtml picks between the resolved absolute URL and the original
                  // relative text.
                  buf.append('"').append(papayaSchemeInHtml ? key2 : urlString).append('"');
                }
              } else if ("papaya_cache_bundle".equals(scheme)) {
                // Bundled assets are preferred here, with the cache as fallback; a miss queues
                // nothing.
                String path = bundleOrCacheContentUri(key2, urlString);
                if (path != null) {
                  buf.append('"').append(path).append('"');
                } else {
                  buf.append('"').append(papayaSchemeInHtml ? key2 : urlString).append('"');
                }
              } else if ("papaya_cache_css".equals(scheme)) {
                // not supported now
                LogUtils.e("papaya_cache_css is not supported");
                buf.append('"').append(papayaSchemeInHtml ? key2 : urlString).append('"');
              } else
                LogUtils.e("unknown papaya_cache scheme: " + scheme);
            }
            else
              LogUtils.e("uri is null: " + urlString);
          } catch (Exception e) {
            LogUtils.e(e, "Failed to parse html");
            // On a parse error the loop stops; the text from offset onward is still copied below.
            break;
          }
        }
      }
      // When no closing quote was found, offset stays at start, so the unmatched tail is copied by
      // the final append.
      start = html.indexOf("\"papaya_cache", start + 1);
    }
    if (offset < html.length())
      buf.append(html, offset, html.length());
    // Queued at the head in page order, so these fetches go ahead of earlier queued requests.
    if (!insertedReqs.isEmpty()) this.insertRequests(insertedReqs);
    return LangUtils.releaseStringBuilder(buf);
  }

  /**
   * @param uri the absolute uri
   * @param checkExist if set to true, check the existence of file
   */
  @CheckForNull
  public synchronized File cachedFile(String uri, boolean checkExist) {
    try {
      // With checkExist false the File is returned even if missing, which saveCacheWebFile relies
      // on to get its target path; any exception gives null.
      File file = getCacheFile(uri);
      if (!checkExist || file.exists())
        return file;
    } catch (Exception e) {
      LogUtils.e(e, "Failed to invoke cachedFile");
    }
    return null;
  }

  // content uri for cached files
  public synchronized String cacheContentUri(String uri) {
    try {
      File cache = cachedFile(uri, true);
      // The returned URI holds only the store name; fdFromContentUrl and fdFromPapayaUri resolve
      // it back through fileInCacheDir.
      return cache != null ? WebConstants.CONTENT_WEB_CACHE_PREFIX + cache.getName() : null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public synchronized CacheFileDescriptor cachedFD(String uri) {
    try {
      File cache = cachedFile(uri, true);
      return cache != null ? new CacheFileDescriptor(cache) : null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * "." and ".." parts are dropped rather than resolved: "a/../b.png" splits to [a, .., b.png] and
   * yields "web-resources/a/b.png". A name without a slash just gets the prefix.
   */
  public static String normalizeBundleUri(String uri) {
    String path;
    if (!uri.contains("/"))
      path = "web-resources/" + uri;
    else {
      String[] comps = uri.split("/");
      StringBuilder buf = LangUtils.acquireStringBuilder(uri.length());
      buf.append("web-resources").append('/');
      int count = comps.length;
      for (int i = 0; i < count; i++) {
        String comp = comps[i];
        if (!comp.equals("..") && !comp.equals(".")) {
          buf.append(comp);
          // The separator is added only after parts that are kept and not last, so "a/.." gives
          // "web-resources/a/" with a trailing slash.
          if (i < count - 1)
            buf.append('/');
        }
      }
      path = LangUtils.releaseStringBuilder(buf);
    }
    return path;
  }

  // file:///android_asset/ uri for bundle files
  public String bundleContentUri(String name, boolean checkExist) {
    // checkExist only decides whether a miss is logged; a name not in the asset list gives null
    // either way.
    String filename = bundleFilename(name, checkExist);
    return filename != null ? "file:///android_asset/" + filename : null;
  }

  // return name without prefix
  public String bundleFilename(String name, boolean checkExist) {
    String normalized = normalizeBundleUri(name);
    if (!assets.contains(normalized)) {
      if (checkExist)
        LogUtils.w("not found in bundle %s", name);
      return null;
    }
    return normalized;
  }

  public String bundleContentUri(String name) {
    return bundleContentUri(name, true);
  }

  @CheckForNull
  public CacheFileDescriptor bundleFD(String name) {
    String filename = bundleFilename(name, false);
    // Bundle descriptors are built from the asset-relative name, while cache descriptors are built
    // from a File.
    return filename != null ? new CacheFileDescriptor(filename) : null;
  }

  public String bundleOrCacheContentUri(String absoluteUrl, String relativeUri) {
    // Bundle lookup uses the relative URI and cache lookup uses the absolute URL, because assets
    // are named by path and cache files by the hashed full URL.
    String uri = bundleContentUri(relativeUri, false);
    if (uri == null)
      uri = cacheContentUri(absoluteUrl);
    return uri;
  }

  public String cacheOrBundleContentUri(String absoluteUrl, String relativeUri) {
    String uri = cacheContentUri(absoluteUrl);
    if (uri == null)
      uri = bundleContentUri(relativeUri, false);
    return uri;
  }

  public String relativeUriFromPapayaUri(String papayaUri) {
    int index = papayaUri.indexOf("://");
    return index != -1 ? papayaUri.substring(index + 3) : papayaUri;
  }

  public String cacheOrBundleFilename(String absoluteUrl, String relativeUri) {
    // Returns a bare file name from the cache or the bundle, or null when neither has it.
    File file = cachedFile(absoluteUrl, false);
    String name;
    if (file != null && file.exists())
      name = file.getName();
    else
      name = bundleFilename(relativeUri, false);
    return name;
  }

  public CacheFileDescriptor cacheOrBundleFD(String absoluteUrl, String relativeUri) {
    CacheFileDescriptor fd = cachedFD(absoluteUrl);
    if (fd == null)
      fd = bundleFD(relativeUri);
    return fd;
  }

  /**
   * Returns a local content URI, or null; on null it may point req at the network URL so the
   * caller can fetch it. A bundle miss or a plain URL makes the request non-cacheable, a
   * cache-file miss makes it cacheable, and an unsupported scheme leaves req untouched.
   */
  public String contentUriFromPapayaUri(String uri, URL baseURI, UrlRequest req) {
    String res = null;
    URL u;
    String scheme, relativeUri;
    int index = uri.indexOf("://");
    if (index != -1) {
      scheme = uri.substring(0, index);
      relativeUri = uri.substring(index + 3);
      if ("papaya_cache_bundle".equals(scheme)) {
        // This logs a miss, then falls back to a network fetch of the same relative path resolved
        // against baseURI.
        res = bundleContentUri(relativeUri, true);
        if (res == null) {
          // retry
          u = WebUtils.createURL(relativeUri, baseURI);
          if (u != null) {
            if (req != null) {
              req.setUrl(u);
              req.setCacheable(false);
            }
          } else {
            LogUtils.w("malformed url %s, base %s", relativeUri, baseURI);
          }
        }
      } else if ("papaya_cache_file".equals(scheme)) {
        u = WebUtils.createURL(relativeUri, baseURI);
        if (u != null) {
          // Both lookups miss before req is set up, so a resource that already exists locally
          // never produces a fetch.
          res = cacheOrBundleContentUri(u.toString(), relativeUri);
          if (res == null && req != null) {
            req.setUrl(u);
            req.setCacheable(true);
          }
        } else {
          LogUtils.w("malformed url %s, base %s", relativeUri, baseURI);
        }
      } else
        LogUtils.w("unsupported scheme %s, %s", scheme, uri);
    } else {
      u = WebUtils.createURL(uri, baseURI);
      if (u != null) {
        if (req != null) {
          req.setUrl(u);
          req.setCacheable(false);
        }
      } else {
        LogUtils.w("malformed url %s, base %s", uri, baseURI);
      }
    }
    return res;
  }

  /**
   * Same resolution rules as contentUriFromPapayaUri, but returns a descriptor and also accepts
   * http URLs, cache content URIs and android_asset URIs. Any other scheme, https included, only
   * logs and returns null.
   */
  public CacheFileDescriptor fdFromPapayaUri(String uri, URL baseURI, UrlRequest req) {
    CacheFileDescriptor res = null;
    URL u;
    String scheme, relativeUri;
    int index = uri.indexOf("://");
    if (index != -1) {
      scheme = uri.substring(0, index);
      relativeUri = uri.substring(index + 3);
      if ("papaya_cache_bundle".equals(scheme)) {
        res = bundleFD(relativeUri);
        if (res == null) {
          // retry
          u = WebUtils.createURL(relativeUri, baseURI);
          if (u != null) {
            if (req != null) {
              req.setUrl(u);
              req.setCacheable(false);
            }
          } else {
            LogUtils.w("malformed url %s, base %s", relativeUri, baseURI);
          }
        }
      } else if ("papaya_cache_file".equals(scheme)) {
        u = WebUtils.createURL(relativeUri, baseURI);
        if (u != null) {
          res = cacheOrBundleFD(u.toString(), relativeUri);
          if (res == null && req != null) {
            req.setUrl(u);
            req.setCacheable(true);
          }
        } else {
          LogUtils.w("malformed url %s, base %s", relativeUri, baseURI);
        }
      } else if ("http".equals(scheme)) {
        if (req != null) {
          // For http the whole string is resolved and the request's cacheable flag is left as it
          // was.
          req.setUrl(WebUtils.createURL(uri, baseURI));
        }
      } else if ("content".equals(scheme)) {
        // Strips the cache content prefix and accepts the name only if it resolves inside the
        // cache directory and exists.
        String name = uri.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
        File f = fileInCacheDir(name);
        if (f == null) {
          LogUtils.w("cache file outside of cache dir %s", name);
        } else if (!f.exists()) {
          LogUtils.w("cache file doesn't exist %s", f);
        } else {
          res = new CacheFileDescriptor(f);
        }
      } else if (uri.startsWith("file:///android_asset/"))
        res = new CacheFileDescriptor(uri.substring("file:///android_asset/".length()));
      else
        LogUtils.w("unsupported scheme %s, %s", scheme, uri);
    } else {
      u = WebUtils.createURL(uri, baseURI);
      if (u != null) {
        if (req != null) {
          req.setUrl(u);
          req.setCacheable(false);
        }
      } else {
        LogUtils.w("malformed url %s, base %s", uri, baseURI);
      }
    }
    return res;
  }

  @CheckForNull
  public CacheFileDescriptor fdFromContentUrl(@CheckForNull String uri) {
    // Any URI that is neither an asset nor a cache content URI gives null; isContentUrl tests for
    // the same two prefixes.
    CacheFileDescriptor resource = null;
    if (uri == null) {
      return null;
    } else if (uri.startsWith("file:///android_asset/")) {
      resource = new CacheFileDescriptor(uri.substring("file:///android_asset/".length()));
    } else if (uri.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
      File f = fileInCacheDir(uri.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length()));
      if (f != null)
        resource = new CacheFileDescriptor(f);
    }
    return resource;
  }

  @CheckForNull
  private File fileInCacheDir(String name) {
    try {
      // Both paths are made canonical so "." and ".." parts and symlinks are resolved before the
      // prefix test. A name like "../x" resolves outside dir and gives null.
      String basePath = new File(dir, ".").getCanonicalPath();
      File f = new File(dir, name).getCanonicalFile();
      // Appending the separator keeps a sibling directory whose name starts with the cache
      // directory's name from passing the test.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      if (f.getPath().startsWith(prefix))
        return f;
    } catch (IOException e) {
      LogUtils.w(e, "Failed to resolve cache file");
    }
    return null;
  }

  private void collectAssets() {
    try {
      // Each line of the list becomes one entry; if reading fails the set stays empty and every
      // bundle lookup misses.
      InputStream in = context.getAssets().open("web-resources.lst");
      IOUtils.linesFromStream(in, assets);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // UrlConnection.Delegate methods
  @Override
  public synchronized void connectionFailed(UrlConnection con, int code) {
    // The connection is removed from whichever list holds it; the removal from the other list does
    // nothing.
    try {
      LogUtils.w("connection failed %d, %s", code, con);
      httpConnections.remove(con);
      potpConnections.remove(con);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The request is notified while this synchronized method still holds the monitor.
    con.fireConnectionFailedToRequest(code);
  }

  @Override
  public void connectionFinished(UrlConnection con) {
    synchronized (this) {
      try {
        UrlRequest req = con.getRequest();
        // Empty responses are only logged. Cacheable requests without a save file are stored under
        // their URL here; requests created with a save file are not written by this method.
        if (con.getDataLength() <= 0)
          LogUtils.w("null data from %s", req.getUrl());
        else if (req.isCacheable() && req.getSaveFile() == null)
          saveBytesWithKey(req.getUrl().toString(), con.getData());

        // Non-cacheable responses can also be stored in a key-value database named by a URL
        // parameter.
        if (!req.isCacheable()) {
          // try special cache
          try {
            byte[] bytes = con.getData();
            if (bytes != null) {
              String url = req.getUrl().toString();
              String dbCache = "__db_cache=";
              int index = url.indexOf(dbCache);
              if (index > -1) {
                int index2 = url.indexOf('&', index);
                if (index2 == -1)
                  index2 = url.length();
                // The value of __db_cache runs up to the next '&' or the end of the URL and is
                // URL-decoded into JSON with the fields name, scope, key and life. For example
                // "...&__db_cache=%7B%22name%22%3A%22d%22%7D" decodes to {"name":"d"}.
                JSONObject json = WebUtils.parseJsonObject(Uri.decode(url.substring(index + dbCache.length(), index2)));
                if (json != null) {
                  String content = LangUtils.utf8String(bytes, null);
                  if (content != null) {
                    int life = json.optInt("life", 0);
                    // A body containing "__life__" is itself parsed as JSON and its life value
                    // replaces the one from the URL.
                    if (content.contains("__life__"))
                      life = WebUtils.parseJsonObject(content).optInt("life", 0);
                    Database database = WebDatabaseManager.getInstance().findDatabase(json.optString("name", ""), json.optInt("scope", 0));
                    if (database != null) {
                      // A "__redirect__" body stores null with lifetime 0 under the key instead of
                      // the content.
                      if (content.contains("__redirect__"))
                        database.kvSave(json.optString("key"), null, 0);
                      else
                        database.kvSave(json.optString("key"), content, life);
                    } else {
                      LogUtils.w("db is null %s", json);
                    }
                  } else {
                    LogUtils.w("content is null");
                  }
                } else {
                  LogUtils.w("invalid db cache json");
                }
              }
            }
          } catch (Exception e) {
            LogUtils.w("failed to handle db cache: %s", e);
          }
        }
      } catch (Exception e) {
        LogUtils.w(e, "error occurred in connectionFinished");
        e.printStackTrace();
      } finally {
        // The finally block takes the connection out of both lists even if caching failed, so a
        // finished connection no longer counts toward the limits in poll.
        httpConnections.remove(con);
        potpConnections.remove(con);
      }
    }
    try {
      // Fired after leaving the synchronized block, so the request's delegate runs without this
      // cache's monitor held.
      con.fireConnectionFinishedToRequest();
    } catch (Exception e) {
      LogUtils.w(e, "Failed in fireConnectionFinishedToRequest");
    }
  }

  public void poll() {
    if (closed)
      return;
    synchronized (this) {
      try {
        if (Papaya.papaya == null) {
          return;
        }
        // A null session ID holds back every request that requires one; those requests stay queued
        // for a later poll.
        String sid = Papaya.getSession().getSessionID();

        UrlRequest req;
        if (!requestQueue.isEmpty()) {
          int startIndex = 0;
          // Fills free HTTP slots up to four. startIndex resumes the scan at the index just taken,
          // since every earlier entry was already skipped, and -1 ends the loop once nothing
          // matches.
          while (httpConnections.size() < 4 && !requestQueue.isEmpty() && startIndex != -1) {
            req = null;
            // only plain http requests (type 0) when potp is enabled
            for (int i = startIndex; i < requestQueue.size(); i++) {
              req = requestQueue.get(i);
              // With encapsuleHttpInTcp() returning true, only type-0 requests are taken here. A
              // cacheable URL already in a connection is skipped, so the same resource is not
              // downloaded twice at once.
              if ((encapsuleHttpInTcp() && req.getConnectionType() != 0) ||
                (sid == null && req.isRequireSid()) ||
                (req.isCacheable() && existInWorker(req.getUrl())))
              {
                req = null;
              } else {
                startIndex = i;
                requestQueue.remove(i);
                break;
              }
            }
            if (req == null) {
              startIndex = -1; // no request available
              break;
            }

            UrlBasicHttpConnection con;
            // check for cached resource
            File resourceFile = null;
            // A cacheable request whose file already exists is not sent over the network.
            if (req.isCacheable())
              resourceFile = cachedFile(req.getUrl().toString(), true);
            if (resourceFile == null) {
              con = new UrlBasicHttpConnection(req, this);
              httpConnections.add(con);
              httpService.submit(con);
            } else if (req.getDelegate() != null) {
              // cached request deliver directly
              byte[] bytes = IOUtils.dataFromFile(resourceFile);
              con = new UrlBasicHttpConnection(req);
              con.setData(bytes);
              con.fireConnectionFinishedToRequest();
            }
          }

          if (WebCache.encapsuleHttpInTcp()) {
            // handle potp connections
            long time = System.currentTimeMillis() - 60 * 1000;
            UrlPotpConnection con;
            for (Iterator<UrlPotpConnection> iter = potpConnections.iterator(); iter.hasNext();) {
              con = iter.next();
              if (con.getStartTime() < time) {
                iter.remove();
                con.fireConnectionFailedToRequest(408);
              }
            }

            startIndex = 0;
            // Fills up to two POTP slots with type-1 requests; unlike the HTTP loop, this one does
            // not skip URLs already in a connection.
            while (potpConnections.size() < 2 && !requestQueue.isEmpty() && startIndex != -1) {
              req = null;
              // retrieve potp requests (type 1)
              for (int i = startIndex; i < requestQueue.size(); i++) {
                req = requestQueue.get(i);
                if ((req.getConnectionType() != 1) ||
                    (sid == null && req.isRequireSid())) {
                  req = null;
                } else {
                  startIndex = i;
                  requestQueue.remove(i);
                  break;
                }
              }
              if (req == null) {
                startIndex = -1; // no request available
                break;
              }

              // check for cached resource
              File resourceFile = null;
              if (req.isCacheable())
                resourceFile = cachedFile(req.getUrl().toString(), true);
              if (resourceFile == null) {
                con = new UrlPotpConnection(req, this);
                potpConnections.add(con);
                // Sent at once; onConnectionEstablished sends it again for every pending POTP
                // connection when the session connects.
                con.sendRequest();
              } else if (req.getDelegate() != null) {
                // cached request deliver directly
                byte[] bytes = IOUtils.dataFromFile(resourceFile);
                con = new UrlPotpConnection(req);
                con.setData(bytes);
                con.fireConnectionFinishedToRequest();
              }
            }
          }
        }
      } catch (Exception e) {
        LogUtils.w(e, "error occurred in web cache loop");
      }
    }
  } // end poll

  /**
   * {@see CmdHandler#handleServerResponse(Vector<Object>)}
   */
  @Override
  public void handleServerResponse(Vector<Object> servInfo) {
    // The vector holds the command number, request URL, redirect URL or null, status code and body
    // bytes, at indexes 0 to 4.
    if (LangUtils.intValue(servInfo.get(0)) == 400) {
      String url = (String) servInfo.get(1);
      String redirectUrl = (String) servInfo.get(2);
      int code = LangUtils.intValue(servInfo.get(3));
      byte[] bytes = (byte[]) servInfo.get(4);
      synchronized (this) {
        UrlPotpConnection con = null;
        try {
          // Matches the first pending POTP connection whose request URL string equals the response
          // URL exactly, and removes it before firing.
          for (int i = 0; i < potpConnections.size(); i++) {
            con = potpConnections.get(i);
            if (url.equals(con.getRequest().getUrl().toString())) {
              potpConnections.remove(i);
              break;
            } else {
              con = null;
            }
          }

          if (con != null) {
            // Only a 200 status with a body counts as success; any other code, or a missing body,
            // fails the connection with that code.
            if (code == 200 && bytes != null) {
              if (redirectUrl != null) {
                // A redirect URL is taken as given, with no base URL to resolve against.
                con.setRedirectUrl(WebUtils.createURL(redirectUrl, null));
              }
              con.setData(bytes);
              con.fireConnectionFinished();
            } else {
              con.fireConnectionFailed(code);
            }
          } else {
            LogUtils.w("can't find related url %s", url);
          }
        } catch (Exception e) {
          LogUtils.w(e, "error occurred");
        }

      }
    }
  }

  @Override
  public synchronized void onConnectionEstablished() {
    try {
      UrlPotpConnection con;
      // Resends every pending POTP request, for example ones sent before the session connected.
      for (int i = 0; i < potpConnections.size(); i++) {
        con = potpConnections.get(i);
        con.sendRequest();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in onConnectionEstablished");
    }
  }

  @Override
  public void onConnectionLost() {
  }

  public synchronized void saveCacheWebFile(String url, byte[] data) {
    try {
      // The target file comes from cachedFile without an existence check, so the data lands where
      // cacheContentUri and poll will look for it.
      File file = cachedFile(url, false);
      IOUtils.writeBytesToFile(file, data);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to saveCacheWebFile");
    }
  }

}
