package com.jalvedex.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManager;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.db.PPYGameDatabase;
import com.jalvedex.db.PPYGameDatabaseManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebDialog;
import com.jalvedex.web.WebViewController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Game view that runs a script engine's built-in functions (javafunc) against an absolute layout,
 * a canvas, sounds, timers, files and the room connection. Coordinates coming from scripts are
 * logical units and are multiplied by scaleX/scaleY before they reach Android layout params.
 */
public class GameEngine extends AbsoluteLayout implements SensorEventListener
{
    /**
     * Sentinel meaning "no score"; _userScore starts here and MIN_INT + 1 marks a score request
     * that is still pending.
     */
    static int MIN_INT = -1000000;
    /**
     * Eight independent generators; scripts choose one by index (0..7) in random and random seed,
     * so an index outside that range throws and the call returns null.
     */
    private static final Random[] rand = new Random[8];
    public Vector<Bitmap> buffers;
    PapayaThread c;
    File file_path;
    Canvas g;
    public int gameid;
    public String ids[];
    int lh;
    int lw;
    public int myid;
    public String names[];
    public int room;
    private SoundPool sound;
    GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
    public int foescore = 0;
    /**
     * Score hand-off state read by case 88: MIN_INT means nothing requested, MIN_INT + 1 means a
     * request was sent and no answer has been stored yet.
     */
    public int _userScore = GameEngine.MIN_INT;
    public int state = -1;
    public int gameattribute = 0;
    public int roomattribute = 0;

    HashMap nameLabels = new HashMap();

    float scaleX = 1.0f;
    float scaleY = 1.0f;

    //for view methods
    WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap();
    WeakHashMap<View, Integer> bgcolors = new WeakHashMap();
    WeakHashMap<View, Vector> image_requests = new WeakHashMap();
    WeakHashMap<View, Vector> frame_requests = new WeakHashMap();
    HashMap<View, Drawable> delay_updates = new HashMap();

    Vector<MediaPlayer> medias = new Vector();

    private Vector<PPYSoundPlayer> soundPlayers = new Vector();

    Matrix current_matrix = null;
    HashMap<Matrix, HashMap<String, WeakReference<Bitmap> > > bitmap_reverse = new HashMap<Matrix, HashMap<String, WeakReference<Bitmap> > >();

    /**
     * Timers ordered by their next due time, earliest first; pausing or restarting a timer removes
     * it and adds it again so the queue re-sorts on the new time.
     */
    public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(10, new Comparator<ViewTimer>(){
        @Override
        public int compare(ViewTimer o1, ViewTimer o2) 
        {
            if (o1 == o2)
                return 0;
            // Only the same object compares equal; two distinct timers with the same due time
            // never compare as 0, so both stay in the queue. The long difference is compared with
            // 0 and not cast to int, so gaps wider than the int range still order correctly.
            return o1.next - o2.next > 0L ? 1 : -1;
        }
    });

    String GLVENDOR = null;
    String GLRENDERER = null;
    String GLVERSION = null;
    String GLEXTENSIONS = null;
    boolean OESsupport = false;

    Context context;
    Paint canvasFont;
    Object currentFont;

    /**
     * Web content the scripts can place as a view; drawCanvas lets case 85 render it into a
     * bitmap.
     */
    class PWebView extends FrameLayout implements ViewToImage
    {

        private WebViewController web;
        public PWebView(Context context)
        {
            super(context);
            setDrawingCacheEnabled(false);
            setAnimationCacheEnabled(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
            web = new WebViewController(context, null);
            addView(web.getContentLayout());
            
            // The controller is registered on tobeclosed so that it is closed together with the
            // engine.
            GameEngine.this.tobeclosed.add(web);
        }
        
        
        public void openUrl(String url)
        {
            // Script urls are relative and are appended to the default web host.
            web.openUrl(LangUtils.format("%s%s", PapayaConfig.DEFAULT_WEB_HOST, url));
        }
        
        public void callJS(String js)
        {
            web.callJS(js);
        }

        @Override
        public void drawCanvas(Canvas c)
        {
            this.dispatchDraw(c);
        }

    };

    /**
     * Views that case 85 can capture into a bitmap; any other view passed there fails the cast and
     * the call returns null.
     */
    interface ViewToImage
    {
        void drawCanvas(Canvas canvas);
    }

    /**
     * One script callback bound to a view for one event bit, with the extra argument passed back
     * to it.
     */
    class ViewCallback
    {
        ObjNative func;
        Object param;
    };

    /**
     * next is an absolute time in milliseconds. A repeat of -1 means unlimited; case 177 builds
     * one-shot timers with repeat 1.
     */
    class ViewTimer
    {
         ObjNative callback;
         int interval;
         long next = 0L;
         int count = 0;
         int repeat = -1;
         Object param = null;
    }

    /**
     * Size is in logical units; style uses Typeface style constants and a null name selects the
     * default family.
     */
    class ViewFont
    {
        int size = 14;
        int style = 0;
        String name = null;
    }

    /**
     * Dispatcher for script built-ins: b selects the function, count is the number of script
     * arguments held in param and from is the script position, used only in log lines. Any
     * exception thrown inside a case is logged and turns into a null result.
     */
    private Object javafunc(int b, int count, Object param[], int from)
    {
        try
        {
            switch (b)
            {
            case 0: //sleep
            {
                // Busy-waits with yields until the time has passed, so the calling thread stays
                // blocked for the whole sleep; nothing else runs on that thread meanwhile.
                long stop = ((Number)param[0]).intValue() + System.currentTimeMillis();
                Thread.yield();
                while (stop > System.currentTimeMillis())
                    Thread.yield();
                return null;
            }
            case 1: //random
            {
                // With two arguments the second picks the generator; otherwise generator 0 is
                // used.
                int n = Math.abs(count > 1 ? rand[((Number)param[1]).intValue()].nextInt() : rand[0].nextInt());
                if (count > 0)
                {
                    int range = ((Number)param[0]).intValue();
                    // A range below 2 always yields 0. Example: range 6 gives 0..5.
                    n = range >= 2 ? n % range : 0;
                }
                return new Integer(n);
            }
            case 3: //new byte
            {
                byte b2[] = new byte[1];
                b2[0] = (byte)((Number)param[0]).intValue();
                return b2;
            }
            case 4: //hex
            {
                return Integer.toHexString(((Number)param[0]).intValue()).getBytes();
            }
            case 5: //range [from[,to[,step]]]
            {
                Vector v = new Vector();
                // Single argument: 0 up to the limit, exclusive, with nothing produced for 0 or
                // negatives.
                if (count == 1)
                {
                    int last = ((Number)param[0]).intValue();
                    for(int j = 0; j < last; j ++)
                        v.addElement(new Integer(j));
                }
                else
                {
                    int step = 1;
                    if (count >= 3)
                        step = ((Number)param[2]).intValue();
                    int start = ((Number)param[0]).intValue();
                    int end = ((Number)param[1]).intValue();
                    // The step's sign decides the direction; a step of 0 matches neither
                    // condition, so it yields an empty vector instead of looping forever. Example:
                    // (10, 0, -3) gives 10, 7, 4, 1.
                    for(int j = start; (step > 0 && j < end || step < 0 && j > end); j += step)
                        v.addElement(new Integer(j));
                }
                return v;
            }
            case 6: //time
            {
                // The millisecond clock is truncated to int before the optional divisor is
                // applied, so with a divisor of 1000 the result counts whole seconds of the
                // truncated value.
                int v = (int)System.currentTimeMillis();
                if (count != 0)
                    v /= ((Number)param[0]).intValue();
                return new Integer(v);
            }
            case 8: //sin
            {
                int n = ((Number)param[0]).intValue();
                return new Integer(sin(n));
            }
            case 9: //cos
            {
                int n = ((Number)param[0]).intValue();
                // Cosine is derived from the sine table using the degree identity cos n = sin(90 -
                // n).
                return new Integer(sin(90 - n));
            }
            case 12: //ret
            {
                return param[0];
            }
            case 19: //delete a key from a game database
            {
                if (param[0] instanceof PPYGameDatabase)
                {
                    PPYGameDatabase db = (PPYGameDatabase)param[0];
                    boolean ok = db.deleteKv(util.utf8_decode(param[1]));
                    return ok ? new Integer(1) : new Integer(0);
                }
                return null;
            }
            // With one argument the source splits on space, CR, LF or tab and empty pieces are
            // dropped; with a separator, empty pieces are kept. max caps the number of pieces and
            // the last piece holds the rest. Example: "a,b,c,d" split on "," with max 3 gives "a",
            // "b", "c,d".
            case 26: //split
            {
                byte source[] = (byte[])param[0];
                byte separator[] = count > 1 ? (byte[])param[1] : new byte[1];
                int max = count > 2 ? ((Number)param[2]).intValue() : 0;
                
                Vector result = new Vector();
                // Loops while more pieces are allowed: result.size() + 1 < max leaves room for the
                // remainder that is appended after the loop.
                while ((count <= 1 || max <= 0 || result.size() + 1 < max))
                {
                    int first = -1;
                    // In whitespace mode the one-byte default separator only sets the scan bound
                    // and the skip length.
                    for(int j = 0; j <= source.length - separator.length; j ++)
                    {
                        if (count == 1)
                        {
                            if (source[j] == ' ' || source[j] == '\r' || source[j] == '\n' || source[j] == '\t')
                            {
                                first = j;
                                break; 
                            }
                        }
                        else
                        {
                            boolean eq = true;
                            for(int k = 0; k < separator.length; k ++)
                                if (eq && source[j + k] == separator[k]) eq = true; else eq = false;
                            if (eq)
                            {
                                first = j;
                                break;
                            }
                        }
                    }
                    if (first != -1) 
                    {
                        if (count > 1 || first > 0)
                        {
                            byte v[] = new byte[first];
                            System.arraycopy(source, 0, v, 0, first);
                            result.addElement(v);
                        }
                        byte v[] = new byte[source.length - first - separator.length];
                        System.arraycopy(source, first + separator.length, v, 0, source.length - first - separator.length);
                        source = v;
                    }
                    if (first != -1)
                        continue;
                    break;
                }
                // The trailing remainder is always added when a separator was given, even if
                // empty, so "a," gives "a" and an empty piece.
                if (count > 1 || source.length > 0)
                    result.addElement(source);
                return result;
            }
            case 27: //join
            {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                byte spliter[] = (byte[])param[0];
                Vector v = (Vector)param[1];
                for(int j = 0; j < v.size(); j ++)
                {
                    if (j > 0) frame.write(spliter);
                    frame.write((byte[])v.elementAt(j));
                }
                frame.close();
                return frame.toByteArray();
            }
            // Trims space, LF, CR and tab from both ends; a source made only of whitespace yields
            // an empty array.
            case 28: //strip
            {
                byte source[] = (byte[])param[0];
                int start = 0;
                int end = source.length;
                
                while (start < source.length && (source[start] == ' ' || source[start] == '\n' || source[start] == '\r' || source[start] == '\t'))
                    start ++;
                while (end > start && (source[end - 1] == ' ' || source[end - 1] == '\n' || source[end - 1] == '\r' || source[end - 1] == '\t'))
                    end --;
                
                byte frame[] = new byte[end - start];
                System.arraycopy(source, start, frame, 0, end - start);
                return frame;
            }
            case 29: //find
            case 30: //rfind
            {
                byte source[] = (byte[])param[0];
                byte what[] = (byte[])param[1];
                int start = count > 2? ((Number)param[2]).intValue() : 0;
                // Negative start and end count from the end of the source. Example: on 10 bytes,
                // start -3 becomes 7.
                if (start < 0) 
                    start += source.length;
                int end = count > 3? ((Number)param[3]).intValue() : source.length;
                if (end < 0)
                    end += source.length;
                int result = -1;
                for(int i = start; i < end && i <= source.length - what.length; i ++)
                {
                    boolean eq = true;

                    int j;
                    for(j = 0; j < what.length; j ++)
                        if (eq && source[i + j] == what[j]) eq = true; else eq = false;
                    if (eq) 
                    {
                        result = i;
                        if (j == '\"') break;
                    }
                }
                return new Integer(result);
            }
            // Replaces every occurrence from left to right. After a match the index jumps past the
            // inserted bytes, so the replacement itself is never searched again. Example:
            // replacing "a" with "aa" in "aba" gives "aabaa".
            case 31: //replace
            {
                byte source[] = (byte[])param[0];
                byte what[] = (byte[])param[1];
                byte replace[] = (byte[])param[2];
                for(int i = 0; i <= source.length - what.length; i ++)
                {
                    boolean eq = true;
                    for(int j = 0; j < what.length; j ++)
                        if (eq && source[i + j] == what[j]) eq = true; else eq = false;
                    if (eq)
                    {
                        byte frame[] = new byte[source.length - what.length + replace.length];
                        System.arraycopy(source, 0, frame, 0, i);
                        System.arraycopy(replace, 0, frame, i, replace.length);
                        System.arraycopy(source, i + what.length, frame, i + replace.length, source.length - i - what.length);
                        source = frame;
                        i += replace.length - 1;
                    }
                }
                return source;
            }
            // Little-endian layout: 'h' writes 2 bytes, so 0x1234 becomes 34 12; 'i' writes 4
            // bytes; 's' writes a 2-byte length and then the bytes. Values are consumed in format
            // order and unknown format letters consume nothing.
            case 32: //pack by format: b byte, h short, i int, s string, o object
            {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                byte format[] = (byte[])param[0];
                Vector values = (Vector)param[1];
                int next = 0;
                for(int i = 0; i < format.length; i ++)
                {
                    if (format[i] == 'b')
                    {
                        // Only the low 8 bits are written.
                        frame.write(((Number)values.elementAt(next ++)).intValue());
                    }
                    else if (format[i] == 'h')
                    {
                        int v = ((Number)values.elementAt(next ++)).intValue();
                        frame.write(v & 0xff);
                        frame.write(v >> 8 & 0xff);
                    }
                    else if (format[i] == 'i')
                    {
                        int v = ((Number)values.elementAt(next ++)).intValue();
                        frame.write(v & 0xff);
                        frame.write(v >> 8 & 0xff);
                        frame.write(v >> 16 & 0xff);
                        frame.write(v >> 24 & 0xff);
                    }
                    else if (format[i] == 's')
                    {
                        byte str[] = (byte[])values.elementAt(next ++);
                        int len = str.length;
                        frame.write(len & 0xff);
                        frame.write(len >> 8 & 0xff);
                        frame.write(str);
                    }
                    else if (format[i] == 'o')
                    {
                        frame.write(util.dumps(values.elementAt(next ++)));
                    }
                }
                frame.close();
                return frame.toByteArray();
            }
            // Reads back the layout written by pack. 'h' gives an unsigned 0..65535 value while
            // 'i' rebuilds the sign from the top byte. Reading past the data yields -1 bytes from
            // the stream and does not throw.
            case 33: //unpack by format
            {
                byte format[] = (byte[])param[0];
                byte data[] = (byte[])param[1];
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                Vector v = new Vector();
                for(int i = 0; i < format.length; i ++)
                {
                    if (format[i] == 'b')
                    {
                        v.addElement(new Integer(input.read()));
                    }
                    else if (format[i] == 'h')
                    {
                        int n = input.read() | input.read() << 8;
                        v.addElement(new Integer(n));
                    }
                    else if (format[i] == 'i')
                    {
                        int n = input.read() | input.read() << 8 | input.read() << 16 | input.read() << 24;
                        v.addElement(new Integer(n));
                    }
                    else if (format[i] == 's')
                    {
                        int len = input.read() | input.read() << 8;
                        byte str[] = new byte[len];
                        input.read(str);
                        v.addElement(str);
                    }
                    else if (format[i] == 'o')
                    {
                        v.addElement(util.loads(input));
                    }
                }
                return v;
            }
            case 34: //dumps
            {
                return util.dumps(param[0]);
            }
            case 35: //loads
            {
                return util.loads((byte[])param[0]);
            }
            case 36: //substring
            {
                // Indices count decoded characters, not UTF-8 bytes.
                if (count == 2)
                    return util.utf8_encode(util.utf8_decode(param[0]).substring(((Number)param[1]).intValue()));
                else
                    return util.utf8_encode(util.utf8_decode(param[0])
                                               .substring(
                                                   ((Number)param[1]).intValue(),
                                                   ((Number)param[2]).intValue()));
            }
            case 37: //length
            {
                return new Integer(util.utf8_decode(param[0]).length());
            }
            case 38: //lower
            {
                return util.utf8_encode(util.utf8_decode(param[0]).toLowerCase());
            }
            case 39: //upper
            {
                return util.utf8_encode(util.utf8_decode(param[0]).toUpperCase());
            }
            case 40: //zero filled vector
            {
                Vector v = new Vector();
                for(int j = 0; j < ((Number)param[0]).intValue(); j ++)
                    v.addElement(new Integer(0));
                return v;
            }
            case 43: //send to room
            {
                Vector data = new Vector();
                // Message type 15 carries the room followed by the script arguments as given.
                data.addElement(new Integer(15));
                data.addElement(new Integer(room));
                for(int i = 0; i < param.length; i ++)
                    data.addElement(param[i]);
                c.con.send(data);
                return null;
            }
            case 47: //md5
            {
                if (param[0] instanceof byte[])
                {
                    byte data[] = (byte[])param[0];
                    return IOUtils.md5(data).getBytes();
                }
                return null;
            }
            // These built-ins are accepted and do nothing, returning null.
            case 49:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
            case 58:
            case 61:
            case 63:
            case 71:
            case 77:
            case 89:
            case 90:
            case 98:
            case 106:
            case 107:
            case 108:
            case 110:
            case 121:
            case 366:
            case 380:
            case 381:
                return null;
            case 50: //drawLine
            {
                gdrawLine(((Number)param[0]).intValue(), ((Number)param[1]).intValue(), 
                        ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                return null;
            }
            case 52: //drawRect
            {
                gdrawRect(((Number)param[0]).intValue(), ((Number)param[1]).intValue(), 
                        ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                return null;
            }
            case 56: //fillRect
            {
                gfillRect(((Number)param[0]).intValue(), ((Number)param[1]).intValue(), 
                        ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                return null;
            }
            case 60: //font height
            {
                // Bitmap fonts report their fixed height; a Paint font reports descent minus
                // ascent.
                if (currentFont instanceof vFont)
                    return new Integer(((vFont)currentFont).height);
                else
                    return new Integer((int)(((Paint)currentFont).descent() - ((Paint)currentFont).ascent()));
            }
            case 64: //setClip
            {
                gsetClip(((Number)param[0]).intValue(), ((Number)param[1]).intValue(), 
                        ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                return null;
            }
            case 65: //drawImage
            {
                if (param[0] instanceof CNG4)
                {
                    // Eight or more arguments select a region draw; otherwise x, y and the
                    // remaining arguments are passed, with the sixth defaulting to 0.
                    if (count >= 8)
                        ((CNG4)param[0]).drawImage(LangUtils.intValue(param[1]), LangUtils.intValue(param[2]), LangUtils.intValue(param[3]), 
                                LangUtils.intValue(param[4]), LangUtils.intValue(param[5]), LangUtils.intValue(param[6]), LangUtils.intValue(param[7]), g);
                    else
                        ((CNG4)param[0]).drawImage(((Number)param[1]).intValue(), ((Number)param[2]).intValue(), ((Number)param[3]).intValue(), ((Number)param[4]).intValue(), 
                                count == 6 ? ((Number)param[5]).intValue() : 0, g);
                }
                else if (param[0] instanceof Bitmap)
                {
                    if (count >= 6)
                        gdrawImage((Bitmap)param[0], ((Number)param[1]).intValue(), ((Number)param[2]).intValue(), ((Number)param[3]).intValue(), ((Number)param[4]).intValue(), ((Number)param[5]).intValue());
                    else
                        gdrawImage((Bitmap)param[0], ((Number)param[1]).intValue(), ((Number)param[2]).intValue(), count >= 4 ? ((Number)param[3]).intValue() : 0);
                }
                return null;
            }
            case 66: //draw buffer
            {
                gdrawImage(buffers.get(((Number)param[0]).intValue()), ((Number)param[1]).intValue(), ((Number)param[2]).intValue(), count == 3? 0 : ((Number)param[3]).intValue());
                return null;
            }
            case 67: //check_key
            {
                return new Integer(checkKey(((Number)param[0]).intValue()) ? 1 : 0);
            }
            case 68: //check ctrl key
            {
                return new Integer(checkCtrlKey(((Number)param[0]).intValue()) ? 1 : 0);
            }
            case 69: //check double key
            {
                return new Integer(checkDoubleKey(((Number)param[0]).intValue()) ? 1 : 0);
            }
            case 70: //key state
            {
                getKeyState();
                return null;
            }
            case 72: //load image from game cache
            {
                byte con[] = CacheManager.getGameCache().data(util.utf8_decode(param[0]));
                if (con != null)
                {
                    CNG4 cng = new CNG4(con);
                    // The image is buffered unless the second argument is exactly 0.
                    if (count == 1 || ((Number)param[1]).intValue() != 0) 
                        cng.buffer(-1, -1);
                    return cng;
                }
                else
                    return null;
            }
            case 73: //translate
            {
                g.translate(((Number)param[0]).intValue(), ((Number)param[1]).intValue());
                return null;
            }
            case 74: //buffer
            {
                if (param[0] instanceof CNG4)
                {
                    if (count == 4)
                        ((CNG4)param[0]).buffer(((Number)param[1]).intValue(), ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                    else
                        ((CNG4)param[0]).buffer(((Number)param[1]).intValue(), count == 3 ? ((Number)param[2]).intValue() : 0);
                }
                else if (param[1] instanceof byte[])
                    ((vFont)param[0]).buffer(util.utf8_decode(param[1]), count == 3 ? ((Number)param[2]).intValue() : 0);
                else
                    ((vFont)param[0]).buffer(((Number)param[1]).intValue(), count == 3 ? ((Number)param[2]).intValue() : 0);
                return null;
            }
            case 76: //get_sysfont
            {
                if (count == 0)
                {
                    return canvasFont;
                }
                if (count == 1)
                {
                    byte con[] = CacheManager.getGameCache().data(util.utf8_decode(param[0]));
                    if (con != null)
                        return new vFont(con);
                }
                return null;
            }
            case 78: //addColor
            {
                int ret = ((vFont)param[0]).addColor(((Number)param[2]).intValue(), (byte)(((Number)param[1]).intValue()));
                return new Integer(ret);
            }
            case 79: //setColorIndex
            {
                ((vFont)param[0]).setColorIndex(((Number)param[1]).intValue());
                return null;
            }
            case 80: //clipRect
            {
                g.clipRect(((Number)param[0]).intValue(), ((Number)param[1]).intValue(), 
                        ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                return null;
            }
            case 81: //random seed
            {
                rand[((Number)param[1]).intValue()].setSeed(((Number)param[0]).intValue());
                return null;
            }
            case 82:
            {
                return new Integer(6);
            }
            case 83: //version
            {
                return new Integer(PapayaConfig.VERSION);
            }
            case 84: //unicast
            {
                Vector data = new Vector();
                // Message type 58 carries the room, game id and foe score ahead of the script
                // arguments.
                data.addElement(new Integer(58));
                data.addElement(new Integer(room));
                data.addElement(new Integer(gameid));
                data.addElement(new Integer(foescore));
                for(int i = 0; i < param.length; i ++)
                    data.addElement(param[i]);
                c.con.send(data);
                return null;
            }
            case 85: //create bitmap from resource or view
            {
                int optype = 1;
                
                // Config choice from the second argument: 0 ARGB_8888, 1 ARGB_4444, 2 RGB_565.
                // Anything else keeps ARGB_4444.
                Bitmap.Config bitmapconfig = Bitmap.Config.ARGB_4444;
                if(count >= 2 && param[1] instanceof Integer) {
                    optype = ((Integer)param[1]).intValue();
                    
                    if(optype == 0) {
                        bitmapconfig = Bitmap.Config.ARGB_8888;
                    }
                    else if(((Integer)param[1]).intValue() == 1) {
                        bitmapconfig = Bitmap.Config.ARGB_4444;
                    }
                    else if(((Integer)param[1]).intValue() == 2) {
                        bitmapconfig = Bitmap.Config.RGB_565;
                    }
                }
                if(param[0] instanceof byte[]) {
                    String uri = util.utf8_decode(param[0]);
                    // Decoded resources are built with the current matrix applied.
                    return resname2Bitmap(uri, bitmapconfig, current_matrix);
                }
                else if(param[0] instanceof View) {
                    View v = (View)param[0];
                    // The capture matches the view's current size, so a view that is not laid out
                    // yet has zero size.
                    Bitmap b2 = Bitmap.createBitmap(v.getWidth(), v.getHeight(), bitmapconfig);
                    Canvas canvas = new Canvas(b2);
                    ((ViewToImage)v).drawCanvas(canvas);
                    return b2;
                }
                return null;
            }
            case 86: //getids
            {
                Vector v = new Vector();
                for(int j = 0; j < ids.length; j ++)
                    v.addElement(util.utf8_encode(ids[j]));
                return v;
            }
            case 87: //show a player's name label
            {
                if (CanvasActivity.instance != null)
                {
                    // The arguments are copied into a final local because the label is built later
                    // on the UI thread. Layout of the arguments: index, x, y, text size,
                    // background colour, then optional width (default 200) and height (default
                    // 100).
                    final Object labelParams[] = param;
                    CanvasActivity.instance.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            int index = LangUtils.intValue(labelParams[0]);
                            if (index < names.length)
                            {
                                AbsoluteLayout layout = (AbsoluteLayout)CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
                                TextView _nameLabel = new TextView(layout.getContext());
                                String text = names[LangUtils.intValue(labelParams[0])];
                                int textSize = ((Number)labelParams[3]).intValue();
                                _nameLabel.setTextSize(textSize);
                                _nameLabel.setVisibility(View.VISIBLE);
                                _nameLabel.setBackgroundColor(((Number)labelParams[4]).intValue());
                                int width = 200;
                                if (labelParams.length >= 7)
                                    width = ((Number)labelParams[6]).intValue();
                                // The shared canvas font is switched to the label size only while
                                // measuring, and restored afterwards.
                                float oldsize = canvasFont.getTextSize();
                                canvasFont.setTextSize(textSize);
                                // shorten the name with "..." until it fits the width
                                if (c.fontstringWidth(text) > width)
                                {
                                    // Average width of one character, taken from an 8-character
                                    // sample minus 1, used to guess a starting length. The first
                                    // loop grows the text while "text..." still fits; the second
                                    // shrinks it until it fits, never below one character.
                                    int fw = (int)canvasFont.measureText("NameRank") / 8 - 1;
                                    int len;
                                    for (len = Math.min(width / fw, text.length()); c.fontstringWidth(text.substring(0, len) + "...") < width
                                            && len < text.length() - 1; len ++) {}
                                    for (; c.fontstringWidth(text.substring(0, len) + "...") > width && len > 1; len --) {}
                                    text = text.substring(0, len) + "...";
                                }
                                canvasFont.setTextSize(oldsize);
                                _nameLabel.setText(text);
                                c.fontgetHeight();
                                int height;
                                if (labelParams.length >= 8)
                                    height = (Integer)labelParams[7];
                                else
                                    height = 100;
                                _nameLabel.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(width * scaleX), (int)(height * scaleY),
                                        (int)(LangUtils.intValue(labelParams[1]) * scaleX),
                                        (int)(LangUtils.intValue(labelParams[2]) * scaleY)));
                                layout.addView(_nameLabel);
                                // Kept by player index so case 95 can remove the label later.
                                nameLabels.put(index, _nameLabel);
                            }
                        }
                    });
                }
                return null;
            }
            case 88: //score
            {
                if (param[0] instanceof Number)
                {
                    // The first call sends a score request (message type 72) and marks it pending.
                    // Until _userScore is changed from the pending value, calls return MIN_INT.
                    // After that the stored value is returned once and the state goes back to
                    // "nothing requested".
                    if (_userScore == MIN_INT)
                    {
                        _userScore ++;
                        //request my score
                        Vector v = new Vector();
                        v.addElement(new Integer(72));
                        v.addElement(ids[((Number)param[0]).intValue()]);
                        v.addElement(new Integer(gameid));
                        v.addElement(new Integer(room));
                        for(int j = 0; j < param.length; j ++)
                            v.addElement(param[j]);
                        c.con.send(v);
                    }
                    if (_userScore == MIN_INT + 1)
                        return new Integer(MIN_INT);
                    else
                    {
                        int score = _userScore;
                        _userScore = MIN_INT;
                        return new Integer(score);
                    }
                }
                return null;
            }
            case 91: //show userinfo
            {
                final int idindex = LangUtils.intValue(param[0]);
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run()
                    {
                        if(c.engine != null) {
                            
                            AbsoluteLayout layout = GameEngine.this;
                            
                            final LinearLayout x = new LinearLayout(context);
                            x.setOrientation(LinearLayout.VERTICAL);
                            x.setBackgroundColor(Color.argb(255, 0, 0, 0));
                            x.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            x.setGravity(Gravity.CENTER);
                            
                            
                            final WebViewController web = new WebViewController(context, null);
                            RelativeLayout y = web.getContentLayout();
                            // Shows the profile of the player at the given index from ids in a 250
                            // by 250 web view.
                            web.openUrl(LangUtils.format("%sstatic_userinfo?uid=%s", 
                                                PapayaConfig.DEFAULT_WEB_HOST, GameEngine.this.ids[idindex]));
                            x.addView(y, new ViewGroup.LayoutParams(250, 250));
                            
                            Button close = new Button(context);
                            close.setText(Papaya.getApplicationContext().getString(RR.stringID("close")));
                            close.setOnClickListener(new View.OnClickListener(){
                               public void onClick(View v) {
                                    ViewUtils.removeFromSuperView(x);
                                    web.close();
                               }
                             });
                            
                            x.addView(close);
                            
                            // Centres a 250 by 300 box; the vertical offset uses 250 + 50, the web
                            // view height plus the space for the close button.
                            layout.addView(x, new AbsoluteLayout.LayoutParams(250, 300, (layout.getWidth() - 250) / 2, (layout.getHeight() - 250 - 50) / 2));
                        }
                    }
                });
                return null;
            }
            case 92: //relive
            {
                Vector data = new Vector();
                data.addElement(new Integer(73));
                data.addElement(new Integer(room));
                for(int i = 0; i < param.length; i ++)
                    data.addElement(param[i]);
                c.con.send(data);
                return null;
            }
            case 93: //dismiss
            {
                if (c.engine != null && CanvasActivity.instance != null)
                {
                    if (CanvasActivity.instance != null) {
                        ViewUtils.runInHandlerThreadDelay(new Runnable() {
                            public void run() {
                                if(CanvasActivity.instance != null) {
                                    CanvasActivity.instance.finish();
                                }
                            }});
                    }
                }
                return null;
            }
            case 94: //confirm quitting the game
            {
                if (param[0] instanceof Number) {
                    final int quitscore = LangUtils.intValue(param[0]);
                    final Vector quitv = new Vector();
                    for (int i = 1; i < param.length; i ++) 
                        quitv.add(util.utf8_decode(param[i]));
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            // The dialog is skipped if the engine has been replaced or has moved
                            // to a different room since the request.
                            if (c.engine == null || c.engine.room != room) return;
                            CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
                            customBuilder.setTitle(Papaya.getApplicationContext().getString(RR.stringID("info")));
                            customBuilder.setMessage(Papaya.getApplicationContext().getString(RR.stringID("quitgame")));
                            customBuilder.setNegativeButton(
                                    Papaya.getApplicationContext().getString(RR.stringID("base_cancel")),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((CustomDialog)dialog).dismiss();
                                        }
                                    });
                            customBuilder.setPositiveButton(
                                    Papaya.getApplicationContext().getString(RR.stringID("base_yes")),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(c != null) {
                                                ((CustomDialog)dialog).dismiss();
                                                // Attribute bit 2: the quit score is stored as best
                                                // score. Message 68 is sent when the connection
                                                // state is 2; otherwise the activity is closed and
                                                // overlay dialog 6 is shown.
                                                if ((gameattribute & 2) > 0) {
                                                    int bscore = PPYGameDatabaseManager.getInstance().openDatabase(gameid, 0)
                                                                                     .setBestScore(quitscore);
                                                    if (c.con.state() == 2) {
                                                        c.send(68, Integer.valueOf(room), Integer.valueOf(bscore));
                                                    }
                                                    else {
                                                        if (c.engine != null && CanvasActivity.instance != null) {
                                                            ViewUtils.runInHandlerThreadDelay(new Runnable() {
                                                                public void run() {
                                                                    if(CanvasActivity.instance != null) {
                                                                        CanvasActivity.instance.finish();
                                                                    }
                                                                }});
                                                        }
                                                        PPYActivityManager.showOverlayDialog(6);
                                                    }
                                                }
                                                else if ((gameattribute & 4) > 0) {
                                                    Vector vv = quitv;
                                                    vv.insertElementAt(new Integer(room), 0);
                                                    vv.insertElementAt(new Integer(35), 0);
                                                    c.con.send(vv);
                                                    Papaya.getWebGameBridge().callJS(LangUtils.format("joingametable(%d, 5)", room));
                                                }
                                                c.engine.call("quitGameCallback", null);
                                            }
                                        }
                                    });
                            customBuilder.create().show();
                        }
                   });
                }
                return null;
            }
            case 95: //remove a player's name label
            {
                if (CanvasActivity.instance != null) {
                    final int index = LangUtils.intValue(param[0]);
                    CanvasActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            if (nameLabels.get(index) != null)
                            {
                                AbsoluteLayout layout = (AbsoluteLayout)CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
                                TextView _nameLabel = (TextView)nameLabels.get(index);
                                layout.removeView(_nameLabel);
                                
                                nameLabels.remove(Integer.valueOf(index));
                            }
                        }
                    });
                }
                return null;
            }
            case 96: //alert reported through alertClicked
            {
                final Vector alertdata = new Vector();
                for (int i = 0; i < param.length; i ++) 
                    alertdata.add(param[i]);
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        if (c.engine != null) {
                            CustomDialog dialog = new CustomDialog.Builder(context)
                                   .setTitle(RR.stringID("note"))
                                   .setIcon(LangUtils.intValue(alertdata.get(2)))
                                   .setMessage(util.utf8_decode(alertdata.get(1)))
                                   .create();
                            // Button labels are at indices 3, 4 and 5, mapped to positive,
                            // negative and neutral. alertClicked receives the alert id, the button
                            // number 0..2 and the raw label.
                            for(int i = 3; i < Math.min(alertdata.size(), 6); i ++) {
                                final int ti = i;
                                if (ti == 3) dialog.setButton(DialogInterface.BUTTON_POSITIVE, util.utf8_decode(alertdata.get(ti)), 
                                        new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           c.engine.call("alertClicked", new Object[]{alertdata.get(0), new Integer(ti-3), alertdata.get(ti)});
                                          }
                                        });
                                else if (ti == 4) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, util.utf8_decode(alertdata.get(ti)), 
                                        new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           c.engine.call("alertClicked", new Object[]{alertdata.get(0), new Integer(ti-3), alertdata.get(ti)});
                                          }
                                        });
                                else if (ti == 5) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, util.utf8_decode(alertdata.get(ti)), 
                                        new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           c.engine.call("alertClicked", new Object[]{alertdata.get(0), new Integer(ti-3), alertdata.get(ti)});
                                          }
                                        });
                            }
                            dialog.show();
                        }
                    }
                });
                return null;
            }
            case 97: //quit
            {
                // Same attribute split as case 94, but without confirmation and without storing a
                // best score.
                if ((gameattribute & 2) > 0) {
                    c.send(68, Integer.valueOf(room));
                }
                else if ((gameattribute & 4) > 0) {
                    Vector vv = new Vector();
                    vv.add(new Integer(35));
                    vv.add(new Integer(room));
                    for (int i = 1; i < param.length; i ++)
                    {
                        vv.add(util.utf8_decode(param[i]));
                    }
                    c.con.send(vv);
                    Papaya.getWebGameBridge().callJS(LangUtils.format("joingametable(%d, 5)", room));
                }
                c.engine.call("quitGameCallback", null);
                if(CanvasActivity.instance != null) {
                    ViewUtils.runInHandlerThreadDelay(new Runnable() {
                        public void run() {
                            if(CanvasActivity.instance != null) {
                                CanvasActivity.instance.finish();
                            }
                        }
                    });
                }
                String url = util.utf8_decode(param[0]);
                // The first argument is matched by substring, so the order of the checks decides
                // which page opens when a url contains several keywords.
                if (url.contains("gamelobby")) {
                    // The lobby page id is the game id times 100. Example: game 12 opens
                    // static_gamelobby_1200.
                    Papaya.getWebGameBridge().openUrl(LangUtils.format("static_gamelobby_%d", gameid*100));
                }
                else if (util.utf8_decode(param[0]).contains("multigamescore")) {
                    Papaya.getWebGameBridge().openUrl(LangUtils.format("static_multigamescore_%d", gameid));
                }
                else if (util.utf8_decode(param[0]).contains("halloffame")) {
                    Papaya.getWebGameBridge().openUrl(LangUtils.format("static_halloffame_%d", gameid));
                }
                else if (util.utf8_decode(param[0]).contains("purchasepapayas")) {
                    Papaya.getWebGameBridge().openUrl(LangUtils.format("static_purchasepapayas"));
                }
                else if (util.utf8_decode(param[0]).contains("openmarket")) {
                    Papaya.getWebGameBridge().openUrl(LangUtils.format("static_halloffame_%d", gameid));
                    // Everything after the first 11 characters of the argument is opened as an
                    // external uri.
                    ViewUtils.openExternalUri(null, util.utf8_decode(param[0]).substring(11));
                }
                else {
                    Papaya.getWebGameBridge().openUrl(util.utf8_decode(param[0]));
                }
                return null;
            }
            case 99: //getname
            {
                if (param[0] instanceof Number)
                {
                    int id = ((Number)param[0]).intValue();
                    if (id < names.length)
                        return util.utf8_encode(names[id]);
                }
                return null;
            }
            case 100:
            {
                return null;
            }
            case 101:
            {
                // 1 when room attribute bit 0x400 is set.
                return (roomattribute & 0x400) > 0 ? new Integer(1) : new Integer(0);
            }
            case 103: //in-app billing enabled
            {
                return PapayaConfig.IN_APP_BILLING ? new Integer(1) : new Integer(0);
            }
            case 104: //billing supported
            {
                return PPYBillingManager.getBilling().billingSupported() ? new Integer(1) : new Integer(0);
            }
            case 105: //purchase
            {
                if (count >= 1)
                    PPYBillingManager.getBilling().purchase(context, this, util.utf8_decode(param[0]));
                else
                    PPYBillingManager.getBilling().purchase(context, this);
                return null;
            }
            case 109: //open url in a web dialog
            {
                final String url = util.utf8_decode(param[0]);
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run()
                    {
                        WebDialog dialog = new WebDialog(CanvasActivity.instance);
                        dialog.show();
                        dialog.getController().openUrl(url);
                    }
                });
                return null;
            }
            // Returns a prepared MediaPlayer, also kept in medias; returns null for an empty name,
            // a missing resource or a failed prepare.
            case 111: //new SND
            {
                String snd = util.utf8_decode(param[0]);
                if (snd.length() > 0)
                {
                    CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(snd);
                    if (pf != null)
                    {
                        MediaPlayer mp = new MediaPlayer();
                        try
                        {
                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            pf.setMediaDataSource(mp, Papaya.getApplicationContext().getAssets());
                            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                public void onPrepared(MediaPlayer arg0)
                                {
                                    LogUtils.w("prepareed finished");
                                }
                                
                            }
                            );
                            mp.prepare();
                            medias.add(mp);
                            return mp;
                        }
                        catch (Exception ex)
                        {
                            LogUtils.w("after stop failded in creating audio %s, ex:%s", snd, ex.toString());
                        }
                    }
                }
                return null;
            }
            case 112: //start MT
            {
                if (param[0] instanceof MediaPlayer)
                {
                    MediaPlayer mp = (MediaPlayer)param[0];
                    mp.start();
                    if (param.length > 1 && param[1] instanceof Number && ((Number)param[1]).intValue() == -1)
                        mp.setLooping(true);
                }
                else if (param[0] instanceof PPYSound)
                {
                    try
                    {
                        PPYSound sd = (PPYSound)param[0];
                        // Each optional argument falls back to the sound's own setting. Volumes
                        // and rate are percentages: 50 becomes 0.5.
                        int loop = count > 1 && param[1] instanceof Number ? 
                                LangUtils.intValue(param[1]) : sd.getLoop();
                        float left = count > 2 && param[2] instanceof Number ? 
                                LangUtils.intValue(param[2]) / 100.0f : sd.getLeftVolume();
                        float right = count > 3 && param[3] instanceof Number ? 
                                LangUtils.intValue(param[3]) / 100.0f : sd.getRightVolume();
                        int priority = count > 4 && param[4] instanceof Number ? 
                                LangUtils.intValue(param[4]) : sd.getPriority();
                        float rate = count > 5 && param[5] instanceof Number ?
                                LangUtils.intValue(param[5]) / 100.0f : sd.getRate();

                        PPYSoundPlayer sp = new PPYSoundPlayer(sound, sd.getSoundID(), left, right, priority, loop, rate);
                        // Only looping players (-1 or more than one loop) are kept in
                        // soundPlayers.
                        if (loop == -1 || loop > 1)
                            soundPlayers.add(sp);
                        return sp;
                    }
                    catch (Exception ex)
                    {
                        LogUtils.w("Can't play nonexistent sound");
                        return null;
                    }
                }
                else if (param[0] instanceof ViewTimer)
                {
                    ViewTimer vt = (ViewTimer)param[0];
                    try
                    {
                        timers.remove(vt);
                        // Restarts the timer: with one argument it is due after its own interval,
                        // otherwise after the given delay in milliseconds.
                        vt.next = (count == 1 ? vt.interval : ((Integer)param[1]).intValue()) + System.currentTimeMillis();
                        timers.add(vt);
                    }
                    catch (Exception e)
                    {
                        // ignored
                    }
                }
                return null;
            }
            case 113: //pause MT
            {
                if (param[0] instanceof MediaPlayer)
                {
                    final MediaPlayer mp = (MediaPlayer)param[0];

                    ViewUtils.runInHandlerThread(new Runnable ()
                    {
                        public void run()
                        {
                            mp.pause();
                        }
                    });
                }
                else if (param[0] instanceof PPYSoundPlayer)
                {
                    try
                    {
                        sound.pause(((PPYSoundPlayer)param[0]).getPlayID());    
                    }
                    catch (Exception ex)
                    {
                        LogUtils.w("Can't pause nonexistent sound");
                    }
                }
                else if (param[0] instanceof ViewTimer)
                {
                    ViewTimer vt = (ViewTimer)param[0];
                    try
                    {
                        // a paused timer is pushed 30 days ahead
                        timers.remove(vt);
                        // A paused timer is pushed 30 days ahead (2,592,000,000 ms) instead of
                        // being removed, so starting it again only needs a new due time.
                        vt.next = System.currentTimeMillis() + 24L * 3600 * 1000 * 30;
                        timers.add(vt);
                    }
                    catch (Exception e)
                    {
                        // ignored
                    }
                }
                return null;
            }
            case 114: //stop MT
            {
                if (param[0] instanceof MediaPlayer)
                {
                    MediaPlayer mp = (MediaPlayer)param[0];
                    // Stop leaves the player in medias; only unload (case 115) removes and
                    // releases it.
                    mp.stop();

                }
                else if (param[0] instanceof PPYSoundPlayer)
                {
                    try
                    {
                        int pid = ((PPYSoundPlayer)param[0]).getPlayID();
                        // Dropped from soundPlayers before stopping so that a failing stop still
                        // removes it from the list.
                        soundPlayers.remove(param[0]);
                        sound.stop(pid);
                    }
                    catch (Exception ex)
                    {
                        LogUtils.w("Can't stop an nonexistent sound.");
                    }
                }
                else if (param[0] instanceof ViewTimer)
                {
                    ViewTimer vt = (ViewTimer)param[0];
                    try
                    {
                        timers.remove(vt);
                    }
                    catch (Exception e)
                    {
                        // ignored
                    }
                }
                return null;
            }
            case 115: //unload MT
            {
                if (param[0] instanceof MediaPlayer)
                {
                    medias.remove(param[0]);
                    ((MediaPlayer)param[0]).release();
                }
                else if (param[0] instanceof PPYSound)
                {
                    try
                    {
                        PPYSound ppySound = (PPYSound)param[0];
                        sound.unload(((PPYSound)param[0]).getSoundID());
                    }
                    catch(Exception ex)
                    {
                        LogUtils.w("Can't unload nonexistent sound");
                    }
                }
                else if (param[0] instanceof PPYGameDatabase)
                {
                    PPYGameDatabaseManager.getInstance().dropDB((PPYGameDatabase)param[0]);
                }
                return null;
            }
            case 116: //isplaying
            {
                if (param[0] instanceof MediaPlayer)
                {
                    return ((MediaPlayer)param[0]).isPlaying() ? new Integer(1) : new Integer(0);
                }
                return null;
            }
            case 117: //getLen
            {
                if (param[0] instanceof MediaPlayer)
                {
                    return new Integer(((MediaPlayer)param[0]).getDuration());
                }
                return null;
            }
            case 118: //getCurrent
            {
                if (param[0] instanceof MediaPlayer)
                {
                    return new Integer(((MediaPlayer)param[0]).getCurrentPosition());
                }
                return null;
            }
            case 119: //realize
            {
                if (param[0] instanceof MediaPlayer)
                {
                    ((MediaPlayer)param[0]).prepare();
                }
                return null;
            }
            case 120: //setCurrent
            {
                if (param[0] instanceof MediaPlayer)
                {
                    ((MediaPlayer)param[0]).seekTo(((Number)param[1]).intValue());
                }
                return null;
            }
            case 122: //screenshot of the view or of a buffer
            {
                Bitmap bitmap = null;
                if(count > 0) {
                    int index = LangUtils.intValue(param[0]);
                    if(index < 0) {
                        // A negative index asks for the view's drawing cache, which can be null
                        // when caching is off. A buffer index returns an ARGB_4444 copy, so later
                        // drawing into the buffer does not change the result.
                        bitmap = this.getDrawingCache();
                    }
                    else if(index < buffers.size()) {
                        bitmap = this.buffers.get(index);
                        if(bitmap != null) {
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                        }
                    }
                }
                return bitmap;
            }
            case 123: //compress bitmap
            {
                Bitmap bitmap = (Bitmap)param[0];
                String format = util.utf8_decode(param[1]);
                // Quality defaults to 40. Any format other than "png" gives JPEG.
                int quality = count > 2 ? LangUtils.intValue(param[2]) : 40;
                if(bitmap != null) {
                    if("png".equals(format))
                        return ViewUtils.compressBitmap(bitmap, Bitmap.CompressFormat.PNG, quality);
                    else
                        return ViewUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG, quality);
                }
                return null;
            }
            case 124: //save bitmap to the gallery
            {
                Bitmap bitmap = (Bitmap)param[0];
                if(bitmap != null) {
                    MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "Snapshot", "Saved snapshot");
                }
                return null;
            }
            case 128: //dbget
            {
                if (param[0] instanceof PPYGameDatabase)
                {
                    PPYGameDatabase db = (PPYGameDatabase)param[0];
                    if (count == 2)
                        return db.kvGet(util.utf8_decode(param[1]));
                    else
                    {
                        Vector dbdata = new Vector();
                        for(int j = 1; j < count; j ++)
                            dbdata.add(db.kvGet(util.utf8_decode(param[j])));
                        return dbdata;
                    }
                }
                return null;
            }
            case 151: //file descriptor
            {
                String file = util.utf8_decode(param[0]);
                // A second argument of 0 asks for a cache descriptor. Otherwise the name resolves
                // under file_path and must stay inside it; when file_path is null that check is
                // skipped.
                boolean cache = count > 1 ? ((Number)param[1]).intValue() == 0 : false;
                if (cache)
                {
                    CacheFileDescriptor fd = new CacheFileDescriptor(file);
                    return fd;
                }
                else
                {
                    if (file_path != null && !isInsideFolder(file_path, file))
                        return null;
                    CacheFileDescriptor fd = new CacheFileDescriptor(file_path, file);
                    return fd;
                }
            }
            case 152: //file exists
            {
                if (param[0] instanceof CacheFileDescriptor)
                {
                    CacheFileDescriptor fd = (CacheFileDescriptor)param[0];
                    return fd.exist() ? new Integer(1) : new Integer(0);
                }
                return null;
            }
            case 153: //file info: 0 is directory, 1 size
            {
                if (param[1] instanceof CacheFileDescriptor)
                {
                    int op = ((Number)param[0]).intValue();
                    CacheFileDescriptor fd = (CacheFileDescriptor)param[1];
                    if (op == 0)
                    {
                        // Returns whatever int the descriptor reports for isDirectory.
                        return new Integer(fd.isDirectory());
                    }
                    else if (op == 1)
                    {
                        return new Integer(fd.size());
                    }
                }
                return null;
            }
            case 154: //file operations: 0 read, 1 write, 2 remove, 3 list, 4 move, 5 copy, 6 mkdir
            {
                if (param[1] instanceof CacheFileDescriptor)
                {
                    int op = ((Number)param[0]).intValue();
                    CacheFileDescriptor fd = (CacheFileDescriptor)param[1];
                    
                    if (op == 0)
                    {
                        return IOUtils.dataFromStream(fd.openInput());
                    }
                    else if (op == 1)
                    {
                        byte data[] = (byte[])param[2];
                        return fd.writeData(data) ? new Integer(1) : new Integer(0);
                    }
                    else if (op == 2)
                    {
                        return (fd.remove() ? new Integer(1) : new Integer(0));
                    }
                    else if (op == 3)
                    {
                        return fd.subFiles();
                    }
                    else if (op == 4)
                    {
                        CacheFileDescriptor to = (CacheFileDescriptor)param[2];
                        return CacheFileDescriptor.move(fd, to) ? new Integer(1) : new Integer(0);
                    }
                    else if (op == 5)
                    {
                        CacheFileDescriptor to = (CacheFileDescriptor)param[2];
                        return CacheFileDescriptor.copy(fd, to) ? new Integer(1) : new Integer(0);
                    }
                    else if (op == 6)
                    {
                        // The mkdir mode defaults to 0 when not given.
                        int mode = count > 2 ? ((Number)param[2]).intValue() : 0;
                        return fd.mkdir(mode) ? new Integer(1) : new Integer(0);
                    }
                }
                return null;
            }
            case 155:
            {
                // Check if the resource name existed in the cache.
                String name = util.utf8_decode(param[0]);
                
                if (CacheManager.getGameCache().existResource(name))
                    return new Integer(1);
                else
                    return new Integer(0);
            }
            case 156:
            {
                // Request the resource by name, and return the load status.
                String name = util.utf8_decode(param[0]);
                
                if(CacheManager.getGameCache().requestResource(name))
                    return new Integer(1);
                else
                    return new Integer(0);
            }
            case 157:
            {
                // Request several resources, given by name or in lists of names.
                for(int j = 0; j < count; j ++)
                {
                    if (param[j] instanceof byte[])
                    {
                        String fn = util.utf8_decode(param[j]);
                        CacheManager.getGameCache().requestResource(fn);
                    }
                    else if (param[j] instanceof Vector)
                    {
                        Vector resreq = (Vector)param[j];
                        for(Object obj:resreq)
                        {
                            if (obj instanceof byte[])
                            {
                                CacheManager.getGameCache().requestResource(util.utf8_decode(obj));
                            }
                        }
                    }
                }
                return null;
            }
            case 158:
            {
                String key = util.utf8_decode(param[0]);
                CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
                return pf;
            }
            case 159:
            {
                String key = util.utf8_decode(param[0]);
                CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
                return pf != null ? IOUtils.dataFromStream(pf.openInput()) : null;
            }
            case 160:
            {
                String key = util.utf8_decode(param[0]);
                Bitmap img = CacheManager.getGameCache().resourceImage(key);
                return img;
            }
            case 162: //(view type, layout) or (view type, x, y, width, height)
            {
                View v = v_create((Integer)param[0]);
                if (count == 2 && param[1] instanceof java.util.Vector)
                {
                    Vector y = (Vector)param[1];
                    // Layout vectors are (x, y, w, h) in logical units and are scaled to pixels.
                    // Example: x = 100 with scaleX = 1.5 gives 150.
                    int w = (int)(((Integer)y.get(2)).intValue() * scaleX);
                    int h = (int)(((Integer)y.get(3)).intValue() * scaleY);
                    int x = (int)(((Integer)y.get(0)).intValue() * scaleX);
                    int yy = (int)(((Integer)y.get(1)).intValue() * scaleY);
                    v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));
                }
                else if (count == 5 && param[1] instanceof Integer)
                {
                    int w = (int)(((Integer)param[3]).intValue() * scaleX);
                    int h = (int)(((Integer)param[4]).intValue() * scaleY);
                    int x = (int)(((Integer)param[1]).intValue() * scaleX);
                    int yy = (int)(((Integer)param[2]).intValue() * scaleY);
                    v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));
                }
                else
                    v.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
                return v;
            }
            case 163: //root view
            {
                return this;
            }
            case 164: //add child view
            {
                ((ViewGroup)param[0]).addView((View)param[1]);
                return param[0];
            }
            case 165: //(parent, view type, layout) or (parent, view type, x, y, width, height)
            {
                View v = v_create((Integer)param[1]);
                
                if (count == 3 && param[2] instanceof java.util.Vector)
                {
                    Vector y = (Vector)param[2];
                    int w = (int)(((Integer)y.get(2)).intValue() * scaleX);
                    int h = (int)(((Integer)y.get(3)).intValue() * scaleY);
                    int x = (int)(((Integer)y.get(0)).intValue() * scaleX);
                    int yy = (int)(((Integer)y.get(1)).intValue() * scaleY);
                    
                    v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));
                }
                else if (count == 6 && param[2] instanceof Integer)
                {
                    int w = (int)(((Integer)param[4]).intValue() * scaleX);
                    int h = (int)(((Integer)param[5]).intValue() * scaleY);
                    int x = (int)(((Integer)param[2]).intValue() * scaleX);
                    int yy = (int)(((Integer)param[3]).intValue() * scaleY);
                    v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));

                }
                else
                    v.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
                
                ViewGroup view = (ViewGroup)param[0];
                view.addView(v);

                return v;
            }
            case 166: //remove view from its parent
            {
                ((ViewGroup)((View)param[0]).getParent()).removeView((View)param[0]);
                return null;
            }
            case 167: //children
            {
                ViewGroup v = (ViewGroup)param[0];
                
                Vector c = new Vector();
                for(int i = 0; i < v.getChildCount(); i ++)
                {
                    c.add(v.getChildAt(i));
                }
                
                return c;
            }
            case 168: //parent view
            {
                return ((View)param[0]).getParent();
            }
            case 169: //position and size
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        Vector r = new Vector();
                        // The root view reports the logical size lw by lh; other views convert
                        // their pixel layout back to logical units by dividing by the scale.
                        if (v == this)
                        {
                            r.add(Integer.valueOf(0));
                            r.add(Integer.valueOf(0));
                            r.add(Integer.valueOf(lw));
                            r.add(Integer.valueOf(lh));
                        }
                        else
                        {
                            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                            r.add(Integer.valueOf((int)(lp.x / scaleX)));
                            r.add(Integer.valueOf((int)(lp.y / scaleY)));
                            r.add(Integer.valueOf((int)(lp.width / scaleX)));
                            r.add(Integer.valueOf((int)(lp.height / scaleY)));
                        }
                        return r;
                    }
                    else if (count == 2 && param[1] instanceof java.util.Vector)
                    {
                        Vector y = (Vector)param[1];
                        int w = (int)(((Integer)y.get(2)).intValue() * scaleX);
                        int h = (int)(((Integer)y.get(3)).intValue() * scaleY);
                        int x = (int)(((Integer)y.get(0)).intValue() * scaleX);
                        int yy = (int)(((Integer)y.get(1)).intValue() * scaleY);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));
                        return v;
                    }
                    else if(count == 3 && param[1] instanceof Integer)
                    {
                        // Moving keeps the current pixel width and height as they are.
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        int w = lp.width;
                        int h = lp.height;
                        int x = (int)(((Integer)param[1]).intValue() * scaleX);
                        int yy = (int)(((Integer)param[2]).intValue() * scaleY);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));
                        return v;
                    }
                    else if (count == 5 && param[1] instanceof Integer)
                    {
                        //(layout,x,y,w,h)
                        int w = (int)(((Integer)param[3]).intValue() * scaleX);
                        int h = (int)(((Integer)param[4]).intValue() * scaleY);
                        int x = (int)(((Integer)param[1]).intValue() * scaleX);
                        int yy = (int)(((Integer)param[2]).intValue() * scaleY);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, yy));
                        return v;
                    }
                }
                return null;
            }
            case 170: //size
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        Vector r = new Vector();
                        if (v == this)
                        {
                            r.add(Integer.valueOf(lw));
                            r.add(Integer.valueOf(lh));
                        }
                        else
                        {
                            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                            r.add(Integer.valueOf((int)(lp.width / scaleX)));
                            r.add(Integer.valueOf((int)(lp.height / scaleY)));
                        }
                        return r;
                    }
                    else if (count == 2 && param[1] instanceof Vector)
                    {
                        Vector y = (Vector)param[1];
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        int w = (int)(((Integer)y.get(0)).intValue() * scaleX);
                        int h = (int)(((Integer)y.get(1)).intValue() * scaleY);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, lp.x, lp.y));
                        return v;
                    }
                    else if (count == 3 && param[1] instanceof Integer)
                    {
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        int w = (int)(((Integer)param[1]).intValue() * scaleX);
                        int h = (int)(((Integer)param[2]).intValue() * scaleY);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, lp.x, lp.y));
                        return v;
                    }
                    return null;
                }
                if (param[0] instanceof Bitmap)
                {
                    Vector r = new Vector();
                    r.add(Integer.valueOf(((Bitmap)param[0]).getWidth()));
                    r.add(Integer.valueOf(((Bitmap)param[0]).getHeight()));
                    return r;
                }
                return null;
            }
            case 171: //center
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        Vector r = new Vector();
                        if (v == this)
                        {
                            r.add(Integer.valueOf(lw / 2));
                            r.add(Integer.valueOf(lh / 2));
                        }
                        else
                        {
                            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                            // Centre is the pixel origin plus half the size, then divided by the
                            // scale. Example: x 100, width 50, scaleX 2 gives 62.
                            r.add(Integer.valueOf((int)((lp.x + lp.width / 2) / scaleX)));
                            r.add(Integer.valueOf((int)((lp.y + lp.height / 2) / scaleY)));
                        }
                        return r;
                    }
                    else if (count == 2 && param[1] instanceof Vector)
                    {
                        Vector y = (Vector)param[1];
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        // Positions so that the given logical point becomes the centre, with the
                        // current pixel size kept.
                        int x = (int)(((Integer)y.get(0)).intValue() * scaleX - lp.width / 2);
                        int yy = (int)(((Integer)y.get(1)).intValue() * scaleY - lp.height / 2);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height, x, yy));
                        return v;
                    }
                    else if (count == 3 && param[1] instanceof Integer)
                    {
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        int x = (int)(((Integer)param[1]).intValue() * scaleX - lp.width / 2);
                        int yy = (int)(((Integer)param[2]).intValue() * scaleY - lp.height / 2);
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height, x, yy));
                        return v;
                    }
                }
                return null;
            }
            case 172: //text
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                        return util.utf8_encode(((TextView)v).getText().toString());
                    if (count == 2 && param[1] instanceof byte[])
                    {
                        ((TextView)v).setText(util.utf8_decode(param[1]));
                        return v;
                    }
                }
                return null;
            }
            case 173: //view properties: 0 background, 1 font, 2 text color, 3 alignment, 4 scale type, 5 max length, 6 input type, 7 single line, 8 color filter
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    int prop = (Integer)param[1];
                    if (prop == 0)
                    {
                        if (count == 2)
                        {
                            Vector r = new Vector();
                            if (bgcolors.containsKey(v))
                            {
                                int color = bgcolors.get(v).intValue();
                                // Colours are returned as (rgb, alpha): the low 24 bits and the
                                // top byte. Views whose background was never set through this call
                                // report (0, 0).
                                r.add(Integer.valueOf(0xffffff & color));
                                r.add(Integer.valueOf(color >> 24 & 0xff));
                            }
                            else
                            {
                                r.add(new Integer(0));
                                r.add(new Integer(0));
                            }
                            return r;
                        }
                        if (count >= 3)
                        {
                            int color;
                            if (count > 3)
                            {
                                Vector components = new Vector();
                                for(int i = 2; i < count; i ++)
                                    components.add(param[i]);
                                color = translate_color(components);
                            }
                            else
                                color = translate_color(param[2]);
                            // Stored because a view cannot report its background colour back; case
                            // 173 prop 0 reads it from here.
                            bgcolors.put(v, color);
                            v.setBackgroundColor(color);
                        }
                        return v;
                    }
                    if (prop == 1)
                    {
                        if (count == 2)
                        {
                            ViewFont vf = new ViewFont();
                            // Size is converted back to logical units using scaleX only.
                            vf.size = (int)(((TextView)v).getTextSize() / scaleX);
                            return vf;
                        }
                        if (count == 3)
                        {
                            ViewFont vf = (ViewFont)param[2];
                            ((TextView)v).setTextSize(0, vf.size * scaleX);
                            if (vf.name == null)
                                ((TextView)v).setTypeface(Typeface.defaultFromStyle(vf.style));
                            else
                                ((TextView)v).setTypeface(Typeface.create(vf.name, vf.style));
                        }
                        return v;
                    }
                    if (prop == 2)
                    {
                        if (count == 2)
                        {
                            int color = ((TextView)v).getTextColors().getDefaultColor();
                            Vector r = new Vector();
                            r.add(Integer.valueOf(0xffffff & color));
                            r.add(Integer.valueOf(color >> 24 & 0xff));
                            return r;
                        }
                        if (count >= 3)
                        {
                            int color;
                            if (count > 3)
                            {
                                Vector components = new Vector();
                                for(int i = 2; i < count; i ++)
                                    components.add(param[i]);
                                color = translate_color(components);
                            }
                            else
                                color = translate_color(param[2]);
                            ((TextView)v).setTextColor(color);
                        }
                        return v;
                    }
                    if (prop == 3)
                    {
                        if (count == 2)
                        {
                            int gravity = ((TextView)v).getGravity();
                            int align;
                            // Gravity 3, 1 and 5 are LEFT, CENTER_HORIZONTAL and RIGHT; they map
                            // to alignments 0, 1 and 2, and any other gravity reads as 0.
                            if (gravity == 3)
                                align = 0;
                            else if (gravity == 1)
                                align = 1;
                            else if (gravity == 5)
                                align = 2;
                            else
                                align = 0;
                            return new Integer(align);
                        }
                        if (count == 3)
                        {
                            int align = (Integer)param[2];
                            if (align == 0)
                                ((TextView)v).setGravity(3);
                            else if (align == 1)
                                ((TextView)v).setGravity(1);
                            else if (align == 2)
                                ((TextView)v).setGravity(5);
                        }
                        return v;
                    }
                    if (prop == 4)
                    {
                        if (count == 3)
                        {
                            int type = (Integer)param[2];
                            if (type == 0)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.CENTER);
                            else if (type == 1)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_CROP);
                            else if (type == 2)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            else if (type == 3)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_CENTER);
                            else if (type == 4)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_END);
                            else if (type == 5)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_START);
                            else if (type == 6)
                                ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        return v;
                    }
                    if (prop == 5)
                    {
                        if (count == 3)
                        {
                            EditText text = (EditText)v;
                            InputFilter filters[] = new InputFilter[1];
                            filters[0] = new InputFilter.LengthFilter((Integer)param[2]);
                            text.setFilters(filters);
                        }
                        return v;
                    }
                    if (prop == 6)
                    {
                        if (count == 2)
                            return ((EditText)v).getInputType();
                        if (count == 3)
                            ((EditText)v).setInputType((Integer)param[2]);
                        return v;
                    }
                    if (prop == 7)
                    {
                        if (count == 3)
                            ((EditText)v).setSingleLine(((Integer)param[2]).intValue() == 0);
                        return v;
                    }
                    if (prop == 8 && count == 3)
                    {
                        if (param[2] == null)
                        {
                            ((ImageView)v).setColorFilter(null);
                            return v;
                        }
                        if (param[2] instanceof Vector)
                        {
                            Vector vect = (Vector)param[2];
                            float matrix[] = new float[vect.size()];
                            for(int i = 0; i < vect.size(); i ++)
                                matrix[i] = ((Integer)vect.get(i)).intValue() * 0.01f;
                            ((ImageView)v).setColorFilter(new ColorMatrixColorFilter(matrix));
                        }
                        return v;
                    }
                    return v;
                }
                return null;
            }
            case 174:
            case 309: //view callbacks, type is a bit mask
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    int type = (Integer)param[1];
                    HashMap<Integer, ViewCallback> cc;
                    if (callbacks.containsKey(v))
                        cc = callbacks.get(v);
                    else
                    {
                        cc = new HashMap<Integer, ViewCallback>();
                        callbacks.put(v, cc);
                    }
                    // Walks the powers of two up to type and binds or clears the callback for
                    // every set bit. Example: type 5 touches bits 1 and 4. A null function removes
                    // those bits.
                    for(int j = 1; j <= type; j += j)
                        if ((type & j) > 0) 
                        {
                            if (param[2] == null)
                                cc.remove(Integer.valueOf(j));
                            else
                            {
                                ViewCallback vc = new ViewCallback();
                                vc.func = (ObjNative)param[2];
                                vc.param = count >= 4 ? param[3] : null;
                                cc.put(j, vc);
                            }
                        }
                    return v;
                }
                return null;
            }
            case 175: //(interval, notify, param, start, count)=>timer
            {
                // Arguments: interval, callback, then optional param, start delay (default 0) and
                // repeat count.
                ViewTimer vt = new ViewTimer();
                vt.interval = (Integer)param[0];
                vt.callback = (ObjNative)param[1];
                if (count >= 3) vt.param = param[2];
                int start = count >= 4 ? ((Integer)param[3]).intValue() : 0;
                vt.next = System.currentTimeMillis() + start;
                if (count >= 5) vt.repeat = (Integer)param[4];
                // A repeat count of 0 is treated as unlimited (-1).
                if (vt.repeat == 0) vt.repeat = -1;
                timers.add(vt);
                return vt;
            }
            case 176: //timer repeats
            {
                ViewTimer vt = (ViewTimer)param[0];
                // Reports 1 only for a positive repeat count; unlimited timers (-1) report 0.
                return vt.repeat > 0 ? new Integer(1) : new Integer(0);
            }
            case 177: //(notify, start, param) one-shot timer
            {
                ViewTimer vt = new ViewTimer();
                vt.interval = 0;
                vt.callback = (ObjNative)param[0];
                int start = count >= 2 ?((Integer)param[1]).intValue()  : 0;
                if (count >= 3) vt.param = param[2];
                vt.next = System.currentTimeMillis() + start;
                vt.repeat = 1;
                timers.add(vt);
                return null;
            }
            case 179: //invalidate
            {
                if (param[0] instanceof View)
                    ((View)param[0]).invalidate();
                return null;
            }
            case 180: //expire resource
            {
                String uri = util.utf8_decode(param[0]);
                return (CacheManager.getGameCache().expireResource(uri)) ? new Integer(1) : new Integer(0);
            }
            case 193: //(view, display)=>display
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        return v.getVisibility() == View.VISIBLE ? new Integer(1) : new Integer(0);
                    }
                    else if (count == 2)
                    {
                        v.setVisibility(((Integer)param[1]).intValue() == 1 ? View.VISIBLE : View.GONE);
                        return v;
                    }
                }
                return null;
            }
            case 194: //(size, style) or (size, name, style)=>font
            {
                ViewFont vf = new ViewFont();
                if (count >= 1)
                    vf.size = (Integer)param[0];
                if (count >= 2)
                {
                    if (param[1] instanceof Integer)
                        vf.style = (Integer)param[1];
                    else if (param[1] instanceof byte[])
                    {
                        vf.name = util.utf8_decode(param[1]);
                        if (count >= 3)
                            vf.style = (Integer)param[2];
                    }
                }
                return vf;
            }
            case 195: //fit the view to its measured size
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        v.measure(0, 0);
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        if (v instanceof ImageView)
                        {
                            int w = (int)(v.getMeasuredWidth() * scaleX);
                            int h = (int)(v.getMeasuredHeight() * scaleY);
                            v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, lp.x, lp.y));
                            return v;
                        }
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
                        return v;
                    }
                    if (count == 2)
                    {
                        int w = (int)(((Integer)param[1]).intValue() * scaleX);
                        v.measure(w == -1 ? 0 : View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
                        return v;
                    }
                    if (count == 3)
                    {
                        int w = (int)(((Integer)param[1]).intValue() * scaleX);
                        int widthSpec = w == -1 ? 0 : View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
                        int h = (int)(((Integer)param[2]).intValue() * scaleY);
                        int heightSpec = h == -1 ? 0 : View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
                        v.measure(widthSpec, heightSpec);
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
                        v.setLayoutParams(new AbsoluteLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight(), lp.x, lp.y));
                        return v;
                    }
                    return v;
                }
                return null;
            }
            case 196: //bring to front
            {
                if (param[0] instanceof View)
                    ((View)param[0]).bringToFront();
                return null;
            }
            case 197: //send to back
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    ViewGroup vg = (ViewGroup)v.getParent();
                    vg.removeView(v);
                    vg.addView(v, 0);
                }
                return null;
            }
            case 198: //view image: get, clear, set bitmap/drawable, load resource, or frames
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        Drawable d = ((ImageView)v).getDrawable();
                        if (d != null)
                            return ((BitmapDrawable)d).getBitmap();
                        return null;
                    }
                    if (count == 2 && param[1] == null)
                    {
                        // Pending image and frame requests for the view are dropped so that a
                        // queued load cannot overwrite the image set here.
                        synchronized (image_requests)
                        {
                            image_requests.remove(v);
                        }
                        synchronized (frame_requests)
                        {
                            frame_requests.remove(v);
                        }
                        synchronized (delay_updates)
                        {
                            delay_updates.remove(v);
                        }
                        if (v instanceof ImageView)
                            ((ImageView)v).setImageDrawable(null);
                        else
                            v.setBackgroundDrawable(null);
                        return v;
                    }
                    if (count == 2 && param[1] instanceof Bitmap)
                    {
                        synchronized (image_requests)
                        {
                            image_requests.remove(v);
                        }
                        synchronized (frame_requests)
                        {
                            frame_requests.remove(v);
                        }
                        synchronized (delay_updates)
                        {
                            delay_updates.remove(v);
                        }
                        if (v instanceof ImageView)
                            ((ImageView)v).setImageBitmap((Bitmap)param[1]);
                        else
                            v.setBackgroundDrawable(new BitmapDrawable((Bitmap)param[1]));
                        return v;
                    }
                    if (count == 2 && param[1] instanceof Drawable)
                    {
                        synchronized (image_requests)
                        {
                            image_requests.remove(v);
                        }
                        synchronized (frame_requests)
                        {
                            frame_requests.remove(v);
                        }
                        synchronized (delay_updates)
                        {
                            delay_updates.remove(v);
                        }
                        if (v instanceof ImageView)
                            ((ImageView)v).setImageDrawable((Drawable)param[1]);
                        else
                            v.setBackgroundDrawable((Drawable)param[1]);
                        return v;
                    }
                    if (count >= 2 && count <= 4 && param[1] instanceof byte[])
                    {
                        synchronized (image_requests)
                        {
                            image_requests.remove(v);
                        }
                        synchronized (frame_requests)
                        {
                            frame_requests.remove(v);
                        }
                        String resname = util.utf8_decode(param[1]);
                        Bitmap bitmap = null;
                        // Decoded bitmaps are cached per matrix and then per resource name through
                        // weak references, so a hit needs the same current_matrix and a bitmap
                        // that has not been collected.
                        HashMap<String, WeakReference<Bitmap>> bitmaps = bitmap_reverse.get(current_matrix);
                        if (bitmaps != null && bitmaps.containsKey(resname))
                            bitmap = bitmaps.get(resname).get();
                        if (bitmap != null)
                        {
                            synchronized (delay_updates)
                            {
                                delay_updates.remove(v);
                            }
                            if (v instanceof ImageView)
                                ((ImageView)v).setImageBitmap(bitmap);
                            else
                                v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                            return v;
                        }
                        // not cached yet: queue a request, 0..2 choose the format, 4 means lazy
                        int format = 1;
                        int lazy = 0;
                        for(int i = 2; i < count; i ++)
                        {
                            int option = (Integer)param[i];
                            if (option >= 0 && option <= 2)
                                format = option;
                            else if (option == 4)
                                lazy = 1;
                        }
                        synchronized (image_requests)
                        {
                            Vector request = new Vector();
                            request.add(resname);
                            request.add(Integer.valueOf(format));
                            request.add(Integer.valueOf(0));
                            request.add(Integer.valueOf(lazy));
                            request.add(current_matrix);
                            image_requests.put(v, request);
                        }
                        return v;
                    }
                    if (count >= 5)
                    {
                        synchronized (image_requests)
                        {
                            image_requests.remove(v);
                        }
                        synchronized (frame_requests)
                        {
                            frame_requests.remove(v);
                        }
                        // Frame list layout: a leading 0, then entries where a null, a name or a
                        // bitmap is paired with the next argument, then a final value (default 1)
                        // and the current matrix.
                        Vector frames = new Vector();
                        frames.add(Integer.valueOf(0));
                        int i;
                        for(i = 1; i < count - 1; i ++)
                        {
                            if (param[i] == null)
                            {
                                frames.add(null);
                                frames.add(param[i + 1]);
                                i ++;
                            }
                            else if (param[i] instanceof byte[])
                            {
                                frames.add(util.utf8_decode(param[i]));
                                frames.add(param[i + 1]);
                                i ++;
                            }
                            else if (param[i] instanceof Bitmap)
                            {
                                frames.add(param[i]);
                                frames.add(param[i + 1]);
                                i ++;
                            }
                            else
                                frames.add(param[i]);
                        }
                        if (i >= count)
                            frames.add(Integer.valueOf(1));
                        else
                            frames.add(param[i]);
                        frames.add(current_matrix);
                        synchronized (frame_requests)
                        {
                            frame_requests.put(v, frames);
                        }
                        return v;
                    }
                    return v;
                }
                return null;
            }
            case 199: //start animations, -1 repeats forever
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                    {
                        v.clearAnimation();
                        return v;
                    }
                    final View av = v;
                    final AnimationSet as = new AnimationSet(true);
                    for(int i = 1; i < count; i ++)
                    {
                        if (param[i] instanceof Animation)
                            as.addAnimation((Animation)param[i]);
                        else if (param[i] instanceof Interpolator)
                            as.setInterpolator((Interpolator)param[i]);
                        else if (param[i] instanceof Integer)
                        {
                            int cnt = (Integer)param[i];
                            // -1 restarts the whole set each time it ends, repeating until the
                            // animation is cleared; other counts are passed to setRepeatCount.
                            if (cnt == -1)
                            {
                                as.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        av.startAnimation(as);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}

                                    @Override
                                    public void onAnimationStart(Animation animation) {}
                                });
                            }
                            else
                                as.setRepeatCount(cnt);
                        }
                    }
                    v.startAnimation(as);
                    return v;
                }
                return null;
            }
            case 200: //rotate animation
            {
                float from_deg = ((Integer)param[0]).intValue();
                float to_deg = ((Integer)param[1]).intValue();
                // Pivot coordinates are logical and get scaled; angles are in degrees, start
                // offset and duration in milliseconds.
                float px = scaleX * ((Integer)param[2]).intValue();
                float py = ((Integer)param[3]).intValue() * scaleY;
                Animation an = new RotateAnimation(from_deg, to_deg, px, py);
                an.setStartOffset(((Integer)param[4]).intValue());
                an.setDuration(((Integer)param[5]).intValue());
                return an;
            }
            case 201: //scale animation
            {
                // Scale factors are percentages: 150 becomes 1.5.
                float fromX = (float)(((Integer)param[0]).intValue() * 0.01);
                float toX = (float)(((Integer)param[1]).intValue() * 0.01);
                float fromY = (float)(((Integer)param[2]).intValue() * 0.01);
                float toY = (float)(((Integer)param[3]).intValue() * 0.01);
                float px = ((Integer)param[4]).intValue() * scaleX;
                float py = ((Integer)param[5]).intValue() * scaleY;
                Animation an = new ScaleAnimation(fromX, toX, fromY, toY, px, py);
                an.setStartOffset(((Integer)param[6]).intValue());
                an.setDuration(((Integer)param[7]).intValue());
                return an;
            }
            case 202: //alpha animation
            {
                float fromAlpha = (float)(((Integer)param[0]).intValue() * 0.01);
                float toAlpha = (float)(((Integer)param[1]).intValue() * 0.01);
                Animation an = new AlphaAnimation(fromAlpha, toAlpha);
                an.setStartOffset(((Integer)param[2]).intValue());
                an.setDuration(((Integer)param[3]).intValue());
                return an;
            }
            case 203: //translate animation
            {
                float fromX = scaleX * ((Integer)param[0]).intValue();
                float toX = scaleY * ((Integer)param[1]).intValue();
                float fromY = scaleX * ((Integer)param[2]).intValue();
                float toY = ((Integer)param[3]).intValue() * scaleY;
                Animation an = new TranslateAnimation(fromX, toX, fromY, toY);
                an.setStartOffset(((Integer)param[4]).intValue());
                an.setDuration(((Integer)param[5]).intValue());
                return an;
            }
            case 204:
            {
                return new LinearInterpolator();
            }
            case 205:
            {
                // The factor is a percentage and defaults to 1.0 with no argument. Example: 200
                // gives 2.0.
                float factor = count == 0 ? 1.0f : ((Integer)param[0]).intValue() * 0.01f;
                return new AccelerateInterpolator(factor);
            }
            case 206:
            {
                float cycles = count == 0 ? 1.0f : ((Integer)param[0]).intValue() * 0.01f;
                return new CycleInterpolator(cycles);
            }
            case 207:
            {
                float factor = count == 0 ? 1.0f : ((Integer)param[0]).intValue() * 0.01f;
                return new DecelerateInterpolator(factor);
            }
            case 208:
            {
                return new AccelerateDecelerateInterpolator();
            }
            case 209: //chat view settings
            {
                if (CanvasActivity.instance != null)
                {
                    if (count > 0)
                    {
                        // The chat font size is scaled by scaleX; every argument from index 3 on
                        // is appended to the colour list, which is never cleared here.
                        CanvasActivity.instance.content.fontsize = (int)(((Number)param[0]).intValue() * scaleX);
                        if (count > 1)
                            CanvasActivity.instance.content.alpha = ((Number)param[1]).intValue();
                        if (count > 2)
                            CanvasActivity.instance.content.syscolor = ((Number)param[2]).intValue();
                        for(int i = 3; i < param.length; i ++)
                            CanvasActivity.instance.content.colors.add(Integer.valueOf(((Number)param[i]).intValue()));
                    }
                    return CanvasActivity.instance.chat;
                }
                return null;
            }
            case 210: //myid
            {
                return new Integer(myid);
            }
            case 211: //register sensor
            {
                int sid = (Integer)param[0];
                if (count == 1)
                    register_sensor(sid, null);
                else if (count == 2 && param[1] instanceof ObjNative)
                    register_sensor(sid, (ObjNative)param[1]);
                return null;
            }
            case 212: //names
            {
                Vector v = new Vector();
                for(int j = 0; j < names.length; j ++)
                    v.add(util.utf8_encode(names[j]));
                return v;
            }
            case 213: //focus
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                        return new Integer(v.isFocused() ? 1 : 0);
                    if (count == 2)
                    {
                        if (((Integer)param[1]).intValue() == 1)
                            v.requestFocus();
                        else
                            v.clearFocus();
                        return v;
                    }
                }
                return null;
            }
            case 214: //focusable
            {
                if (param[0] instanceof View)
                {
                    View v = (View)param[0];
                    if (count == 1)
                        return new Integer(v.isFocusable() ? 1 : 0);
                    if (count == 2)
                    {
                        if (((Integer)param[1]).intValue() == 1)
                        {
                            v.setFocusable(true);
                            v.setFocusableInTouchMode(true);
                        }
                        else
                        {
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                        }
                        return v;
                    }
                }
                return null;
            }
            case 215: //alert with a callback per button
            {
                final Vector alerts = new Vector();
                for (int i = 0; i < param.length; i ++)
                    alerts.add(param[i]);
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(RR.stringID("note"))
                        .setIcon(LangUtils.intValue(alerts.get(2))).setMessage(util.utf8_decode(alerts.get(1)))
                        .create();
                int button = 0;
                // Buttons come as (label, callback) pairs starting at index 3, with at most three
                // of them. Callbacks receive the alert id, the button number and the raw label.
                for (int i = 3; i < alerts.size() && button < 3; i += 2, button ++)
                {
                    final int ti = i;
                    final int tj = button;
                    if (tj == 0)
                    {
                        dialog.setButton(util.utf8_decode(alerts.get(ti)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ObjNative cb = (ObjNative)alerts.get(ti + 1);
                                callfunc(cb, new Object[]{alerts.get(0), tj, alerts.get(ti)});
                            }
                        });
                    }
                    else if (tj == 1)
                    {
                        dialog.setButton2(util.utf8_decode(alerts.get(ti)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ObjNative cb = (ObjNative)alerts.get(ti + 1);
                                callfunc(cb, new Object[]{alerts.get(0), tj, alerts.get(ti)});
                            }
                        });
                    }
                    else if (tj == 2)
                    {
                        dialog.setButton3(util.utf8_decode(alerts.get(ti)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ObjNative cb = (ObjNative)alerts.get(ti + 1);
                                callfunc(cb, new Object[]{alerts.get(0), tj, alerts.get(ti)});
                            }
                        });
                    }
                }
                dialog.show();
                return null;
            }
            case 216: //web view open url
            {
                if (param[0] instanceof PWebView)
                {
                    ((PWebView)param[0]).openUrl(util.utf8_decode(param[1]));
                    return param[0];
                }
                return null;
            }
            case 217: //room
            {
                return this.room;
            }
            case 218: //ids
            {
                Vector v = new Vector();
                for(int j = 0; j < ids.length; j ++)
                    v.add(util.utf8_encode(ids[j]));
                return v;
            }
            case 219: //web view call js
            {
                if (param[0] instanceof PWebView)
                {
                    ((PWebView)param[0]).callJS(util.utf8_decode(param[1]));
                    return param[0];
                }
                return null;
            }
            case 220: //logical screen size
            {
                WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                int w = wm.getDefaultDisplay().getWidth();
                int h = wm.getDefaultDisplay().getHeight();
                // With no arguments the logical size equals the display size; otherwise the script
                // sets it. onSizeChanged is then called so the scale factors are recomputed.
                if (count == 0)
                {
                    lw = w;
                    lh = h;
                }
                else
                {
                    lw = (Integer)param[0];
                    lh = (Integer)param[1];
                }
                onSizeChanged(w, h, getWidth(), getHeight());
                return null;
            }
            case 221: //tiled bitmap drawable
            {
                Bitmap bitmap = (Bitmap)param[0];
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                
                // Indices follow the Shader.TileMode order CLAMP, REPEAT, MIRROR; the default 2 is
                // MIRROR.
                bd.setTileModeX(Shader.TileMode.values()[count > 1 ? ((Integer)param[1]).intValue() : 2]);
                bd.setTileModeY(Shader.TileMode.values()[count > 2 ? ((Integer)param[2]).intValue() : 2]);

                return bd;
            }
            case 222: //gradient drawable
            {
                // The first argument indexes GradientDrawable.Orientation; each following argument
                // is one colour.
                GradientDrawable.Orientation o = GradientDrawable.Orientation.values()[((Integer)param[0]).intValue()];
                int colors[] = new int[count - 1];
                for(int i = 0; i < count - 1; i ++)
                    colors[i] = this.translate_color(param[i + 1]);
                GradientDrawable grad = new GradientDrawable(o, colors);
                return grad;
            }
            case 223: //color drawable
            {
                int c;
                if (count > 1)
                {
                    Vector components = new Vector();
                    // Several arguments are combined into one colour by translate_color; a single
                    // argument is translated on its own.
                    for(int i = 0; i < count; i ++)
                        components.add(param[i]);
                    c = this.translate_color(components);
                }
                else
                    c = this.translate_color(param[0]);
                ColorDrawable cd = new ColorDrawable(c);
                return cd;
            }
            case 224: //sqrt
            {
                int value = ((Integer)param[0]).intValue();
                int result = (int)Math.sqrt(value);
                return result;
            }
            case 226: //setMatrix
            {
                Matrix matrix = (Matrix)param[0];
                current_matrix = matrix;
                return matrix;
            }
            case 227: //new matrix
            {
                if (count == 1 && param[0] instanceof Vector)
                {
                    Matrix matrix = new Matrix();
                    Vector vect = (Vector)param[0];
                    float values[] = new float[9];
                    for(int i = 0; i < values.length; i ++)
                    {
                        // Nine percentage entries in row order: 100 becomes 1.0.
                        values[i] = ((Integer)vect.get(i)).intValue() * 0.01f;
                    }
                    matrix.setValues(values);
                    return matrix;
                }
                else if (count == 9)
                {
                    Matrix matrix = new Matrix();
                    float values[] = new float[9];
                    for(int i = 0; i < 9; i ++)
                    {
                        values[i] = ((Integer)param[i]).intValue() * 0.01f;
                    }
                    matrix.setValues(values);
                    return matrix;
                }
                return null;
            }
            case 228: //matrix invert
            {
                if (count == 1 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    // Inverts in place and returns the same matrix; a non-invertible matrix gives
                    // null.
                    if (matrix.invert(matrix))
                        return matrix;
                }
                return null;
            }
            case 229: //matrix concat
            {
                if (count >= 2 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    Matrix t = (Matrix)param[1];
                    // postConcat changes the first matrix, which is also the value returned.
                    matrix.postConcat(t);
                    return matrix;
                }
                return null;
            }
            case 230: //matrix rotate
            {
                if (count >= 4 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    // Angles are hundredths of a degree (9000 is 90 degrees); the optional pivot
                    // is in plain units.
                    matrix.postRotate(0.01f * ((Integer)param[1]).intValue(), ((Integer)param[2]).intValue(), ((Integer)param[3]).intValue());
                    return matrix;
                }
                else if (count >= 2 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    matrix.postRotate(((Integer)param[1]).intValue() * 0.01f);
                    return matrix;
                }
                return null;
            }
            case 231: //matrix scale
            {
                if (count >= 5 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    matrix.postScale(0.01f * ((Integer)param[1]).intValue(), 0.01f * ((Integer)param[2]).intValue(), 
                                        ((Integer)param[3]).intValue(), ((Integer)param[4]).intValue());
                    return matrix;
                }
                else if (count >= 3 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    matrix.postScale(0.01f * ((Integer)param[1]).intValue(), ((Integer)param[2]).intValue() * 0.01f);
                    return matrix;
                }
                return null;
            }
            case 232: //matrix skew
            {
                if (count >= 5 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    matrix.postSkew(0.01f * ((Integer)param[1]).intValue(), 0.01f * ((Integer)param[2]).intValue(), 
                                        ((Integer)param[3]).intValue(), ((Integer)param[4]).intValue());
                    return matrix;
                }
                else if (count >= 3 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    matrix.postSkew(0.01f * ((Integer)param[1]).intValue(), ((Integer)param[2]).intValue() * 0.01f);
                    return matrix;
                }
                return null;
            }
            case 233: //matrix translate
            {
                if (count >= 3 && param[0] instanceof Matrix)
                {
                    Matrix matrix = (Matrix)param[0];
                    matrix.postTranslate(((Integer)param[1]).intValue(), ((Integer)param[2]).intValue());
                    return matrix;
                }
                return null;
            }
            case 271: //system constants
            {
                Object ret = null;
                int which = (Integer)param[0];
                if (which == 0)
                    ret = Build.VERSION.INCREMENTAL;
                else if (which == 1)
                    ret = Build.VERSION.RELEASE;
                else if (which == 2)
                    ret = Build.VERSION.SDK;
                else if (which == 3)
                    ret = Build.BOARD;
                else if (which == 4)
                    ret = Build.BRAND;
                else if (which == 5)
                    ret = Build.DEVICE;
                else if (which == 6)
                    ret = Build.DISPLAY;
                else if (which == 7)
                    ret = Build.FINGERPRINT;
                else if (which == 8)
                    ret = Build.HOST;
                else if (which == 9)
                    ret = Build.ID;
                else if (which == 10)
                    ret = Build.MODEL;
                else if (which == 11)
                    ret = Build.PRODUCT;
                else if (which == 12)
                    ret = Build.TAGS;
                else if (which == 13)
                    ret = "" + Build.TIME;
                else if (which == 14)
                    ret = Build.TYPE;
                else if (which == 15)
                    ret = Build.USER;
                else if (which == 16)
                    ret = GLVENDOR;
                else if (which == 17)
                    ret = GLRENDERER;
                else if (which == 18)
                    ret = GLVERSION;
                else if (which == 19)
                    ret = GLEXTENSIONS;
                else if (which == 20)
                    ret = OESsupport ? 1 : 0;
                else if (which == 22)
                    ret = timers.size();
                else if (which == 23)
                    ret = this.getActionLength();
                else if (which == 24)
                    ret = this.getNodeLength();
                else if (which == 26)
                    ret = PapayaConfig.SOURCE;
                else if (which == 30)
                    ret = "zh_CN";
                
                // Every string result is returned as UTF-8 bytes, like all other script strings.
                if (ret instanceof String)
                    ret = util.utf8_encode((String)ret);
                
                return ret;
            }
            case 272: //color filter
            {
                if (count >= 1 && param[0] instanceof Vector)
                {
                    Vector vect = (Vector)param[0];
                    float matrix[] = new float[vect.size()];
                    for(int i = 0; i < vect.size(); i ++)
                    {
                        matrix[i] = ((Integer)vect.get(i)).intValue() * 0.01f;
                    }
                    return new ColorMatrixColorFilter(matrix);
                }
                else if (count >= 20)
                {
                    // Twenty percentage arguments form a 4 by 5 colour matrix.
                    float matrix[] = new float[20];
                    for(int i = 0; i < 20; i ++)
                    {
                        matrix[i] = ((Integer)param[i]).intValue() * 0.01f;
                    }
                    return new ColorMatrixColorFilter(matrix);
                }
                return null;
            }
            case 346: //vibrate
            {
                if (count >= 1 && param[0] instanceof Integer) {
                    final Vibrator vibrator = (Vibrator) getContext()
                           .getSystemService(Context.VIBRATOR_SERVICE);

                    if(vibrator != null) {
                        final int ll = (Integer)param[0];
                        // The vibrator is called on a new thread so that the script thread never
                        // waits on it.
                        new Thread() {
                            @Override
                            public void run() {
                                vibrator.vibrate(ll);
                            }
                        }.start();
                    }
                }
                return null;
            }
            case 349: //url.escape
            {
                if(count >= 1) {
                    return LangUtils.utf8_encode(GameHttpRequestManager.uri_encode(param[0]));
                }
                return null;
            }
            case 350: //url.unescape
            {
                if(count >= 1) {
                    return LangUtils.utf8_encode(GameHttpRequestManager.uri_decode(param[0]));
                }
                return null;
            }
            case 351: //(url, callback, post data, ...)--->httprequest
            {
                if(count >= 1) {
                    // A non-null third argument makes the request a POST. The fourth and fifth
                    // arguments default to 0 and null.
                    if(count > 2 && param[2] != null) {
                        return this.requestManager.addPost(LangUtils.utf8_decode(param[0]), false, ((ObjNative)param[1]),
                                param[2], count > 3 ? ((Integer)param[3]).intValue() : 0, count > 4 ? param[4] : null);
                    }
                    else {
                        return this.requestManager.add(LangUtils.utf8_decode(param[0]), false, 
                                count > 1 ? ((ObjNative)param[1]) : null,
                                    count > 3 ? ((Integer)param[3]).intValue() : 0,
                                    count > 4 ? param[4] : null);
                    }
                }
                return null;
            }
            case 352: //(url, callback)--->httprequest
            {
                if(count >= 1) {
                    return this.requestManager.add(LangUtils.utf8_decode(param[0]), true, count > 1 ? ((ObjNative)param[1]) : null);
                }
                return null;
            }
            case 353: //cancel httprequests
            {
                for(int i = 0; i < count; i++) {
                    this.requestManager.cancel((Integer)param[i]);
                }
                return null;
            }
            case 354: //(jsonObject)--->byte[]
            {
                if(count >= 1) {
                    return LangUtils.utf8_encode(GameHttpRequestManager.jsonDumps(param[0]));
                }
                return null;
            }
            case 355: //(byte[])--->jsonObject
            {
                if(count >= 1) {
                    return GameHttpRequestManager.jsonString2java(LangUtils.utf8_decode(param[0]));
                }
                return null;
            }
            case 365:
            {
                return 3;
            }
            case 367: //play with a robot
            {
                // The robot uid defaults to 20 and is sent only while the engine is in this room
                // with attribute bit 4 set.
                int robotuid = 20;
                if (param[0] instanceof Number) robotuid = LangUtils.intValue(param[0]);
                if (c.engine != null && c.engine.room == room && (gameattribute & 4) > 0) {
                    c.send(88, Integer.valueOf(room), Integer.valueOf(robotuid));
                    c.engine.call("quitGameCallback", null);
                }
                return null;
            }
            case 368: //open database
            {
                if (count == 0)
                    return PPYGameDatabaseManager.getInstance().openDatabase(gameid, 0);
                else if (count == 1 && param[0] instanceof Integer)
                    return PPYGameDatabaseManager.getInstance().openDatabase(gameid, ((Integer)param[0]).intValue());
                else if (count == 2)
                {
                    String name = util.utf8_decode(param[1]);
                    int server = ((Integer)param[0]).intValue();
                    PPYGameDatabase db = PPYGameDatabaseManager.getInstance().openDatabase(name, gameid, server);
                    return db;
                }
                return null;
            }
            case 369: //dbput
            {
                if (param[0] instanceof PPYGameDatabase)
                {
                    PPYGameDatabase db = (PPYGameDatabase)param[0];
                    if (count == 3)
                    {
                        String name = util.utf8_decode(param[1]);
                        db.kvSaveObject(name, param[2]);
                    }
                    else if (count % 2 == 1)
                        for(int j = 1; j < count; j += 2)
                        {
                            String name = util.utf8_decode(param[j]);
                            db.kvSaveObject(name, param[j + 1]);
                        }
                    else
                        LogUtils.e("Error length can not be divided by 2 in c_dbsave");
                }
                return null;
            }
            case 370: //(title, action, icon, sub title, sub action, ...)=>menu
            {
                try
                {
                    if (count == 1)
                        return new PPYMenu(util.utf8_decode(param[0]));
                    if (count >= 2)
                    {
                        PPYMenu menu = new PPYMenu(util.utf8_decode(param[0]));
                        if (param[1] instanceof ObjNative)
                            menu.setAction((ObjNative)param[1]);
                        if (count >= 3)
                        {
                            if (param[2] instanceof Bitmap)
                                menu.setIcon((Bitmap)param[2]);
                            // Sub menus come as (title, action) pairs from index 3. A missing
                            // action throws, which is caught below and makes the result null.
                            for(int i = 3; i < count; i += 2)
                                menu.addSubMenu(util.utf8_decode(param[i]), (ObjNative)param[i + 1]);
                        }
                        return menu;
                    }
                    return null;
                }
                catch (Exception e)
                {
                    LogUtils.e("Failed to create menu. ex: %s", e.toString());
                    return null;
                }
            }
            case 371: //set menus
            {
                if (CanvasActivity.instance != null)
                {
                    CanvasActivity.instance.menuVector.clear();
                    for(int i = 0; i < count; i ++)
                    {
                        if (param[i] instanceof PPYMenu)
                            CanvasActivity.instance.addMenu((PPYMenu)param[i]);
                    }
                }
                return null;
            }
            case 372: //UI_closeOptionsMenu
            {
                if (CanvasActivity.instance != null)
                {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            CanvasActivity.instance.closeOptionsMenu();
                        }
                    });
                }
                return null;
            }
            case 373: //load script
            {
                LogUtils.d("load script: %s", util.utf8_decode(param[0]));
                c.send(510, util.utf8_decode(param[0]));
                return null;
            }
            case 374: //UI_openOptionsMenu
            {
                if(CanvasActivity.instance != null)
                {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        public void run()
                        {

                            CanvasActivity.instance.openOptionsMenu();
                        }
                    });
                    
                }
                return null;
            }
            case 375: //menu visible
            {
                if (CanvasActivity.instance != null)
                    return CanvasActivity.instance.menuvisible ? new Integer(1) : new Integer(0);
                return null;
            }
            case 376: //load sound
            {
                String key = util.utf8_decode(param[0]);
                if (key.length() > 0)
                {
                    CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
                    if (pf != null)
                    {
                        try
                        {
                            int sid = pf.loadSound(sound, Papaya.getApplicationContext().getAssets(), 1);
                            if (sid >= 0)
                                return new PPYSound(sid);
                        }
                        catch (Exception ex)
                        {
                            LogUtils.w("Failded to create sound %s, ex:%s", key, ex.toString());
                        }
                    }
                }
                return null;
            }
            case 377: //resume sound
            {
                if (param[0] instanceof PPYSoundPlayer)
                {
                    try
                    {
                        sound.resume(((PPYSoundPlayer)param[0]).getPlayID());
                    }
                    catch (Exception ex)
                    {
                        LogUtils.w("Failded to resume playid  %d, ex:%s",
                                Integer.valueOf(((PPYSoundPlayer)param[0]).getPlayID()), ex.toString());
                    }
                }
                return null;
            }
            case 378: //load resource table in resource folder.
            {
                String key = util.utf8_decode(param[0]);
                // Append is set only by exactly 1; the callback and its parameter are optional.
                boolean append = count > 1 && ((Integer)param[1]).intValue() == 1;
                ObjNative cb = count > 2 ? (ObjNative)param[2] : null;
                Object cbParam = count > 3 ? param[3] : null;
                
                loadResTable(key, append, cb, cbParam);
                
                return null;
            }
            case 379: //parse xml file
            {
                String key = util.utf8_decode(param[0]);
                boolean dtd = count > 1 && ((Integer)param[1]).intValue() == 1;
                
                HashMap resourcemap = parseXML(key, dtd);
                return resourcemap;
            }
            case 465: //track event
            {
                if (count >= 2)
                {
                    String category = LangUtils.utf8_decode(param[0]);
                    String action = LangUtils.utf8_decode(param[1]);
                    // The label defaults to a single space and the value to 0.
                    String label = count > 2 ? LangUtils.utf8_decode(param[2]) : " ";
                    int tracker_value = count > 3 ? (Integer)param[3] : 0;
                    GATrackWrapper.gameTrackEvent(category, action, label, tracker_value);
                }
                return null;
            }
            case 474: //(title, x, y, w, callback, param) charge
            {
                String title = LangUtils.utf8_decode(param[0]);
                CanvasActivity.instance.setChargeCallback((ObjNative)param[4], count > 5 ? param[5] : null);
                ViewUtils.showCharge(CanvasActivity.instance, title, (Integer)param[1], (Integer)param[2], (Integer)param[3]);
                return new Integer(1);
            }
            default:
            {
                LogUtils.w("unknown built-in func for %d %d %s PC:%d", Integer.valueOf(b), Integer.valueOf(count), param,
                        Integer.valueOf(from));
                return null;
            }
            }
        }
        catch (Exception e)
        {
            // Any failure in a built-in is logged with the script position and returns null to the
            // script.
            LogUtils.e(e, "exception in func PC:%d", Integer.valueOf(from));
        }
        return null;
    }

    /**
     * True when name, resolved against base, stays inside base. Canonical paths resolve ".." and
     * links before comparing. The trailing separator stops a sibling such as "/data/gamex"
     * matching base "/data/game". Resolution errors count as outside.
     */
    private static boolean isInsideFolder(File base, String name)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.equals(basePath) || target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

}
