package com.jalvedex.game;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.WebViewController;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameEngine extends AbsoluteLayout implements SensorEventListener {
    private static int checkKey1;
    private static int checkKey2;
    private static int checkKey3;
    private static int checkKey4;
    private static int keyRepeatTimes;
    private static int keyState;
    private static int lastKey;
    private static int lastKeyCode;
    private static int lastPressedKey;
    private static int pressedKeyState;
    private static int pressedKeyState1;
    // sine lookup table for 0..90 degrees
    private static final short[] tri;
    private static int repeatDelay;
    PapayaThread c;
    int lh;
    int lw;
    public Vector cmds = new Vector<>();
    boolean shouldScale = false;
    boolean shouldPause = false;
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    /**
     * The weak keys mean a view that is no longer referenced also drops its callbacks. Each inner
     * map goes from callback id to the function and its parameter.
     */
    WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<>();
    Vector<WebViewController> tobeclosed = new Vector<>();
    Method MotionEvent_getPointerCount = null;
    String GLVENDOR = null;
    String GLRENDERER = null;
    String GLVERSION = null;
    String GLEXTENSIONS = null;
    boolean OESsupport = false;
    float mx = 0.0f;
    float my = 0.0f;
    Context context;
    Method MotionEvent_getPointerId;
    Method MotionEvent_getX;
    Method MotionEvent_getY;
    Method MotionEvent_getSize;
    Method MotionEvent_getPressure;

    interface ViewToImage {
        void drawCanvas(Canvas canvas);
    }
    class ViewCallback {
        ObjNative func;
        Object param;
    }
    class PEditText extends EditText implements ViewToImage {
        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
        public PEditText(Context context) {
            super(context);
            setTextSize(0, GameEngine.this.scaleX * 14.0f);
            setDrawingCacheEnabled(false);
            GameEngine.this.setAnimationCacheEnabled(false);
            setSingleLine();
        }
    }

    class PTextView extends TextView implements ViewToImage {
        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
        public PTextView(Context context) {
            super(context);
            setTextSize(0, GameEngine.this.scaleX * 14.0f);
            setDrawingCacheEnabled(false);
            GameEngine.this.setAnimationCacheEnabled(false);
        }
        @Override // android.view.View
        public boolean onTouchEvent(MotionEvent ev) {
            // Only views with registered callbacks take touches. Android actions down, move, up,
            // outside, pointer-down and pointer-up map to callback ids 1, 2, 4, 512, 1024 and
            // 2048. Any other action is not consumed.
            if (GameEngine.this.callbacks.containsKey(this)) {
                int action = ev.getAction() & 255;
                int fid = 0;
                if (action == 0) {
                    fid = 1;
                } else if (action == 2) {
                    fid = 2;
                } else if (action == 1) {
                    fid = 4;
                } else if (action == 4) {
                    fid = 512;
                } else if (action == 5) {
                    fid = 1024;
                } else if (action == 6) {
                    fid = 2048;
                }
                if (fid == 0) {
                    return false;
                }
                HashMap<Integer, ViewCallback> cb = GameEngine.this.callbacks.get(this);
                // When callbacks 16 and 1 are both set, 16 is asked first on touch-down. If it
                // returns false the touch is not consumed and callback 1 is never called.
                if (fid == 1 && cb.containsKey(16) && cb.containsKey(1)) {
                    float X = ev.getX();
                    float Y = ev.getY();
                    float GX = ev.getRawX();
                    float GY = ev.getRawY();
                    // Coordinates are divided by the scale, so script code always sees positions
                    // in design units.
                    if (GameEngine.this.shouldScale) {
                        X /= GameEngine.this.scaleX;
                        Y /= GameEngine.this.scaleY;
                        GX /= GameEngine.this.scaleX;
                        GY /= GameEngine.this.scaleY;
                    }
                    ViewCallback f = cb.get(16);
                    if (!GameEngine.this.checktrue(GameEngine.this.callfunc(f.func, new Object[]{this, 16, f.param, Integer.valueOf((int) X), Integer.valueOf((int) Y), Integer.valueOf((int) GX), Integer.valueOf((int) GY)}))) {
                        return false;
                    }
                }
                // A release less than 500 ms after the down also fires callback 8. This happens
                // before the check for callback 4, so it fires even when 4 is not registered.
                if (fid == 4 && cb.containsKey(8) && ev.getEventTime() - ev.getDownTime() < 500) {
                    ViewCallback f2 = cb.get(8);
                    GameEngine.this.callfunc(f2.func, new Object[]{this, 8, f2.param});
                }
                if (!cb.containsKey(fid)) {
                    return false;
                }
                Vector points = null;
                int count = 0;
                try {
                    // The multi-pointer methods are reached by reflection. When getPointerCount is
                    // not available, count stays 0 and points is passed as null.
                    if (GameEngine.this.MotionEvent_getPointerCount != null) {
                        count = ((Integer) GameEngine.this.MotionEvent_getPointerCount.invoke(ev, new Object[0])).intValue();
                    }
                } catch (IllegalArgumentException e) {
                    LogUtils.e(e, "getPointerCount");
                } catch (IllegalAccessException e2) {
                    LogUtils.e(e2, "getPointerCount");
                } catch (InvocationTargetException e3) {
                    LogUtils.e(e3, "getPointerCount");
                }
                float X2 = ev.getX();
                float Y2 = ev.getY();
                float GX2 = ev.getRawX();
                float GY2 = ev.getRawY();
                if (GameEngine.this.shouldScale) {
                    X2 /= GameEngine.this.scaleX;
                    Y2 /= GameEngine.this.scaleY;
                    GX2 /= GameEngine.this.scaleX;
                    GY2 /= GameEngine.this.scaleY;
                }
                ViewCallback f3 = cb.get(fid);
                if (count > 0) {
                    points = new Vector();
                    for (int i = 0; i < count; i++) {
                        int id = 0;
                        float pX = 0.0f;
                        float pY = 0.0f;
                        float s = 0.0f;
                        float p = 0.0f;
                        // When a call fails, that pointer keeps zeros, but it is still added, so
                        // the list always holds count entries.
                        try {
                            id = ((Integer) GameEngine.this.MotionEvent_getPointerId.invoke(ev, Integer.valueOf(i))).intValue();
                            pX = ((Float) GameEngine.this.MotionEvent_getX.invoke(ev, Integer.valueOf(i))).floatValue();
                            pY = ((Float) GameEngine.this.MotionEvent_getY.invoke(ev, Integer.valueOf(i))).floatValue();
                            s = ((Float) GameEngine.this.MotionEvent_getSize.invoke(ev, Integer.valueOf(i))).floatValue();
                            p = ((Float) GameEngine.this.MotionEvent_getPressure.invoke(ev, Integer.valueOf(i))).floatValue();
                        } catch (IllegalArgumentException e4) {
                            LogUtils.e(e4, "getPoint");
                        } catch (IllegalAccessException e5) {
                            LogUtils.e(e5, "getPoint");
                        } catch (InvocationTargetException e6) {
                            LogUtils.e(e6, "getPoint");
                        }
                        Vector point = new Vector();
                        point.add(Integer.valueOf(id));
                        point.add(Integer.valueOf((int) pX));
                        point.add(Integer.valueOf((int) pY));
                        // Size and pressure are sent as whole percentages, so 0.37 becomes 37.
                        point.add(Integer.valueOf((int) (100.0f * s)));
                        point.add(Integer.valueOf((int) (100.0f * p)));
                        points.add(point);
                    }
                }
                GameEngine.this.callfunc(f3.func, new Object[]{this, Integer.valueOf(fid), f3.param, Integer.valueOf((int) X2), Integer.valueOf((int) Y2), Integer.valueOf((int) GX2), Integer.valueOf((int) GY2), points});
                return true;
            } else {
                return false;
            }
        }

        @Override // android.view.KeyEvent.Callback
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (GameEngine.this.callbacks.containsKey(this)) {
                int fid = 64;
                HashMap<Integer, ViewCallback> cb = GameEngine.this.callbacks.get(this);
                if (cb.containsKey(fid)) {
                    ViewCallback f = cb.get(fid);
                    return GameEngine.this.checktrue(GameEngine.this.callfunc(f.func, new Object[]{this, fid, f.param, Integer.valueOf(keyCode)}));
                }
                return false;
            }
            return false;
        }

        @Override // android.view.KeyEvent.Callback
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (GameEngine.this.callbacks.containsKey(this)) {
                int fid = 128;
                HashMap<Integer, ViewCallback> cb = GameEngine.this.callbacks.get(this);
                if (cb.containsKey(fid)) {
                    ViewCallback f = cb.get(fid);
                    return GameEngine.this.checktrue(GameEngine.this.callfunc(f.func, new Object[]{this, fid, f.param, Integer.valueOf(keyCode)}));
                }
                return false;
            }
            return false;
        }

        @Override // android.view.View
        public boolean onTrackballEvent(MotionEvent event) {
            // Trackball moves are ignored here. The other trackball events pass their offsets
            // times 1000 as integers, so 0.25 becomes 250.
            if (GameEngine.this.callbacks.containsKey(this) && event.getAction() != 2) {
                int fid = 256;
                HashMap<Integer, ViewCallback> cb = GameEngine.this.callbacks.get(this);
                if (cb.containsKey(fid)) {
                    ViewCallback f = cb.get(fid);
                    return GameEngine.this.checktrue(GameEngine.this.callfunc(f.func, new Object[]{this, fid, f.param, Integer.valueOf((int) (event.getX() * 1000.0f)), Integer.valueOf((int) (event.getY() * 1000.0f))}));
                }
                return false;
            }
            return false;
        }
    }

    class PWebView extends FrameLayout implements ViewToImage {
        private WebViewController web;

        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }
        public PWebView(Context context) {
            super(context);
            setDrawingCacheEnabled(false);
            setAnimationCacheEnabled(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Every embedded web controller is recorded in tobeclosed, so the engine holds a
            // reference to it.
            this.web = new WebViewController(context, null);
            addView(this.web.getContentLayout());
            GameEngine.this.tobeclosed.add(this.web);
        }

        public void openUrl(String url) {
            // Paths are relative: the default web host is put in front with nothing in between, so
            // url should start with whatever separator the host needs.
            this.web.openUrl(LangUtils.format("%s%s", PapayaConfig.DEFAULT_WEB_HOST, url));
        }

        public void callJS(String code) {
            this.web.callJS(code);
        }
    }

    class PGLRenderer implements GLSurfaceView.Renderer {
        @Override // android.opengl.GLSurfaceView.Renderer
        public void onDrawFrame(GL10 gl) {
            // Rendering and input both lock the engine, so native code never runs on the GL thread
            // and the UI thread at the same time.
            synchronized (GameEngine.this) {
                GameEngine.this.glRender();
            }
        }

        @Override // android.opengl.GLSurfaceView.Renderer
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            synchronized (GameEngine.this) {
                GameEngine.this.glResize(width, height);
            }
        }

        @Override // android.opengl.GLSurfaceView.Renderer
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The GL strings are read only on the first surface creation, while glInit runs every
            // time the surface is created again. The codes are GL_VENDOR, GL_RENDERER, GL_VERSION
            // and GL_EXTENSIONS.
            if (GameEngine.this.GLVENDOR == null) {
                GameEngine.this.GLVENDOR = gl.glGetString(7936);
                GameEngine.this.GLRENDERER = gl.glGetString(7937);
                GameEngine.this.GLVERSION = gl.glGetString(7938);
                GameEngine.this.GLEXTENSIONS = gl.glGetString(7939);
                GameEngine.this.OESsupport = GameEngine.this.GLEXTENSIONS.indexOf("GL_OES_framebuffer_object") != -1;
            }
            synchronized (GameEngine.this) {
                GameEngine.this.glInit();
            }
        }
    }

    class PGLView extends GLSurfaceView implements ViewToImage {
        PGLRenderer renderer;

        @Override
        public void drawCanvas(Canvas canvas) {
            dispatchDraw(canvas);
        }

        @Override // android.view.View
        public boolean onTouchEvent(MotionEvent ev) {
            synchronized (GameEngine.this) {
                return GameEngine.this.glTouchEvent(ev);
            }
        }

        @Override // android.view.KeyEvent.Callback
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            synchronized (GameEngine.this) {
                return GameEngine.this.glKeyEvent(6, keyCode, 0);
            }
        }

        @Override // android.view.KeyEvent.Callback
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            synchronized (GameEngine.this) {
                return GameEngine.this.glKeyEvent(7, keyCode, 0);
            }
        }

        @Override // android.view.View
        public boolean onTrackballEvent(MotionEvent event) {
            synchronized (GameEngine.this) {
                return GameEngine.this.glKeyEvent(8, (int) (event.getX() * 1000.0f), (int) (event.getY() * 1000.0f));
            }
        }

        public PGLView(Context context2) {
            super(context2);
            setDrawingCacheEnabled(false);
            GameEngine.this.setAnimationCacheEnabled(false);
            this.renderer = new PGLRenderer();
            setRenderer(this.renderer);
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    protected native void touchobj(Object obj);

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!this.shouldPause) {
            if (this.lw != w || this.lh != h) {
                this.shouldScale = true;
                this.scaleX = (1.0f * w) / this.lw;
                this.scaleY = (1.0f * h) / this.lh;
                synchronized (this) {
                    glScaleTo(this.scaleX, this.scaleY);
                }
                return;
            }
            this.shouldScale = false;
            this.scaleY = 1.0f;
            this.scaleX = 1.0f;
            synchronized (this) {
                glScaleTo(1.0f, 1.0f);
            }
        }
    }

    /**
     * Reduces any angle into 0..359 and folds it onto the quarter-wave table, so tri must hold
     * indices 0..90. Example: sin(200) reads -tri[20] and sin(-30) becomes 330, which reads
     * -tri[30]. The result keeps the table's fixed-point scale and is not a float.
     */
    private final int sin(int d) {
        while (d >= 360) {
            d -= 360;
        }
        while (d < 0) {
            d += 360;
        }
        if (d < 90) {
            return tri[d];
        }
        if (d < 180) {
            // For 90 <= d < 180 the index runs from 90 down to 1, so the table's entry at 90 is
            // needed here.
            return tri[180 - d];
        }
        if (d < 270) {
            return -tri[d - 180];
        }
        return -tri[360 - d];
    }

    /**
     * Turns script values into text. Null becomes "None", vectors become comma-separated "[a,b]"
     * with nested values handled the same way, and byte arrays are decoded as UTF-8.
     */
    private static final String str(Object obj) {
        if (obj == null) {
            return "None";
        }
        if (obj instanceof Number) {
            return obj.toString();
        }
        if (obj instanceof Vector) {
            StringBuilder sb = LangUtils.acquireStringBuilder(0);
            Vector v = (Vector) obj;
            sb.append("[");
            for (int i = 0; i < v.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(str(v.elementAt(i)));
            }
            sb.append("]");
            return LangUtils.releaseStringBuilder(sb);
        } else if (obj instanceof byte[]) {
            return util.utf8_decode(obj);
        } else {
            return obj.toString();
        }
    }

    @Override // android.view.View
    public boolean onTrackballEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only trackball moves (ACTION_MOVE) build up motion. The two axes cancel each other, so a
        // move on one axis throws away the partial progress on the other. A move that is zero on
        // both axes is still consumed.
        if (event.getAction() != 2) {
            return false;
        }
        if (y != 0.0f) {
            this.mx = 0.0f;
            this.my += y;
        }
        if (x != 0.0f) {
            this.my = 0.0f;
            this.mx += x;
            return true;
        }
        return true;
    }

    @Override // android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is left unhandled so that the system still gets it. Repeat events are
        // consumed but do not press the key again, because repeating is done by checkKey.
        if (keyCode == 82) {
            return false;
        }
        if (event.getRepeatCount() == 0) {
            keyPressed(keyCode);
            return true;
        }
        return true;
    }

    @Override // android.view.KeyEvent.Callback
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == 82) {
            return false;
        }
        keyReleased(keyCode);
        return true;
    }
    /**
     * Call once per game tick. It turns trackball motion gathered in mx/my into direction bits, at
     * most one step per axis per call, and works out edge-triggered keyState. It then clears
     * pressedKeyState so the next tick only sees presses made since this one.
     */
    public void getKeyState() {
        if (this.my >= 1.0d) {
            this.my -= 1.0f;
            pressedKeyState |= 8192;
            // Clearing the bit in lastPressedKey makes every trackball step count as a new press,
            // even when the same direction was also stepped in the previous tick.
            lastPressedKey &= -8193;
        }
        if (this.my <= -1.0d) {
            this.my += 1.0f;
            pressedKeyState |= 4096;
            lastPressedKey &= -4097;
        }
        if (this.mx >= 1.0d) {
            this.mx -= 1.0f;
            pressedKeyState |= 32768;
            lastPressedKey &= -32769;
        }
        if (this.mx <= -1.0d) {
            this.mx += 1.0f;
            pressedKeyState |= 16384;
            lastPressedKey &= -16385;
        }
        // keyState keeps only the bits that are down in this poll and were not down in the last
        // one, which makes it a one-shot "just pressed" mask. Example: last = 4096 and now =
        // 4096|8192 gives keyState = 8192.
        keyState = (~lastPressedKey) & pressedKeyState;
        lastPressedKey = pressedKeyState;
        // The repeat count resets once the last pressed key is no longer seen in this tick, so
        // checkDoubleKey only matches presses made in back-to-back ticks.
        if ((pressedKeyState & lastKey) == 0) {
            keyRepeatTimes = 0;
        }
        pressedKeyState = 0;
    }

    int getLastKeyCode() {
        return lastKeyCode;
    }

    /**
     * Sets the key's bit in every per-tick and per-repeat mask together. keyRepeatTimes counts how
     * many times in a row the same key was pressed and drops to 0 when a different key comes in,
     * so the value is 0 on the first press of a new key.
     */
    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int mask = GetKeyBit(keyCode);
        int mask2 = pressedKeyState;
        pressedKeyState = mask2 | mask;
        int mask3 = pressedKeyState1;
        pressedKeyState1 = mask3 | mask;
        int mask4 = checkKey1;
        checkKey1 = mask4 | mask;
        int mask5 = checkKey2;
        checkKey2 = mask5 | mask;
        int mask6 = checkKey3;
        checkKey3 = mask6 | mask;
        int mask7 = checkKey4;
        checkKey4 = mask7 | mask;
        keyRepeatTimes++;
        // Compares the mask itself rather than the key code, so any two codes that map to the same
        // bit, such as back and delete, count as one key.
        if (lastKey != mask) {
            keyRepeatTimes = 0;
        }
        lastKey = mask;
    }

    public void keyRepeated(int keyCode) {
        int mask = pressedKeyState1;
        pressedKeyState1 = mask | GetKeyBit(keyCode);
    }

    /**
     * Only the held mask is cleared. pressedKeyState and the checkKey stages stay as they are
     * until the next poll or check consumes them.
     */
    public void keyReleased(int keyCode) {
        int mask = pressedKeyState1;
        pressedKeyState1 = mask & (~GetKeyBit(keyCode));
    }

    /**
     * Drops every held key, so keys that were down while the view was hidden do not stay stuck as
     * held.
     */
    public void showNotify() {
        pressedKeyState1 = 0;
    }

    /**
     * Repeat stages beyond the delay are cleared at once, so a smaller delay cannot leave a stale
     * stage that swallows an extra query.
     */
    public void setKeyRepeat(int d) {
        repeatDelay = d;
        if (repeatDelay < 2) {
            checkKey2 = 0;
        }
        if (repeatDelay < 3) {
            checkKey3 = 0;
        }
        if (repeatDelay < 4) {
            checkKey4 = 0;
        }
    }

    /**
     * Repeat throttle for a held key. A fresh press returns true through keyState. While the key
     * stays held, each of checkKey1..checkKey4 swallows one later query, up to repeatDelay of
     * them, and after that every query returns true. Example: with repeatDelay 3 and a held key,
     * the queries after the press give false, false, false, then true.
     */
    public boolean checkKey(int key) {
        if ((keyState & key) != 0 || checkCtrlKey(key)) {
            return true;
        }
        if ((pressedKeyState1 & key) != 0) {
            if ((checkKey1 & key) != 0) {
                checkKey1 &= ~key;
                return false;
            } else if (repeatDelay <= 1) {
                return true;
            } else {
                if ((checkKey2 & key) != 0) {
                    checkKey2 &= ~key;
                    return false;
                } else if (repeatDelay <= 2) {
                    return true;
                } else {
                    if ((checkKey3 & key) != 0) {
                        checkKey3 &= ~key;
                        return false;
                    } else if (repeatDelay <= 3) {
                        return true;
                    } else {
                        if ((checkKey4 & key) != 0) {
                            checkKey4 &= ~key;
                            return false;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only on the third straight press of a key that shares a bit with key, because the count
     * starts at 0.
     */
    public boolean checkDoubleKey(int key) {
        if (keyRepeatTimes != 2 || (lastKey & key) == 0) {
            return false;
        }
        return true;
    }

    public boolean checkCtrlKey(int key) {
        if ((keyState & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The first two elements of data are skipped, and the remaining elements are queued as one
     * command in cmds.
     */
    public void handleGameScript(Vector data) {
        Vector cmd = new Vector();
        for (int i = 2; i < data.size(); i++) {
            cmd.add(data.get(i));
        }
        this.cmds.add(cmd);
    }
    /**
     * Maps Android key codes to game bits. Digits 0..9, '*' and '#' take bits 0..11, the D-pad
     * takes 4096..32768 (the same bits the trackball sets), and centre and enter share 524288.
     * Back, clear and delete share 1048576, and every other key shares one catch-all bit.
     */
    private static final int GetKeyBit(int keyCode) {
        switch (keyCode) {
            case 4:
            case 28:
            case 67:
                return 1048576;
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
                return 4;
            case 10:
                return 8;
            case 11:
                return 16;
            case 12:
                return 32;
            case 13:
                return 64;
            case 14:
                return 128;
            case 15:
                return 256;
            case 16:
                return 512;
            case 17:
                return 1024;
            case 18:
                return 2048;
            case 19:
                return 4096;
            case 20:
                return 8192;
            case 21:
                return 16384;
            case 22:
                return 32768;
            case 23:
            case 66:
                return 524288;
            default:
                return 536870912;
        }
    }

    protected native int getActionLength();

    protected native int getNodeLength();

    protected native int getPC();

    private native Object call2(String name, Object[] args);

    /**
     * Every native entry point is serialised on this engine's lock. It is re-entrant, so calls
     * nested from the same thread do not deadlock.
     */
    public Object call(String name, Object[] args) {
        synchronized (this) {
            return call2(name, args);
        }
    }

    private native Object callfunc2(Object function, Object[] args);

    protected Object callfunc(Object function, Object[] args) {
        synchronized (this) {
            return callfunc2(function, args);
        }
    }

    private native void done();

    private native void init(byte[] data, int width, int height);

    private native void putrestable(Object key, Object value);

    private native boolean glTouchEvent(MotionEvent event);

    private native boolean glKeyEvent(int type, int code, int extra);

    private native void glResize(int width, int height);

    private native void glInit();

    private native void glRender();

    private native void glScaleTo(float sx, float sy);
}
