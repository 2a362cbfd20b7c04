/*
 * Keeps one MediaPlayer for the message sound, loaded from the resource named "msg" through
 * RR.drawableID. initialize must run before play, and once destroy has released the player, play
 * does nothing.
 */
package com.jalvedex;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class SoundManager {
    @CheckForNull
    private static MediaPlayer msgPlayer = null;

    private SoundManager() {}

    public static void initialize(@NonNull Context ctx) {
        try {
            // MediaPlayer.create can return null instead of throwing. Either way msgPlayer ends up
            // null and play() skips it.
            msgPlayer = MediaPlayer.create(ctx, RR.drawableID("msg"));
        } catch (Exception e) {
            LogUtils.w(e, "play audio error,e:%s", e.toString());
            msgPlayer = null;
        }
    }

    public static void play() {
        if (msgPlayer != null) {
            msgPlayer.start();
        }
    }

    /**
     * The field is cleared after release, so calling play() after destroy() does nothing.
     */
    public static void destroy() {
        if (msgPlayer != null) {
            msgPlayer.release();
            msgPlayer = null;
        }
    }
}
