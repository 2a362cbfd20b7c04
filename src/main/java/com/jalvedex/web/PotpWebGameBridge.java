/*
 * Connects the web lobby pages to the native game screen. Page actions reaching handlePapayaUrl
 * become numbered commands sent through Papaya.send. Server replies for the registered command
 * numbers come back through handleServerResponse, which hops to the handler thread and dispatches
 * on the first element of the reply vector. A reply can update the running engine, answer the page
 * through callJS, open a lobby link, or launch CanvasActivity via startGame. The controller and
 * web view are shared state, set by the last recognised page action and dropped by clear; while
 * controller is null, the page-facing calls do nothing. The joined table id is kept under the
 * "tid" key of the web database.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.RR;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import org.json.JSONObject;

import java.net.URL;
import java.util.Vector;

public class PotpWebGameBridge implements CmdHandler {

    /**
     * Set by setController or by any recognised page action. While it is null, callJS and
     * hideLoading are no-ops and openUrl passes a null activity.
     */
    @CheckForNull
    private WebViewController controller;
    /**
     * Recorded together with controller whenever a page action is recognised, and reset by clear.
     */
    @CheckForNull
    private PPYWebView webView;
    /**
     * Relative link remembered when entertablelist shows the guide for a room for the first time;
     * onGameClosed opens it once and then forgets it.
     */
    private String urlAfterGuide;

    public PotpWebGameBridge() {
        // Registers this handler for each listed command number, so replies carrying those numbers
        // are routed to handleServerResponse.
        Papaya.papaya.registerCmds(this, 121, 22, 38, 39, 40, 41, 43, 44, 46, 51, 52, 53, 55, 64, 65, 69, 74, 78, 79, 81, 82, 84, 86, 183, 510);
    }

    @CheckForNull
    public WebViewController getController() {
        return controller;
    }

    /**
     * The script is dropped when no controller is attached, so replies arriving after clear never
     * reach the page.
     */
    public void callJS(String js) {
        if(controller != null) {
            controller.callJS(js);
        }
    }

    public void setController(@CheckForNull WebViewController controller) {
        this.controller = controller;
    }

    public void setWebView(@CheckForNull PPYWebView webView) {
        this.webView = webView;
    }

    /**
     * With no engine running, the script starts with no room or players. With a different script
     * running, the room, player and game fields are copied out of the engine, the screen is
     * finished and the script is relaunched with them. An identical script does nothing. Arrays
     * don't override hashCode, so the value compared is the array's identity hash, not one derived
     * from its bytes.
     */
    public void startScript(byte[] scriptData) {
        if (CanvasActivity.instance == null || CanvasActivity.instance.engine == null) {
            // Attribute 130 is 0x80 | 0x02, so bits 0x40, 4 and 8 are all clear. startGame
            // therefore takes its launch branch with no reuse, no prior finish and no orientation
            // extra.
            startGame(0, 0, null, null, scriptData, 0, 130, 0);
        } else if (scriptData.hashCode() != CanvasActivity.instance.engine.hashCode) {
            // These are read before finish() so that the relaunch keeps the same room, player list
            // and game settings.
            int room = CanvasActivity.instance.engine.room;
            int myid = CanvasActivity.instance.engine.myid;
            String[] names = CanvasActivity.instance.engine.names;
            String[] ids = CanvasActivity.instance.engine.ids;
            int gameid = CanvasActivity.instance.engine.gameid;
            int gamea = CanvasActivity.instance.engine.gameattribute;
            int rooma = CanvasActivity.instance.engine.roomattribute;
            CanvasActivity.instance.finish();
            startGame(room, myid, names, ids, scriptData, gameid, gamea, rooma);
        }
    }

    /**
     * Takes one of three paths. If bit 0x40 is set and the same gameid is running, the engine is
     * reinitialised in place. If there is no engine or a different script, a new CanvasActivity is
     * launched. Otherwise nothing happens. For example, attribute 0x4C (64+8+4) with gameid 7
     * already running only reinitialises, and bits 4 and 8 are ignored. With another game running,
     * the same value finishes that screen and launches with an orientation extra.
     */
    public void startGame(int rid, int myid, String[] names, String[] userids,
                          byte[] scriptData, int gameid, int attribute, int roomattr) {
        // bit 0x40: reuse the running engine of the same game
        if ((attribute & 0x40) > 0 &&
                CanvasActivity.instance != null &&
                CanvasActivity.instance.engine != null &&
                CanvasActivity.instance.engine.gameid == gameid) {
            // Only the room id reaches the engine here; the new script, players and room attribute
            // passed in are not applied.
            CanvasActivity.instance.engine.reinitialize(rid);
        } else if (CanvasActivity.instance == null || CanvasActivity.instance.engine == null
                || scriptData.hashCode() != CanvasActivity.instance.engine.hashCode) {
            // bit 4: close the current game screen first
            if ((attribute & 4) > 0 &&
                    CanvasActivity.instance != null) {
                CanvasActivity.instance.finish();
            }
            // Every argument is carried as an extra, so CanvasActivity builds its engine from the
            // intent rather than from this object.
            Intent intent = new Intent(Papaya.getApplicationContext(), CanvasActivity.class);
            intent.putExtra("script", scriptData).putExtra("attribute", attribute)
                    .putExtra("roomid", rid).putExtra("myid", myid)
                    .putExtra("gameid", gameid).putExtra("playernames", names)
                    .putExtra("playerids", userids).putExtra("roomattr", roomattr);
            // bit 8: request a fixed orientation
            if ((attribute & 8) > 0) {
                intent.putExtra("orientation", 0);
            }
            PPYActivityManager.startActivity(intent);
        }
    }

    /**
     * Returns true only for actions named below. For a recognised action, the given controller and
     * view become the current ones, even when nothing is sent, so later replies answer that page.
     * An id that LangUtils.parseInt yields as -1 is treated as missing, and the action sends
     * nothing.
     */
    public boolean handlePapayaUrl(@NonNull WebViewController webController, @NonNull PPYWebView view, String action,
                                   String jsonVar, String relativeUrlString, URL baseUri) {
        boolean ret = true;
        if ("joingametable".equals(action)) {
            int tid = LangUtils.parseInt(jsonVar);
            if (tid != -1) {
                // The loading indicator stays up until a reply hides it; replies 40 and 44 both
                // call hideLoading.
                Papaya.send(65, tid);
                webController.showLoading();
            }
        } else if ("leavegametable".equals(action)) {
            // Forgets the saved table id before leaving, so a later cancelplay has nothing to
            // leave.
            WebDatabaseManager.getInstance().connectionDB().kvSave("tid", null, -1);
            int tid = LangUtils.parseInt(jsonVar);
            if (tid != -1) {
                Papaya.send(35, tid);
            }
            if (relativeUrlString != null) {
                webController.callJS(LangUtils.format("document.location=%s", JSONObject.quote("papaya://slidetoleft?" + relativeUrlString)));
            }
        } else if ("playnow".equals(action)) {
            int gid = LangUtils.parseInt(jsonVar);
            if (gid != -1) {
                Papaya.send(66, gid);
                webController.showLoading();
            }
        } else if ("playsinglegame".equals(action)) {
            int gid = LangUtils.parseInt(jsonVar);
            if (gid != -1) {
                // When a cached script exists and its MD5 is non-empty, the digest is sent as an
                // extra argument; otherwise the shorter form without it is sent.
                byte[] script = CacheManager.getGameCache().getScript(gid);
                String md5 = null;
                if (script != null) {
                    md5 = IOUtils.md5(script);
                }
                if (LangUtils.isNotEmpty(md5)) {
                    Papaya.send(56, 0, gid, md5);
                } else {
                    Papaya.send(56, 0, gid);
                }
                webController.showLoading();
            }
        } else if ("cancelplay".equals(action)) {
            // Uses the saved table id rather than jsonVar, and clears it before sending; if no id
            // was saved, the default -1 means nothing is sent.
            Database db = WebDatabaseManager.getInstance().connectionDB();
            int tid = db.kvInt("tid", -1);
            db.kvSave("tid", null);
            if (tid != -1) {
                Papaya.send(35, tid);
            }
        } else if ("invitefriend".equals(action)) {
            if (jsonVar != null) {
                // Expects "gid~fid". For example, "12~345" sends (43, 345, 12), friend id first.
                // Any other token count or an unparsable part sends nothing.
                String[] tokens = jsonVar.split("~");
                if (tokens.length == 2) {
                    int gid = LangUtils.parseInt(tokens[0]);
                    int fid = LangUtils.parseInt(tokens[1]);
                    if (gid != -1 && fid != -1) {
                        Papaya.send(43, fid, gid);
                    }
                }
            }
        } else if ("creategametable".equals(action)) {
            Activity ownerActivity = webController.getOwnerActivity();
            if (ownerActivity != null) {
                // Not checked against -1; an unparsable value is passed to the create command as
                // is.
                final int parentid = LangUtils.parseInt(jsonVar);
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(ownerActivity);
                customBuilder.setTitle(Papaya.getApplicationContext().getString(RR.stringID("createtable")))
                        .setIcon(RR.drawableID("alert_icon_check"))
                        .setNegativeButton(Papaya.getApplicationContext().getString(RR.stringID("base_cancel")),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("create")),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reads the name from the "tablename" field of the
                                        // inflated dialog_edittext layout. An empty name leaves
                                        // the dialog open and sends nothing.
                                        EditText etName = (EditText) ((CustomDialog) dialog).findViewById(RR.id("tablename"));
                                        String name = etName.getText().toString();
                                        if (name != null && name.length() > 0) {
                                            dialog.dismiss();
                                            Papaya.send(41, name, parentid, 9, 1, 0);
                                            webController.showLoading();
                                        }
                                    }
                                });
                // The edit view has to be set before create(), so that findViewById in the
                // positive button can reach "tablename".
                customBuilder.setView(ownerActivity.getLayoutInflater().inflate(RR.layoutID("dialog_edittext"), null)).create().show();
            }
        } else if ("rereadygame".equals(action)) {
            int gid = LangUtils.parseInt(jsonVar);
            if (gid != -1) {
                Papaya.send(36, gid);
            }
        } else if ("startsinglegame".equals(action)) {
            int gid = LangUtils.parseInt(jsonVar);
            if (gid != -1) {
                Papaya.send(56, 0, gid);
            }
        } else if ("howtoplay".equals(action)) {
            int gid = LangUtils.parseInt(jsonVar);
            if (gid != -1) {
                Papaya.send(74, gid);
                webController.showLoading();
            }
        } else if ("entertablelist".equals(action)) {
            int rid = LangUtils.parseInt(jsonVar);
            if (rid != -1) {
                // On the first visit to a room, the guide flag is stored and saved, the guide is
                // requested with 74, and the link is kept for onGameClosed. On later visits, the
                // link opens at once.
                if (!Papaya.getSession().displayGuide.containsKey(rid)) {
                    Papaya.getSession().displayGuide.put(rid, 1);
                    Papaya.getSession().saveGameGuide();
                    Papaya.send(74, rid);
                    webController.showLoading();
                    this.urlAfterGuide = relativeUrlString;
                } else if (!LangUtils.isEmpty(relativeUrlString)) {
                    openUrl(relativeUrlString);
                }
            }
        } else {
            ret = false;
        }
        // Only recognised actions take over the controller; for unknown actions the current page
        // stays attached.
        if (ret) {
            controller = webController;
            webView = view;
        }
        return ret;
    }

    public void handleServerResponse(final Vector<Object> data) {
        // Replies may arrive off the handler thread, so dispatch is posted to it; it can then show
        // dialogs and call into the page.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                handlerServerResponseInUIThread(data);
            }
        });
    }

    /**
     * Element 0 is the command number. The layout of the remaining elements differs per command,
     * as read in each case.
     */
    public void handlerServerResponseInUIThread(final Vector<Object> data) {
        final int cmd = LangUtils.intValue(data.get(0));
        Activity activity = null;
        // Stays null without a controller; only the invitation dialog of case 46 uses it.
        if (controller != null) {
            activity = controller.getOwnerActivity();
        }
        switch (cmd) {
            case 22:
                int rid = LangUtils.intValue(data.get(1));
                // Engine replies are applied only when element 1 matches the engine's current
                // room, so replies for an older room are dropped.
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid) {
                    Papaya.papaya.engine.handleGameScript(data);
                }
                break;

            case 41:
                int rid1 = LangUtils.intValue(data.get(1));
                Vector body = (Vector) data.get(2);
                LangUtils.intValue(body.get(0));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid1) {
                    int typ = (Integer) body.elementAt(0);
                    String msg = (String) body.elementAt(1);
                    // Type -2 becomes a system message and -1 a chat line from sender 0; any other
                    // type is ignored.
                    if (typ == -2) {
                        CanvasActivity.instance.addSystemMessage(msg);
                    } else if (typ == -1) {
                        CanvasActivity.instance.addMessage(0, msg);
                    }
                }
                break;

            case 39:
                int rid2 = LangUtils.intValue(data.get(1));
                String type = (String) ((Vector) data.get(2)).get(0);
                if ("logout".equals(type)) {
                    // Both "logout" and "left" answer with command 36 for that room.
                    Papaya.send(36, rid2);
                } else if ("left".equals(type)) {
                    Papaya.send(36, rid2);
                }
                break;

            case 40:
                int rid3 = LangUtils.intValue(data.get(1));
                // Remembers the joined table so that cancelplay can leave it, then tells the page
                // with status 0.
                WebDatabaseManager.getInstance().connectionDB().kvSaveInt("tid", rid3, -1);
                hideLoading();
                callJS(LangUtils.format("joingametable(%d,0);", rid3));
                break;

            case 44:
                String type2 = (String) data.get(2);
                int rid4 = LangUtils.intValue(data.get(1));
                hideLoading();
                // Known reasons map to statuses 1 to 5; for example, "full" on table 7 runs
                // joingametable(7,2). Any other value is passed through when non-zero, so "9"
                // gives joingametable(7,9). When it is zero, the page only has its loading hidden.
                if ("del".equals(type2)) {
                    callJS(LangUtils.format("joingametable(%d,1);", rid4));
                } else if ("full".equals(type2)) {
                    callJS(LangUtils.format("joingametable(%d,2);", rid4));
                } else if ("exist".equals(type2)) {
                    callJS(LangUtils.format("joingametable(%d,3);", rid4));
                } else if ("more".equals(type2)) {
                    callJS(LangUtils.format("joingametable(%d,4);", rid4));
                } else if ("logout".equals(type2)) {
                    callJS(LangUtils.format("joingametable(%d,5);", rid4));
                } else if (LangUtils.intValue(type2) != 0) {
                    callJS(LangUtils.format("joingametable(%d,%d);", rid4, LangUtils.intValue(type2)));
                }
                break;

            case 43:
                Vector body11 = (Vector) data.get(2);
                int rid6 = LangUtils.intValue(body11.get(0));
                int maxuser = LangUtils.intValue(body11.get(6));
                hideLoading();
                // Element 1 of the body is quoted as the table name. Element 6, the user limit,
                // reaches the page as a quoted string.
                callJS(LangUtils.format("creategametable(%d,%s,'%d')", rid6, JSONObject.quote(String.valueOf(body11.get(1))), maxuser));
                break;

            case 46:
                final Vector carryData = (Vector) data.get(1);
                // The invitation is shown only when the page has an owner activity; otherwise it
                // is dropped unanswered.
                if (activity != null) {
                    CustomDialog.Builder customBuilder = new CustomDialog.Builder(activity);
                    customBuilder.setTitle(Papaya.getApplicationContext().getString(RR.stringID("gameinvite")))
                            .setMessage(LangUtils.format(Papaya.getString(RR.stringID("invitesplay")), carryData.get(2), carryData.get(5)))
                            .setNegativeButton(Papaya.getString(RR.stringID("reject")),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Rejecting sends element 3 of the invite with 0;
                                            // accepting sends the same element with element 4 as
                                            // an int instead.
                                            Papaya.send(56, carryData.get(3), 0);
                                        }
                                    })
                            .setPositiveButton(Papaya.getApplicationContext().getString(RR.stringID("accept")),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Papaya.send(56, carryData.get(3), LangUtils.intValue(carryData.get(4)));
                                        }
                                    });
                    customBuilder.create().show();
                }
                break;

            case 51:
                // A value of zero or less means no table was found, so the saved id is cleared and
                // the page receives playnow(-1). Otherwise, the table id from the body is saved,
                // joined with 65 and reported.
                if (LangUtils.intValue(data.get(1)) <= 0) {
                    WebDatabaseManager.getInstance().connectionDB().kvSave("tid", null, -1);
                    hideLoading();
                    callJS("playnow(-1);");
                } else {
                    Vector body12 = (Vector) data.get(2);
                    int rid10 = LangUtils.intValue(body12.get(0));
                    WebDatabaseManager.getInstance().connectionDB().kvSaveInt("tid", rid10, -1);
                    Papaya.send(65, rid10);

                    hideLoading();
                    callJS(LangUtils.format("playnow(%d);", rid10));
                }
                break;

            case 52:
                hideLoading();
                break;

            case 53:
                int rid11 = LangUtils.intValue(data.get(1));
                int score2 = LangUtils.intValue(data.get(2));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid11) {
                    int gid1 = Papaya.papaya.engine.gameid;
                    if (CanvasActivity.instance != null) {
                        CanvasActivity.instance.finish();
                    }
                    // Games 51 and 53 return to a lobby, for example static_gamelobby_5100 for 51.
                    // Otherwise, a reply longer than three elements opens the multiplayer score
                    // page. A shorter one opens the hall of fame; for example, gid 7, table 12 and
                    // score 300 give static_halloffame_7?tid=12&score=300.
                    if (gid1 == 51 || gid1 == 53) {
                        openUrl(LangUtils.format("static_gamelobby_%d", gid1 * 100));
                    } else if (data.size() > 3) {
                        openUrl(LangUtils.format("static_multigamescore_%d?tid=%d&score=%d", gid1, rid11, score2));
                    } else {
                        openUrl(LangUtils.format("static_halloffame_%d?tid=%d&score=%d", gid1, rid11, score2));
                    }
                }
                break;

            case 55:
                int rid12 = LangUtils.intValue(data.get(1));
                int score3 = LangUtils.intValue(data.get(2));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid12) {
                    Papaya.papaya.engine.foescore = score3;
                }
                break;

            // Accepted with no action, so it doesn't reach the default branch's warning.
            case 64:
                break;

            case 65:
                int rid14 = LangUtils.intValue(data.get(1));
                int score5 = LangUtils.intValue(data.get(2));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid14) {
                    int gid2 = Papaya.papaya.engine.gameid;
                    if (CanvasActivity.instance != null) {
                        CanvasActivity.instance.finish();
                    }
                    openUrl(LangUtils.format("static_singlegamescore_%d?tid=%d&score=%d", gid2, rid14, score5));
                }
                break;

            case 82:
                hideLoading();
                break;

            case 79:
                int rid13 = LangUtils.intValue(data.get(1));
                int score1 = LangUtils.intValue(data.get(2));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid13) {
                    Papaya.papaya.engine._userScore = score1;
                }
                break;

            case 81:
                int rid8 = LangUtils.intValue(data.get(1));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid8) {
                    // The player id and name arrays are replaced before the script's "leave"
                    // handler runs with element 2, so the script already sees the updated lists.
                    Papaya.papaya.engine.ids = (String[])data.get(4);
                    Papaya.papaya.engine.names = (String[])data.get(3);
                    Papaya.papaya.engine.call("leave", data.get(2));
                }
                break;

            case 78:
                int rid9 = LangUtils.intValue(data.get(1));
                if (Papaya.papaya.engine != null && Papaya.papaya.engine.room == rid9) {
                    // As in case 81, the lists are updated first, and the script's "join" handler
                    // then receives element 2.
                    Papaya.papaya.engine.ids = (String[])data.get(4);
                    Papaya.papaya.engine.names = (String[])data.get(3);
                    Papaya.papaya.engine.call("join", data.get(2));
                }
                break;

            case 74:
                int gid = LangUtils.intValue(data.get(1));
                // The guide reply requests a single game for the given id with the same (56, 0,
                // gid) form used by startsinglegame.
                Papaya.send(56, 0, gid);
                break;

            case 84:
                CanvasActivity.start_check_task(LangUtils.intValue(data.get(1)));
                break;

            case 86:
                CanvasActivity.stop_check_task();
                break;

            case 121:
                int rid15 = LangUtils.intValue(data.get(2));
                int myid = LangUtils.intValue(data.get(3));
                String[] names = (String[]) data.get(4);
                String[] userids = (String[]) data.get(5);
                byte[] scriptData = (byte[]) data.get(6);
                int gameid = LangUtils.intValue(data.get(7));
                // A reply without script bytes falls back to the cached copy for that game; bytes
                // that are sent replace the cache before launch. Elements 1 and 8 are not read.
                if (scriptData == null) {
                    LogUtils.i("load local script: " + gameid);
                    scriptData = CacheManager.getGameCache().getScript(gameid);
                } else {
                    LogUtils.i("save updated script: " + gameid + ", " + IOUtils.md5(scriptData));
                    CacheManager.getGameCache().saveScript(gameid, scriptData);
                }
                int attribute = LangUtils.intValue(data.get(9));
                int roomattr = LangUtils.intValue(data.get(10));

                startGame(rid15, myid, names, userids, scriptData, gameid, attribute, roomattr);
                hideLoading();
                break;

            case 183:
                hideLoading();
                // The guide screen is launched only when no engine exists, with bit 8 handled as
                // in startGame. A null guide script goes straight to onGameClosed, so the pending
                // lobby link still opens.
                if (Papaya.papaya.engine == null) {
                    Object guideScript = data.get(1);
                    if (guideScript != null) {
                        int attribute1 = LangUtils.intValue(data.get(2));
                        Intent intent = new Intent(Papaya.getApplicationContext(), CanvasActivity.class);
                        intent.putExtra("script", (byte[]) guideScript).putExtra("attribute", attribute1);
                        if ((attribute1 & 8) > 0) {
                            intent.putExtra("orientation", 0);
                        }
                        PPYActivityManager.startActivity(intent);
                    } else {
                        onGameClosed();
                    }
                } else {
                    LogUtils.w("duplicate active games");
                }
                break;

            case 510:

                final int ret = LangUtils.intValue(data.get(2));
                final String script = (String) data.get(1);
                // A status of 1 means element 3 holds the script bytes, which go through
                // startScript and so may replace a running game; any other status is only logged.
                if (ret == 1) {
                    byte[] scriptData1 = (byte[]) data.get(3);
                    LogUtils.d("get script %s, len: %d", script, scriptData1.length);
                    startScript(scriptData1);
                } else {
                    LogUtils.e("Failed to load script %s", script);
                }
                break;

            default:
                LogUtils.w("unknown cmd %d", cmd);
                break;
        }
    }

    /**
     * Opens the link saved by entertablelist at most once, then clears it; with nothing saved, it
     * does nothing.
     */
    public void onGameClosed() {
        if (!LangUtils.isEmpty(this.urlAfterGuide)) {
            openUrl(this.urlAfterGuide);
            this.urlAfterGuide = null;
        }
    }

    public void openUrl(String url) {
        // Passes a null activity when no controller is attached.
        PPYActivityManager.openPRIALink(controller != null ? controller.getOwnerActivity() : null, url);
    }

    /**
     * Detaches the page so that later replies no longer call into it or show its loading state.
     */
    public void clear() {
        controller = null;
        webView = null;
    }

    private void hideLoading() {
        if (controller != null) {
            controller.hideLoading();
        }
    }
}
