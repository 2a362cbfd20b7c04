/*
 * Owns the local web page database and the in-memory session pages, and runs the page update
 * against the server. When no database file exists, initialize unpacks a bundled gzip copy on a
 * background thread and then calls sendUpdateRequest on the handler thread. sendUpdateRequest sets
 * the status to in progress, and this object receives the response. Both connection callbacks end
 * by setting STATUS_DONE, which starts all web view controllers and makes isReady true. The
 * response lists pages to mark stale for later savePage calls to refill, while names starting with
 * __ bypass the database and stay in sessionPages until clear.
 */
package com.jalvedex.db;

import android.content.Context;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPageManager implements Clearable, UrlConnection.Delegate, MainThreadCallback {
    public static final int STATUS_UNDEFINED     = 0;
    public static final int STATUS_IN_PROGRESS   = 1;
    public static final int STATUS_DONE          = 2;

    /**
     * Created eagerly, so getInstance never builds one; clear resets the state instead of
     * replacing the instance.
     */
    private static WebPageManager ourInstance = new WebPageManager();
    public synchronized static WebPageManager getInstance() {
        return ourInstance;
    }

    /**
     * Names starting with two underscores are kept only in memory; null and all other names go to
     * the database.
     */
    public static boolean isSessionContent(String name) {
        return name != null && name.startsWith("__");
    }

    private @CheckForNull WebPageDatabase pageDB;
    /**
     * Holds one of the STATUS_ constants; STATUS_IN_PROGRESS blocks a second update request.
     */
    private int updateStatus;
    /**
     * Used only to log how long the response took.
     */
    private long requestStartTime;

    private HashMap<String, String> sessionPages = new HashMap<String, String>();

    private WebPageManager() {

    }

    public void initialize(@NonNull Context ctx) {
        // The file name includes the app version, so a new version starts from its own database
        // and its own bundled copy.
        final String dbName = PapayaConfig.PACKAGE_NAME + "." + PapayaConfig.VERSION + ".webpage.db";
        final File dbFile = ctx.getDatabasePath(dbName);

        updateStatus = STATUS_UNDEFINED;
        if (PapayaConfig.ENABLE_LOCAL_PAGE_DB) {
            // try decompress bundled precompiled database
            if (!dbFile.exists()) {
                new Thread() {
                    @Override
                    public void run() {
                        long start = System.currentTimeMillis();
                        CacheFileDescriptor fd = new CacheFileDescriptor(dbName + ".bin");

                        // first decompress to a tmp file
                        // then move to dbFile
                        File targetTmp = new File(dbFile.getAbsolutePath() + ".tmp");
                        if (IOUtils.decompressGZipToFile(fd.openInput(), targetTmp)) {
                            // The file gets its final name only after a full decompress, so a
                            // partly written file is never taken as the database on the next
                            // start.
                            if (!targetTmp.renameTo(dbFile)) {
                                LogUtils.e("Failed to rename %s to %s", targetTmp, dbFile);
                            } else {
                                // pageDB is set from the worker thread; until then getPageDB
                                // returns null and isReady reports true.
                                pageDB = new WebPageDatabase(dbName);
                                ViewUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendUpdateRequest();
                                    }
                                });
                            }
                        } else {
                            LogUtils.e("Failed to decompress page db");
                        }
                        LogUtils.i("decompress db time: %dms", System.currentTimeMillis() - start);
                    }
                }.start();
            } else {
                // No update request is sent from this path; checkUpdateRequest sends one when the
                // server reports a different version.
                pageDB = new WebPageDatabase(dbName);
                LogUtils.i("Local page db: %d pages, version %d", pageDB.countForTable("page"), pageDB.getVersion());
            }
        }
    }

    public WebPageDatabase getPageDB() {
        return pageDB;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;

        // Reaching DONE, after either success or failure, is what starts the web view controllers.
        if (updateStatus == STATUS_DONE) {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    WebViewManager.getInstance().startAllControllers();
                }
            });
        }
    }

    public int getVersion() {
        return pageDB != null ? pageDB.getVersion() : -1;
    }

    public void setVersion(int version) {
        if (pageDB != null) {
            pageDB.setVersion(version);
        }
    }

    public void sendUpdateRequest() {
        // Skipped while a request is in flight or before the database is open.
        if (pageDB != null && updateStatus != WebPageManager.STATUS_IN_PROGRESS) {
            requestStartTime = System.currentTimeMillis();

            // The request carries the app version, the package name, the current page database
            // version and a fixed language.
            URL url = WebUtils.createURL(LangUtils.format("misc/json_update?version=%d&identifier=%s&db_version=%d&lang=%s",
                            PapayaConfig.VERSION,
                            PapayaConfig.PACKAGE_NAME,
                            pageDB.getVersion(),
                            "zh_CN"));

            if (url != null) {
                LogUtils.i("send update request...");

                // The status is set before the request starts, so any further call is skipped
                // until a callback sets DONE.
                setUpdateStatus(WebPageManager.STATUS_IN_PROGRESS);
                PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);
                UrlRequest r = new UrlRequest(url, false);
                // Timeouts are in milliseconds: 10 s to connect and 15 s to read.
                r.connectTimeout = 10 * 1000;
                r.readTimeout = 15 * 1000;
                r.setRequireSid(false);
                r.setDelegate(this);
                r.start(true);
            } else {
                LogUtils.e("invalid update url");
            }
        } else {
            LogUtils.i("skip sendUpdateRequest: page db %s, status %d", pageDB, updateStatus);
        }
    }
    /**
     * data[1]: new version
     */
    public void checkUpdateRequest(Vector data) {
        if (updateStatus != WebPageManager.STATUS_IN_PROGRESS) {
            // data[1] holds the server's page version. A local version of 12 against a server
            // version of 13 sends a request; equal versions do nothing.
            if (data.size() > 1 && pageDB != null) {
                int serverVersion = LangUtils.intValue(data.get(1));
                if (pageDB.getVersion() != serverVersion) {
                    sendUpdateRequest();
                }
            }
        }
    }

    @Override
    public void clear() {
        PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);

        // The status returns to UNDEFINED without going through setUpdateStatus, so clear does not
        // start the controllers.
        updateStatus = STATUS_UNDEFINED;
        if (pageDB != null) {
            pageDB.close();
            pageDB = null;
        }

        sessionPages.clear();
    }

    public boolean isReady() {
        // Callers wait only while the feature is on, a database is open and its update has not
        // finished.
        return !PapayaConfig.ENABLE_LOCAL_PAGE_DB || pageDB == null || updateStatus == STATUS_DONE;
    }

    //region UrlConnectionDelegate

    @Override
    public void connectionFailed(@CheckForNull UrlConnection connection, int statusCode) {
        PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);
        // A failed update still counts as done, so the app goes on with the pages already stored.
        setUpdateStatus(STATUS_DONE);
    }

    @Override
    public void connectionFinished(@CheckForNull UrlConnection connection) {
        PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);

        LogUtils.i("got update response. time: %dms", System.currentTimeMillis() - requestStartTime);
        if (connection != null && pageDB != null) {
            long start = System.currentTimeMillis();
            try {
                String content = LangUtils.utf8String(connection.getData(), null);
                JSONObject json = WebUtils.parseJsonObject(content);

                // The response is a JSON object with version and a flat updates array of name/type
                // pairs; a missing version reads as -1 and skips the update.
                int version = json.optInt("version", -1);
                int oldVersion = pageDB.getVersion();
                if (version != -1 && oldVersion != version) {
                    JSONArray updates = json.optJSONArray("updates");
                    if (updates != null) {
                        // The stale marks and the new version are written inside one transaction.
                        pageDB.update("BEGIN TRANSACTION");
                        // Steps by two through the pairs: ["home", 1, "shop", 2] marks the pages
                        // home and shop as stale with types 1 and 2.
                        for (int i = 0; i < updates.length(); i += 2) {
                            String name = updates.optString(i);
                            int type = updates.optInt(i+1);
                            if (name != null) {
                                pageDB.updatePage(name, type);
                            }
                        }
                        // Saving the new version means the next sendUpdateRequest reports this
                        // version to the server.
                        pageDB.setVersion(version);
                        pageDB.update("END TRANSACTION");
                        LogUtils.i("updated db from %d to %d, %d updates", oldVersion, version, updates.length());
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed to update pages");
            }
            LogUtils.i("update total time: %d", System.currentTimeMillis() - start);
        }
        // Runs even when the response had no updates or failed to parse.
        setUpdateStatus(STATUS_DONE);
    }
    //endregion


    //region session page


    /**
     * save page content
     *
     * @param name      page name
     * @param content   page content
     */
    public void savePage(@CheckForNull String name, @CheckForNull String content) {
        // Session names go to the in-memory map; other names go to the database only once it is
        // open.
        if (isSessionContent(name)) {
            saveSessionPage(name, content);
        } else if (pageDB != null) {
            pageDB.savePage(name, content);
        }
    }

    /**
     * save session page
     * @param name      page name
     * @param content   page content
     */
    public void saveSessionPage(@CheckForNull String name, @CheckForNull String content) {
        // Empty or null names and contents are ignored, so saving an empty string cannot clear a
        // session page.
        if (!LangUtils.isEmpty(name) && !LangUtils.isEmpty(content)) {
            sessionPages.put(name, content);
        }
    }

    /**
     * get page content for name
     * @param name  page name
     * @param respectVersion whether we will only return page whose version > -1
     * @return page content, or null if not found
     */
    public @CheckForNull String newPageContent(@CheckForNull String name, boolean respectVersion) {
        // Session names are never looked up in the database, even when the map has no entry for
        // them.
        return isSessionContent(name) ? sessionPages.get(name) : (pageDB != null ? pageDB.newPageContent(name, respectVersion) : null);
    }
    //endregion
}
