/*
 * Hosts a native script engine inside an AbsoluteLayout and gives it Android drawing, views,
 * sound, timers, sensors, files, HTTP and dialogs. javafunc is one dispatcher: a numeric id picks
 * a built-in and param carries its arguments, with strings passed both ways as UTF-8 byte arrays
 * and fractional values usually as integer hundredths. tick moves the script through initialize,
 * start and queued commands, and turns queued image and frame requests into drawables that the
 * updates runnable installs on the handler thread. Script callbacks are kept per view, per timer,
 * per sensor and per resource request, and every entry into native code goes through call or
 * callfunc while holding the engine's monitor. initialize must run before tick or any drawing
 * built-in, and cleanup releases sounds, timers, sensors and caches so the engine cannot be used
 * afterwards.
 */
package com.jalvedex.game;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYGameDatabaseManager;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebViewController;
import com.jalvedex.web.WebViewManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;
import java.util.WeakHashMap;
import javax.microedition.khronos.opengles.GL10;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.db.PPYGameDatabase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebDialog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import com.jalvedex.xml.plist.PDict;
import com.jalvedex.xml.plist.PList;
import com.jalvedex.xml.plist.PListObject;
import com.jalvedex.xml.plist.PListXMLHandler;
import com.jalvedex.xml.plist.PListXMLParser;
import com.jalvedex.xml.plist.PString;
import java.io.StringBufferInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import javax.microedition.khronos.egl.EGLConfig;


/**
 * Extends AbsoluteLayout so script-created views are placed by absolute pixel coordinates derived
 * from logical ones, and implements SensorEventListener so onSensorChanged can forward readings to
 * the callbacks stored in sensors.
 */
public class GameEngine extends AbsoluteLayout implements SensorEventListener {

	/**
	 * Pairs a script function with the extra value handed back to it as the third argument
	 * whenever the callback fires, so one function can serve many views.
	 */
	class ViewCallback {
		ObjNative func;
		Object param;
	}

	/**
	 * next is the absolute fire time in milliseconds and interval is added to it after each fire.
	 * count is passed to the callback and then incremented. repeat -1 means forever; a positive
	 * repeat is decremented per fire and the timer is not queued again once it reaches 0, so
	 * repeat 1 is a one-shot.
	 */
	class ViewTimer {
		long next = 0;
		int interval;
		int count = 0;
		int repeat = -1;
		ObjNative callback;
		Object param = null;
	}
	/**
	 * Mirrors of the MotionEvent multi-touch constants: action & 255 gives the action and (action
	 * & 65280) >> 8 the pointer index, so 0x0105 means pointer 1 went down.
	 */
	public static final int ACTION_MASK = 255;
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_INDEX_MASK = 65280;
	public static final int ACTION_POINTER_INDEX_SHIFT = 8;
	public static final int ACTION_POINTER_UP = 6;
	public static final boolean ANIMATION_CACHE = false;
	public static final boolean DRAWING_CACHE = false;
	/**
	 * Eight independent generators: function 1 draws from the one named by its second argument and
	 * function 81 seeds one, so a script can keep a reproducible stream per index 0..7; any other
	 * index throws and javafunc returns null.
	 */
	private static final Random[] rand = new Random[8];
	static {
		for (int i = 0; i < 8; i++)
			rand[i] = new Random();
	}
	// lookup table of sine values in thousandths, one entry per degree from 0 to 90
	private static final short[] tri = { 0, 17, 35, 52, 70, 87, 105,
			122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
			342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530,
			545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707,
			719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848,
			857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946,
			951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995,
			996, 998, 999, 999, 1000, 1000 };
	/**
	 * Starting value of repeatDelay: the number of checkKey polls that report false while a
	 * freshly pressed key is held, before held keys start reporting true on every poll.
	 */
	static final int DEFAULT_REPEAT = 4;
	// for key checking
	private static int keyState = 0;
	/**
	 * Bits of keys pressed since the last getKeyState poll; keyPressed sets them and every poll
	 * resets this to 0.
	 */
	private static int pressedKeyState = 0;
	/**
	 * Bits of keys currently held: keyPressed and keyRepeated set them, keyReleased clears them
	 * and showNotify clears all.
	 */
	private static int pressedKeyState1 = 0;
	/**
	 * Pressed bits from the previous poll, so getKeyState can keep only the keys that are new in
	 * this poll.
	 */
	private static int lastPressedKey = 0;
	/**
	 * Counts presses of the same key since a different key was pressed; getKeyState resets it to 0
	 * on a poll where lastKey was not pressed, and checkDoubleKey looks for the value 2.
	 */
	private static int keyRepeatTimes = 0;
	/**
	 * Number of suppression stages (checkKey1..checkKey4) used by checkKey; values above 4 behave
	 * like 4.
	 */
	private static int repeatDelay = DEFAULT_REPEAT;
	/**
	 * Bit of the most recently pressed key, compared with each new press to decide whether
	 * keyRepeatTimes keeps counting.
	 */
	private static int lastKey = 0;
	/**
	 * Raw Android key code of the latest press, returned by getLastKeyCode.
	 */
	private static int lastKeyCode = 0;
	/**
	 * One-shot suppression bits, all set on every press; while a key is held each checkKey call
	 * clears the first stage still set and reports false, which delays key repeat.
	 */
	private static int checkKey1 = 0;
	private static int checkKey2 = 0;
	private static int checkKey3 = 0;
	private static int checkKey4 = 0;
	static {
		// Loads the native library; if "pge" cannot be loaded for any reason, "pge1.5" is tried,
		// and a second failure propagates so the class fails to initialize and no native method
		// below can be bound.
		try {
			System.loadLibrary("pge");
		} catch (Throwable e) {
			System.loadLibrary("pge1.5");
		}
	}
	/**
	 * One bit per logical key so a script can test several keys in one mask; GetKeyBit maps
	 * Android key codes onto these, for example the D-pad up code 19 onto KeyBit_Up 0x1000.
	 */
	public static final int KeyBit_0 = 0x01;
	public static final int KeyBit_1 = 0x02;
	public static final int KeyBit_2 = 0x04;
	public static final int KeyBit_3 = 0x08;
	public static final int KeyBit_4 = 0x10;
	public static final int KeyBit_5 = 0x20;
	public static final int KeyBit_6 = 0x40;
	public static final int KeyBit_7 = 0x80;
	public static final int KeyBit_8 = 0x100;
	public static final int KeyBit_9 = 0x200;
	public static final int KeyBit_Star = 0x400;
	public static final int KeyBit_Pound = 0x800;
	public static final int KeyBit_Up = 0x1000;
	public static final int KeyBit_Down = 0x2000;
	public static final int KeyBit_Left = 0x4000;
	public static final int KeyBit_Right = 0x8000;
	public static final int KeyBit_Dial = 0x10000;
	public static final int KeyBit_LeftSoft = 0x20000;
	public static final int KeyBit_RightSoft = 0x40000;
	public static final int KeyBit_Select = 0x80000;
	public static final int KeyBit_Clear = 0x100000;
	public static final int KeyBit_MidSoft = 0x200000;
	public static final int KeyBit_ChangeInputMode = 0x400000;
	public static final int KeyBit_Back = 0x800000;
	public static final int KeyBit_UnKnown = 0x20000000;
	/**
	 * Matches the 10 simultaneous streams passed to the SoundPool created in initialize.
	 */
	private static final int MAX_STREAMS = 10;
	/**
	 * Sentinel for _userScore meaning no score is known; function 88 stores MIN_INT + 1 while a
	 * score request is in flight.
	 */
	static int MIN_INT = -1000000;
	/**
	 * gameid, ids, names, room and myid are set by initialize and read by the network, name label
	 * and score built-ins.
	 */
	public int gameid;
	public String[] ids;
	public String[] names;
	public int room;
	public int myid;
	/**
	 * Sent with every unicast message of function 84.
	 */
	public int foescore = 0;
	/**
	 * Holds the score reported back for function 88, or one of the MIN_INT sentinels.
	 */
	public int _userScore = MIN_INT;
	int scores = 0;
	/**
	 * Hash of the script byte array given to initialize; arrays use identity hashing in Java, so
	 * this identifies that array object rather than its content.
	 */
	public int hashCode;
	/**
	 * Lifecycle state driven by tick: -1 initialize pending, -100 a UI-thread step is running, 0
	 * start pending, 1 running.
	 */
	public int state = -1;
	/**
	 * Bit 2 and bit 4 choose how functions 94 and 97 report quitting; roomattribute bit 0x400 is
	 * what function 101 returns.
	 */
	public int gameattribute = 0;
	public int roomattribute = 0;
	/**
	 * Orientation value handed to initialize; stored for the rest of the engine.
	 */
	int orientation;
	/**
	 * lh and lw are the logical screen size the script draws in; scaleX and scaleY are the actual
	 * size divided by these.
	 */
	int lh;
	int lw;
	/**
	 * Command queue filled by handleGameScript and drained by tick only while state is 1.
	 */
	public Vector cmds = new Vector();

	/**
	 * Maps a player index to the TextView added by function 87, so function 95 can find and remove
	 * it.
	 */
	HashMap nameLabels = new HashMap();

	/**
	 * SoundPool for short samples, created in initialize with 10 streams; set to null in cleanup,
	 * after which sound built-ins throw and are caught.
	 */
	private SoundPool sound;
	/**
	 * True when the view size differs from the logical size; touch handlers then divide
	 * coordinates by the scale and PView scales its canvas.
	 */
	boolean shouldScale = false;
	/**
	 * While true, timers do not run and onSizeChanged ignores new sizes.
	 */
	boolean shouldPause = false;
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	/**
	 * Script callbacks indexed by sensor type, with index 0 meaning position updates; the array
	 * length 10 bounds the usable sensor ids.
	 */
	ObjNative sensors[] = new ObjNative[10];
	/**
	 * buffers and canvass are parallel: canvass.get(i) draws into buffers.get(i). Both are created
	 * in initialize, so drawing built-ins need initialize to have run.
	 */
	public Vector<Bitmap> buffers;
	public Vector<Canvas> canvass;
	/**
	 * For each view, event bit to callback: 1 down, 2 move, 4 up, 8 quick tap, 0x10 down filter,
	 * 0x20 draw, 0x40 key down, 0x80 key up, 0x100 trackball, 0x200 outside, 0x400 and 0x800
	 * second pointer down and up. Weak keys let views removed from the screen be collected with
	 * their entries.
	 */
	WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
	/**
	 * Last background colour set through function 173 property 0, kept because View offers no
	 * getter for it.
	 */
	WeakHashMap<View, Integer> bgcolors = new WeakHashMap<View, Integer>();
	/**
	 * Pending single-image loads per view: [resource name, format, requested flag, lazy flag,
	 * matrix]; tick resolves them once the resource is in the cache.
	 */
	WeakHashMap<View, Vector> image_requests = new WeakHashMap<View, Vector>();
	/**
	 * Pending animation loads per view: [requested flag, frame entries..., repeat count, matrix];
	 * tick builds an AnimationDrawable once every named frame is present.
	 */
	WeakHashMap<View, Vector> frame_requests = new WeakHashMap<View, Vector>();
	/**
	 * Callbacks waiting for a resource key; requestResponsed fires and removes them.
	 */
	HashMap<String, ViewCallback> res_requests = new HashMap<String, ViewCallback>();
	/**
	 * Drawables waiting to be installed on views by the updates runnable; a null value clears the
	 * view's image while its resource is still loading.
	 */
	HashMap<View, Drawable> delay_updates = new HashMap<View, Drawable>();
	/**
	 * Every MediaPlayer created by function 111, so pauseSound and cleanup can reach them.
	 */
	Vector<MediaPlayer> medias = new Vector<MediaPlayer>();
	/**
	 * Only looping SoundPool players are kept here (loop -1 or above 1), because pauseSound,
	 * resumeSound and cleanup need their stream ids.
	 */
	private Vector<PPYSoundPlayer> soundPlayers = new Vector<PPYSoundPlayer>();
	/**
	 * Resource tables already passed to addResTable, so each is parsed once.
	 */
	private Vector<String> loadedTable = new Vector<String>();
	/**
	 * Tables requested from the cache; when such a key arrives, requestResponsed loads the table
	 * instead of firing the callback directly.
	 */
	private Vector<String> requestedPlist = new Vector<String>();
	/**
	 * Set from Papaya.papaya in initialize; its con sends messages and its engine field is checked
	 * before dialogs act.
	 */
	PapayaThread c;
	/**
	 * Tracks HTTP requests made by functions 351 to 353.
	 */
	GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
	int process = 0;
	
	/**
	 * True when no update pass is queued; tick sets it false when posting updates and the runnable
	 * sets it back, so at most one pass is pending.
	 */
	boolean shouldUpdate = true;
	/**
	 * Installs each pending drawable, ImageViews as their image and other views as background;
	 * AnimationDrawables must be started after being set or they stay on their first frame.
	 */
	Runnable updates = new Runnable() {

		public void run() {
			synchronized (delay_updates) {
				for (Map.Entry<View, Drawable> entry : delay_updates.entrySet()) {
					View iv = entry.getKey();
					if (iv instanceof ImageView) {
						((ImageView) iv).setImageDrawable(entry.getValue());
					} else {
						iv.setBackgroundDrawable(entry.getValue());
					}
					if (entry.getValue() instanceof AnimationDrawable) {
						((AnimationDrawable) entry.getValue()).start();
					}
				}
				// Cleared while still holding the lock, so entries tick adds afterwards wait for
				// the next pass instead of being lost.
				delay_updates.clear();
				
			}
			// Reset only after the map is drained so the next tick may schedule another pass.
			shouldUpdate = true;
		}
	};
	
	/**
	 * Canvas that the g-prefixed drawing helpers and drawing built-ins target; setbuffer selects
	 * it and cleanup sets it to null.
	 */
	Canvas g;
	/**
	 * Matrix set by function 226; bitmaps loaded afterwards are transformed by it and cached under
	 * it.
	 */
	Matrix current_matrix = null;

	/**
	 * Bitmap cache keyed first by matrix (null for none) and then by resource name; weak
	 * references let bitmaps no view uses be reclaimed, after which they are decoded again.
	 */
	HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>> bitmap_reverse = new HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>>();
	/**
	 * WebViewControllers created by PWebView, closed in cleanup.
	 */
	Vector<WebViewController> tobeclosed = new Vector<WebViewController>();
	
	/**
	 * lineBreak values for drawstr; with both maxWidth and maxHeight set, 3, 4 and 5 ellipsize at
	 * the start, end and middle.
	 */
	public static final int LINEBREAK_WORD_WRAP = 0;
	public static final int LINEBREAK_CHAR_WRAP = 1;
	public static final int LINEBREAK_CLIP = 2;
	public static final int LINEBREAK_HEAD_TRUNCATION = 3;
	public static final int LINEBREAK_TAIL_TRUNCATION = 4;
	public static final int LINEBREAK_MIDDLE_TRUNCATION = 5;
	public static final int DEFAULT_FONT_SIZE = 14;

	/**
	 * Set to null by cleanup, so built-ins that build views or dialogs fail after it.
	 */
	Context context;
	/**
	 * Default paint for shapes and fallback text, 14 px bold; currentFont holds either a Paint or
	 * a vFont, and drawstr and function 60 branch on which one it is.
	 */
	Paint canvasFont;
	Object currentFont;
	/**
	 * Typefaces loaded from asset paths, kept by path so text2tex decodes each font file once.
	 */
	HashMap<String, Typeface> customFonts = new HashMap<String, Typeface>();

	// timers ordered by their next fire time
	public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(10, new Comparator<ViewTimer>() {
		// Returns 0 only for the same object, so distinct timers due at the same moment are both
		// kept; the long difference avoids the int overflow that casting could cause.
		public int compare(ViewTimer o1, ViewTimer o2) {
			if (o1 == o2)
				return 0;
			return o1.next - o2.next > 0 ? 1 : -1;
		}
	});
	/**
	 * MediaPlayers that pauseSound stopped, which resumeSound prepares and starts again.
	 */
	Vector<MediaPlayer> soundC = new Vector<MediaPlayer>();
	/**
	 * Number of timer batches posted but not finished; while nonzero, next_timer and run_timer do
	 * nothing so batches never overlap.
	 */
	int thread_count = 0;
	/**
	 * Multi-touch MotionEvent methods looked up by reflection in the constructor; touch handlers
	 * skip pointer data when getPointerCount is null.
	 */
	Method MotionEvent_getPointerCount = null;
	Method MotionEvent_getPointerId;
	Method MotionEvent_getX;
	Method MotionEvent_getY;
	Method MotionEvent_getSize;
	Method MotionEvent_getPressure;
	/**
	 * Filled by the first onSurfaceCreated and reported to scripts by function 271 (ids 16 to 20).
	 */
	String GLVENDOR = null;
	String GLRENDERER = null;
	String GLVERSION = null;
	String GLEXTENSIONS = null;
	boolean OESsupport = false;
	/**
	 * Weak so the engine does not keep a GL view alive after it leaves the layout; checkglview
	 * makes a new one when it is gone.
	 */
	WeakReference<PGLView> glview = null;
	/**
	 * Accumulated trackball movement; getKeyState turns each whole unit into one arrow key press.
	 */
	float mx = 0.0f;
	float my = 0.0f;
	char lastChar = '\0';
	
	/**
	 * Sets up a 14 px bold anti-aliased default paint, frees web views and cached bitmaps held
	 * from earlier screens, and resolves the multi-touch methods. A missing method throws
	 * NoSuchMethodException, which stops the remaining lookups and is only logged.
	 */
	public GameEngine(Context context) {
		super(context);
		setFocusable(true);
		this.context = context;
		canvasFont = new Paint();
		canvasFont.setTextSize(14.0f);
		canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
		canvasFont.setAntiAlias(true);
		currentFont = canvasFont;
		// Keeps the display on while the engine's view is shown.
		setKeepScreenOn(true);
		WebViewManager.freeWebViews(-1,
				Papaya.getWebGameBridge().getController());
		WebViewManager.getInstance().freeWebViews();
		ViewUtils.forceClearBitmap();
		try {
			MotionEvent_getPointerCount = MotionEvent.class.getDeclaredMethod("getPointerCount");
			MotionEvent_getPointerId = MotionEvent.class.getDeclaredMethod("getPointerId", int.class);
			MotionEvent_getX = MotionEvent.class.getDeclaredMethod("getX", int.class);
			MotionEvent_getY = MotionEvent.class.getDeclaredMethod("getY", int.class);
			MotionEvent_getSize = MotionEvent.class.getDeclaredMethod("getSize", int.class);
			MotionEvent_getPressure = MotionEvent.class.getDeclaredMethod("getPressure", int.class);
		} catch (NoSuchMethodException e) {
			LogUtils.e("No Multi-touch Support");
		}
	}
	/**
	 * File kinds reported by the file built-ins.
	 */
	public final static int C_FILE_FILE = 1;
	public final static int C_FILE_DIR = 2;
	public final static int C_FILE_NOT_FOUND = 0;
	final static int C_FILE_LOCAL = 1;
	final static int C_FILE_BUNDLE = 0;
	/**
	 * Operation codes; function 154 uses the same numbers for its op argument: 0 read, 1 write, 2
	 * delete, 3 list, 4 move, 5 copy, 6 mkdir.
	 */
	final static int C_FILE_READ = 0;
	final static int C_FILE_WRITE = 1;
	final static int C_FILE_ATTR_TYPE = 0;
	final static int C_FILE_ATTR_SIZE = 1;
	final static int C_FILE_ATTR_MODIFIED = 1;
	final static int C_FILE_LIST = 3;
	final static int C_FILE_DELETE = 2;
	private final static int ENGINE_VERSION = 3;
	final static int C_FILE_MOVE = 4;
	final static int C_FILE_COPY = 5;
	final static int C_FILE_MKDIR = 6;
	/**
	 * Private per-game directory game_data/<gameid>, created in initialize; function 151 keeps
	 * non-cache paths inside it.
	 */
	File file_path;

	/**
	 * Uploads the bitmap to level 0 of the texture currently bound on the calling GL thread;
	 * anything that is not a Bitmap is ignored.
	 */
	void texbitmap(Object bitmap) {
		if (bitmap instanceof Bitmap) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, ((Bitmap) bitmap), 0);
		}
	}

	/**
	 * Resolves a drawable resource by name through RR; an id of 0 means no such drawable and
	 * yields null.
	 */
	private Bitmap drawable2tex(String res) {
		int rid = RR.drawableID(res, false);
		if (rid != 0) {
			return BitmapFactory.decodeResource(context.getResources(), rid);
		} else {
			return null;
		}
	}
	/**
	 * f picks the pixel format: 1 ARGB_4444, 2 RGB_565, 3 ALPHA_8, anything else ARGB_8888. If the
	 * file is neither cached nor bundled and request is set, a fetch is started and null returned,
	 * so the caller must ask again later; decode errors are logged and also give null.
	 */
	Bitmap resname2tex(String resname, int f, boolean request) {
		Bitmap ret = null;
		CacheFileDescriptor pf = CacheManager.getGameCache()
				.cacheOrBundleFD(resname, request);
		if (pf == null) {
			if (request)
				CacheManager.getGameCache().requestData(resname, request);
			return ret;
		} else {
			Bitmap.Config format = Bitmap.Config.ARGB_8888;
			if (f == 1) {
				format = Bitmap.Config.ARGB_4444;
			} else if (f == 2) {
				format = Bitmap.Config.RGB_565;
			} else if (f == 3) {
				format = Bitmap.Config.ALPHA_8;
			}
			try {
				ret = ViewUtils.bitmapFromFD(pf, format);
			} catch(Exception ex) {
				LogUtils.e(ex, "resname2tex");
			}
			return ret;
		}
	}
	/**
	 * Renders s in white on a transparent ARGB_4444 bitmap. A null name uses the default family, a
	 * name containing '/' is an asset path loaded once into customFonts, and any other name is a
	 * system family. width 0 lays the text out at its measured single-line width; width or height
	 * at or below 0 take the layout size, and the result is at least 1 x 1.
	 */
	private Bitmap text2tex(String s, String name, int size, int style,
			int width, int height, int align) {
		if (s.length() <= 0)
			return null;
		Typeface typeface = null;
		if (name == null) {
			typeface = Typeface.defaultFromStyle(style);
		} else if (name.indexOf('/') != -1) {
			typeface = customFonts.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), name);
				if (typeface != null) {
					customFonts.put(name, typeface);
				} else {
					typeface = Typeface.create(name, style);
				}
			}
		} else {
			typeface = Typeface.create(name, style);
		}
		if (typeface == null)
			return null;
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(size);
		textPaint.setARGB(255, 255, 255, 255);
		int pw = (int) Math.ceil(textPaint.measureText(s));
		TextPaint p = new TextPaint(textPaint);
		StaticLayout layout = new StaticLayout(s, 0, s.length(), p, width == 0 ? pw
					: width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		Rect bounds = new Rect();
		textPaint.getTextBounds(s, 0, s.length(), bounds);
		int w = layout.getWidth();
		int h = layout.getHeight();

		if (width <= 0)
			width = w;
		if (height <= 0)
			height = h;
		if (width <= 1)
			width = 1;
		if (height <= 1)
			height = 1;
		// Alignment uses the ink width when it is narrower than the layout width, so centring
		// ignores trailing space in the layout box.
		if (w > bounds.width()) {
			w = bounds.width();
		}
		Bitmap ret = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(ret);
		// Starts fully transparent so only the glyphs carry alpha.
		ret.eraseColor(0);
		// align: 0 = left, 2 = right, otherwise centered
		int xoff = (width - w) / 2;
		if(align == 0) {
			xoff = 0;
		}
		if(align == 2) {
			xoff = width - w;
		}
		canvas.translate(xoff, 0);
		layout.draw(canvas);
		
		return ret;
	}

	/**
	 * Copies b unscaled into the top-left of a new w x h bitmap of the same config, cropping or
	 * padding it. A ColorFilter param tints the copy unless the config is ALPHA_8; a Matrix param
	 * returns a transformed copy instead, whose size follows the matrix.
	 */
	Bitmap resizebitmap(Bitmap b, int w, int h, Object param) {
		Bitmap.Config cfg = b.getConfig();
		if (cfg == null)
			cfg = Bitmap.Config.ARGB_8888;
		Bitmap ret = Bitmap.createBitmap(w, h, cfg);
		Canvas canvas = new Canvas(ret);
		if(cfg != Bitmap.Config.ALPHA_8 && (param instanceof ColorFilter)) {
			Paint p = new Paint();
			p.setColorFilter((ColorFilter)param);
			canvas.drawBitmap(b, 0, 0, p);
		} else {
			canvas.drawBitmap(b, 0, 0, null);
		}
		if(param instanceof Matrix) {
			ret = Bitmap.createBitmap(ret, 0, 0, w, h, (Matrix)param, true);			
		}
		
		return ret;
	}

	// packs a 1-bit mask per pixel, bit set where the pixel is fully transparent
	private byte[] convertalpha(Bitmap b) {
		// Each row takes ceil(w / 8) bytes, e.g. w = 10 gives 2 bytes per row; pixel x sets bit x
		// % 8 of byte x / 8 in its row.
		int w = b.getWidth();
		int h = b.getHeight();
		int neww = (w - 1) / 8 + 1;
		byte[] out = new byte[neww * h];
		int x, y;
		int p;
		int[] pixels = new int[w];
		for (y = 0; y < h; y++) {
			b.getPixels(pixels, 0, w, 0, y, w, 1);
			for (x = 0; x < w; x++) {
				p = pixels[x];
				// The arithmetic shift gives 0 only when the alpha byte is exactly 0; alpha 128
				// and above makes p >> 24 negative, so only fully transparent pixels set a bit.
				if (p >> 24 == 0) {
					out[y * neww + x / 8] |= 1 << (x % 8);
				}
			}
		}
		return out;
	}

	/**
	 * Returns a live cached bitmap for this matrix and name first; otherwise decodes from cache or
	 * bundle, applies matrix when given and caches a weak reference. Returns null when the
	 * resource is not available, and nothing is cached then.
	 */
	Bitmap resname2Bitmap(String resname, Bitmap.Config format, Matrix matrix) {
		Bitmap ret = null;
		Bitmap old = null;
		HashMap<String, WeakReference<Bitmap>> this_matrix = bitmap_reverse.get(matrix);
		if (this_matrix != null && this_matrix.containsKey(resname)) {
			old = this_matrix.get(resname).get();
			if (old != null) {
				return old;
			}
		}
		CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(
				resname);
		if (pf != null) {
			ret = ViewUtils.bitmapFromFD(pf, format);
			if (matrix != null) {
				ret = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret
						.getHeight(), matrix, true);
			}
			if(this_matrix != null) {
				this_matrix.put(resname, new WeakReference<Bitmap>(ret));
			} else {
				this_matrix = new HashMap<String, WeakReference<Bitmap>>();
				bitmap_reverse.put(matrix, this_matrix);
				this_matrix.put(resname, new WeakReference<Bitmap>(ret));
			}
		}
		return ret;
	}

	/**
	 * x must hold at least w * h * 4 bytes in the bitmap's pixel order; copyPixelsFromBuffer
	 * throws if the buffer is too short.
	 */
	Bitmap newbitmap(int w, int h, byte[] x) {
		Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ret.copyPixelsFromBuffer(ByteBuffer.wrap(x));
		return ret;
	}
	
	/**
	 * Script truthiness: null and Integer 0 are false, every other value, including other numbers
	 * and byte arrays, is true; view callbacks use it to decide whether an event was consumed.
	 */
	boolean checktrue(Object o) {
		if (o == null) {
			return false;
		}
		if ((o instanceof Integer) && (Integer) o == 0) {
			return false;
		}
		return true;
	}

	/**
	 * MediaPlayers are stopped, not paused, and remembered in soundC; SoundPool streams are paused
	 * through autoPause when available, otherwise one by one. One try covers everything, so an
	 * exception skips the remaining players.
	 */
	public void pauseSound() {
		try {
			for (int i = 0; i < medias.size(); i++) {
				MediaPlayer temp = medias.elementAt(i);

				if (temp.isPlaying()) {
					temp.stop();
					soundC.add(temp);
				}
			}
			if (!handleSoundAPI8("autoPause")) {
				for (int k = 0; k < soundPlayers.size(); k++) {
					LogUtils.e("pppppp   soundPlayers.size() == %d,++++++ID == %d",
							soundPlayers.size(), soundPlayers.elementAt(k)
									.getPlayID());
					sound.pause(soundPlayers.elementAt(k).getPlayID());
				}
			}
		} catch (Exception e) {
			LogUtils.e("pause sound error ");
		}
	}

	// calls SoundPool's autoPause/autoResume by reflection, returns false if unavailable
	private boolean handleSoundAPI8(String method) {
		// getMethod throws NoSuchMethodException rather than returning null when the method is
		// missing, and invoking on a null sound pool throws too; both end in the catch and return
		// false so the caller falls back to per-stream calls.
		boolean result = false;
		try {
			Method m = SoundPool.class.getMethod(method);
			if (m != null) {
				m.invoke(sound);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("handleSoundapI8");
		}
		return result;
	}

	/**
	 * Stopped MediaPlayers need prepare before start, which is why each is prepared here; the
	 * per-stream fallback mirrors pauseSound.
	 */
	public void resumeSound() {
		try {
			while (soundC.size() > 0) {
				MediaPlayer mp = soundC.remove(0);
				mp.prepare();
				mp.start();
			}
			if (!handleSoundAPI8("autoResume")) {
				for (int k = 0; k < soundPlayers.size(); k++) {
					LogUtils.e("soundPlayers.size() == %d,++++++ID == %d",
							soundPlayers.size(), soundPlayers.elementAt(k)
									.getPlayID());
					sound.resume(soundPlayers.elementAt(k).getPlayID());
				}
			}
		} catch (Exception e) {
			LogUtils.e("resume sound error ");
		} finally {
			// Runs even when a prepare fails, so a failing player is not retried on the next
			// resume.
			soundC.removeAllElements();
		}
	}

	/**
	 * Detaches child views, then under the engine lock unregisters sensors, drops pending requests
	 * and timers, closes web views, releases media and the sound pool, clears the game database
	 * manager, lets the native side finish through done, and drops references. Afterwards context
	 * and the font fields are null, so the engine cannot be reused.
	 */
	public void cleanup() {
		 removeAllViews();
		synchronized (this) {
			for (int i = 0; i < sensors.length; i++) {
				// register_sensor with null unregisters the Android listener as well as clearing
				// the slot.
				if (sensors[i] != null)
					register_sensor(i, null);
			}
			synchronized (image_requests) {
				image_requests.clear();	
			}
			synchronized (frame_requests) {
				frame_requests.clear();
			}
			synchronized (res_requests) {
				res_requests.clear();	
			}
			synchronized (loadedTable) {
				loadedTable.clear();
			}
			synchronized (requestedPlist) {
				requestedPlist.clear();
			}
			timers.clear();
			for (WebViewController web : tobeclosed) {
				web.close();
			}
			while (medias.size() > 0) {
				medias.remove(0).release();
			}
			while (soundPlayers.size() > 0) {
				try {
					PPYSoundPlayer sp = soundPlayers.remove(0);
					// Each stream is stopped before the pool is released below, since stop needs a
					// live pool.
					sound.stop(sp.getPlayID());
					LogUtils.d("stop soundid: %d", sp.getSoundID());
				} catch (Exception e) {
					LogUtils.w("failed to stop: %s", e.toString());
				}
			}
			if (sound != null) {
				sound.release();
			}
			sound = null;
			try {
				PPYGameDatabaseManager.getInstance().clear();
			} catch (Exception ex) {
				LogUtils.e("Failed to clear game database. %s", ex.toString());
			}
			tobeclosed.clear();
			callbacks.clear();
			// Native teardown runs before buffers and canvases are cleared.
			done();
			bgcolors.clear();
			buffers.clear();
			canvass.clear();
			customFonts.clear();
			g = null;
			canvasFont = null;
			currentFont = null;
			c = null;
			nameLabels.clear();
			context = null;
			ViewUtils.forceClearBitmap();
			CacheManager.getGameCache().clearRequest();
		}
	}
	/**
	 * For a view with callbacks, hands each stored function and parameter to the native touchobj.
	 */
	void touchjava(Object o) {
		if(o instanceof View) {
			View v = (View)o;
			if (callbacks.containsKey(v)) {
				HashMap<Integer, ViewCallback> i = callbacks.get(v);
				for (ViewCallback j : i.values()) {
					touchobj(j.func);
					touchobj(j.param);
				}
			}
		}

	}
	/**
	 * Hands every script object held on the Java side (sensor callbacks, resource callbacks, timer
	 * callbacks and their params) to touchobj, then lets requestManager and the activity do the
	 * same; view callbacks are handled per view by touchjava.
	 */
	void touchCallbacks()
	{
		synchronized(sensors) {
			for (int i = 0;i<sensors.length; i++) 
				if (sensors[i] != null) 
					touchobj(sensors[i]);
		}
		synchronized(res_requests) {
			for (ViewCallback cb : res_requests.values()) {
				touchobj(cb.func);
				touchobj(cb.param);
			}
		}
		for (ViewTimer vt : timers) {
			touchobj(vt.callback);
			touchobj(vt.param);
		}
		requestManager.touchCallbacks();
		if (CanvasActivity.instance != null)
			CanvasActivity.instance.touchCallbacks();
	}
	/**
	 * Returns the earlier of mm and the head timer's fire time, e.g. mm 1000 with a timer due at
	 * 950 gives 950; mm is returned unchanged while a batch is running or timers are paused.
	 */
	public long next_timer(long mm)
	{	
		if (thread_count != 0 || shouldPause) return mm;
		try {
			ViewTimer vt = timers.peek();
			if (vt != null && vt.next < mm && !shouldPause) mm = vt.next;
		} catch (Exception e) {}
		return mm;
	}
	/**
	 * Posts one batch to the handler thread when the head timer is due by mm; thread_count is
	 * raised before posting so a second call cannot post another batch meanwhile.
	 */
	public void run_timer(final long mm)
	{
		if (shouldPause) return;
		if (thread_count != 0) return;
		ViewTimer t = timers.peek();
		if (shouldPause || t == null || t.next > mm) return;
		thread_count ++; 
		ViewUtils.runInHandlerThread(
			new Runnable() {
				@Override
				public void run() {
					if (shouldPause) {
						thread_count --;
						return;
					}
					synchronized(GameEngine.this) {
						// Fires every timer due by mm in time order, under the engine lock so
						// script callbacks do not interleave with other native calls.
						for (ViewTimer vt = timers.peek(); vt!= null && vt.next <= mm; vt = timers.peek()) {
							timers.poll();
							// A late timer is moved to now instead of firing repeatedly to catch
							// up: interval 100, next 1000 and now 1350 gives 1100, which is raised
							// to 1350.
							vt.next += vt.interval;
							if (vt.next < System.currentTimeMillis()) vt.next = System.currentTimeMillis();
							if (vt.repeat > 0) {
								vt.repeat --;
							}
							// The timer is queued again before its callback runs, so the callback
							// can stop or restart it through functions 112 to 114.
							if (vt.repeat != 0) 
								timers.add(vt); 
							// Arguments are the timer, the fire count before this fire, and the
							// stored param.
							callfunc(vt.callback,new Object[]{vt,vt.count++, vt.param});
						}
					}
					thread_count --;
				}
			}
		);	
	}

	/**
	 * Alpha is forced to 0xff so scripts pass 0xRRGGBB; the current font paint gets the same
	 * colour so text matches shapes.
	 */
	void gsetColor(int co)
	{
		canvasFont.setColor(0xff000000|co);
		if (currentFont instanceof Paint)
			((Paint)currentFont).setColor(0xff000000|co);
	}
	/**
	 * w and h are sizes, converted to right and bottom edges for Canvas.
	 */
	void gfillRect(int x,int y,int w,int h) 
	{ 
		canvasFont.setStyle(Paint.Style.FILL);
		g.drawRect(x,y,x+w,y+h,canvasFont);
	}
	void gdrawLine(int x,int y,int x2,int y2)
	{
		g.drawLine(x, y, x2, y2, canvasFont);
	}
	/**
	 * REPLACE discards any earlier clip, unlike function 80, which intersects with the current
	 * one.
	 */
	void gsetClip(int x,int y,int w,int h) 
	{ 
		g.clipRect(x,y,x+w,y+h,Region.Op.REPLACE); 
	}
	/**
	 * r anchors the point like a numeric keypad: 7 8 9 top, 4 5 6 middle, 1 2 3 bottom, with r % 3
	 * choosing left, centre or right; 0 means 7. Example: a 40 x 20 image with r = 5 at (100, 100)
	 * is drawn at (80, 90).
	 */
	void gdrawImage(final Bitmap b,int x,int y, int r) 
	{
		if (r == 0) r = 7;
		if (r >=1 && r<=3) y -= b.getHeight();
		if (r >= 4 && r<=6) y -= b.getHeight()/2;
		if (r % 3 == 0) x -= b.getWidth();
		if (r % 3 == 2) x -= b.getWidth()/2;		
		g.drawBitmap(b,x,y,null);
	}
	/**
	 * Same anchoring, but the bitmap is stretched to w x h and the offsets use those sizes.
	 */
	void gdrawImage(final Bitmap b,int x,int y, int r,int w,int h) 
	{
		if (r==0) r = 7;
		if (r >=1 && r<=3) y -= h;
		if (r >= 4 && r<=6) y -= h/2;
		if (r % 3 == 0) x -= w;
		if (r % 3 == 2) x -= w/2;
		g.drawBitmap(b,null,new Rect(x,y,x+w,y+h),null);
	}
	/**
	 * The path returns to the first point so the filled outline is closed.
	 */
	void gfillTriangle(int x1,int y1,int x2,int y2,int x3,int y3)
	{
		canvasFont.setStyle(Paint.Style.FILL);
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3,y3);
		p.lineTo(x1, y1);
		g.drawPath(p, canvasFont);
	}
	void gdrawRect(int x,int y,int w,int h)
	{
		canvasFont.setStyle(Paint.Style.STROKE);
		g.drawRect(x, y, x+w, y+h, canvasFont);
	}
	/**
	 * r1 and r2 are the horizontal and vertical corner radii.
	 */
	void gdrawRoundRect(int x,int y,int w,int h,int r1,int r2)
	{
		canvasFont.setStyle(Paint.Style.STROKE);
		g.drawRoundRect(new RectF(x, y, x+w, y+h), r1, r2, canvasFont);
	}
	void gfillRoundRect(int x,int y,int w,int h,int r1,int r2)
	{
		canvasFont.setStyle(Paint.Style.FILL);
		g.drawRoundRect(new RectF(x, y, x+w, y+h), r1, r2, canvasFont);
	}
	/**
	 * r1 is the start angle and r2 the sweep in degrees; useCenter is false, so the fill covers
	 * the area between the arc and its chord.
	 */
	void gfillArc(int x,int y,int w,int h,int r1,int r2)
	{
		canvasFont.setStyle(Paint.Style.FILL);
		g.drawArc(new RectF(x, y, x+w, y+h), r1, r2, false, canvasFont);
	}
	void gdrawArc(int x,int y,int w,int h,int r1,int r2)
	{
		canvasFont.setStyle(Paint.Style.STROKE);
		g.drawArc(new RectF(x, y, x+w, y+h), r1, r2, false, canvasFont);
	}

	/**
	 * A vFont draws itself. Otherwise the text is measured with the current paint, wrapped in a
	 * StaticLayout when maxWidth is positive, and placed with the same keypad anchors as
	 * gdrawImage.
	 */
	private void drawstr(String s,int x,int y,int r,
			int maxWidth,int maxHeight,int lineBreak)
	{
		if (currentFont != null && currentFont instanceof vFont)
			((vFont)currentFont).drawString(s, x, y, r, g);
		else {
			Layout layout = null;
			TextPaint font = new TextPaint((currentFont == null)?canvasFont:(Paint)currentFont);
			if (maxWidth > 0) {
				TextUtils.TruncateAt trunc = null;
				if (maxHeight > 0) {
					if (lineBreak >=3 && lineBreak<= 5) {
						if (lineBreak == 2)
							trunc = TextUtils.TruncateAt.END;
						else if (lineBreak == 3)
							trunc = TextUtils.TruncateAt.START;
						else if (lineBreak == 4)
							trunc = TextUtils.TruncateAt.END;
						else if (lineBreak == 5) 
							trunc = TextUtils.TruncateAt.MIDDLE;
						// Ellipsizing is applied only when both limits are set, shortening s to
						// fit maxWidth before layout.
						s = TextUtils.ellipsize(s,new TextPaint(font),maxWidth,trunc).toString();
					}
				}
				layout = new StaticLayout(s, 0, s.length(), font, maxWidth, 
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, trunc, maxWidth);
			}
			Rect r0 = new Rect();
			font.getTextBounds(s, 0, s.length(), r0);
			int width,height;
			if (layout != null) {
				// Width is capped at the ink width so centring and right anchoring follow the
				// visible text.
				width = layout.getWidth(); if (width > r0.width()) width = r0.width();
				height = layout.getHeight();
			} else {
				height = r0.height();
				width = r0.width();
			}
			if (r == 0) r = 7;
			if (r >=1 && r<=3) y -= height;
			if (r >= 4 && r<=6) y -= height/2;
			if (r % 3 == 0) x -= width;
			if (r % 3 == 2) x -= width/2;
			if (layout == null) {
				// drawText positions the baseline, so adding the ink height treats y as the top of
				// the text.
				g.drawText(s,x,y+height,font);
			} else {
				g.save();
				g.translate(x,y);
				// Clipping is undone by restore along with the translation, leaving the canvas
				// state as it was.
				if (maxWidth > 0 && maxHeight > 0)
					g.clipRect(0,0,maxWidth,maxHeight);
				layout.draw(g);
				g.restore();
			}
		}
	}
	/**
	 * An index within range selects its existing canvas; a larger index grows both vectors up to
	 * it with new lw x lh bitmaps, index 1 as RGB_565 and others as ARGB_4444. Example: with one
	 * buffer, i = 3 creates buffers 1, 2 and 3 and selects 3.
	 */
	private Object setbuffer(int i) 
	{
		if (i >= 0 && i < buffers.size()) {
			g = canvass.elementAt(i);
		} else {
			Canvas cc = null;
			while (i >= buffers.size()) { 
				Bitmap _bitmap;
				_bitmap=Bitmap.createBitmap(lw, lh,(i==1)?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_4444);
				buffers.addElement(_bitmap);
				cc = new Canvas(_bitmap);
				canvass.addElement(cc);
			}
			g = cc;
		}
		return g;
	}
	/**
	 * Creates an off-screen ARGB_4444 buffer of any size and returns its index for later
	 * selection.
	 */
	private int addbuffer(int w,int h)
	{
		Bitmap _bitmap;
		_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		Canvas cc = new Canvas(_bitmap);
		buffers.addElement(_bitmap);
		canvass.addElement(cc);
		return buffers.size()-1;
	}
	/**
	 * Called when a cache key arrives. A requested resource table is loaded first; addResTable
	 * then calls back here after the key has left requestedPlist, so the registered callback fires
	 * on that second pass. The callback runs on the handler thread with the key as UTF-8 bytes and
	 * its param, and is removed afterwards; succ is not passed on.
	 */
	protected void requestResponsed(String key,int succ)
	{
		if (requestedPlist.contains(key)) 
		{
			synchronized(requestedPlist) { requestedPlist.remove(key);}
			addResTable(key);
		}
		else if (res_requests.containsKey(key)) {
			ViewCallback cb;
			synchronized(res_requests) {
				cb = res_requests.get(key);
			}
			if (cb != null) 
			{
				final String n = key;
				final ViewCallback cb1=cb;
				ViewUtils.runInHandlerThread(
					new Runnable(){
						@Override
						public void run() {
							callfunc(cb1.func,new Object[]{util.utf8_encode(n),cb1.param});
							synchronized(res_requests) {
								res_requests.remove(n);
							}
						}
					}
				);
			}
		}
	}
	
	private boolean existres(String key)
	 {
		return CacheManager.getGameCache().existResource(key);
	 }

	/**
	 * Whole content of the cached or bundled file, or null when neither has it.
	 */
	private byte[] loadres(String key) {
		CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
		return pf == null? null: IOUtils.dataFromStream(pf.openInput());
	}
	/**
	 * The callback is stored only when requestData returns true and func is a script function;
	 * otherwise nothing will fire for this key.
	 */
	private boolean request(String key,boolean force,Object func, Object param)
	{
		boolean ret = CacheManager.getGameCache().requestData(key, force);
		if (ret && func != null && (func instanceof ObjNative)) {
			ViewCallback cb = new ViewCallback();
			cb.func = (ObjNative)func;
			cb.param = param;
			synchronized(res_requests) {
				res_requests.put(key, cb);
			}
		}
		return ret;
	}
	/*加载资源表（只加载一次），完成后通过requestResponsed()通知回调。
	*/
	public void addResTable(String key)
	{
		// The key is recorded in loadedTable in the finally block even when parsing fails, so a
		// broken table is not parsed again.
		if (!loadedTable.contains(key))
		{
			boolean succ = true;
			try 
			{
				loadSpriteSheet(key);
			}
			catch(Exception e)
			{
				succ=false;
				return;
			} 
			finally 
			{
				loadedTable.add(key);
				final boolean si = succ; 
				// Posting with delay 0 lets the caller return first; requestResponsed then finds
				// the key outside requestedPlist and fires the caller's callback.
				ViewUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						requestResponsed(key, si?1:0);
					}
				},0);
			}
		}
	}
	/*加载资源表，需要传入资源表对应的key。
	 *（如果本地没有或者强制刷新，就先请求数据，数据返回后再调用addResTable()）
	 */
	private void loadResTable(String key,boolean force,ObjNative callback,Object param)
	{
		// The callback is registered before deciding, so it fires through requestResponsed whether
		// the table is loaded now or after download.
		if (callback != null) {
			ViewCallback cb = new ViewCallback();
			cb.func = callback;
			cb.param = param;
			synchronized(res_requests) {
				res_requests.put(key, cb);
			}
		}
		// Without force and with the resource present, the table is loaded at once; otherwise the
		// key is marked in requestedPlist so its arrival triggers addResTable.
		if(force==false&&CacheManager.getGameCache().existResource(key))
			addResTable(key);
		else {
			if (!requestedPlist.contains(key)) {
				synchronized(requestedPlist){
					requestedPlist.add(key);
				}
			}
			CacheManager.getGameCache().requestData(key, force);
		}
	}
	/**
	 * n is a resource name in UTF-8. With o == 1 the cached bytes are returned (null when absent);
	 * any other o returns the name bytes themselves when data exists and null when not, acting as
	 * an existence test.
	 */
	private Object fetch(byte[] n,int o )
	{
		String fn = util.utf8_decode(n);
		if (o == 1){
			n = CacheManager.getGameCache().data(fn);
		}else{
			if (CacheManager.getGameCache().data(fn) == null){
				n = null;
			}
		}
		return n;
	}
	/**
	 * Switches back to canvasFont and rebuilds its typeface from words in fontName: "bold italic"
	 * gives style 3, "bold" 1 and "italic" 2, matching Typeface's constants. size at or below 0
	 * keeps the current size, and a null name gives the plain default typeface.
	 */
	private void setfont(String fontName,int size)
	{
		currentFont = canvasFont;
		Typeface sysfont= Typeface.DEFAULT;
		int fonttype=0;
		if (size > 0) canvasFont.setTextSize(size);
		if (fontName != null) {
			fontName = fontName.toLowerCase();
			if (fontName.contains("bold italic")) fonttype = 3;
			else if (fontName.contains("bold")) fonttype = 1;
			else if (fontName.contains("italic")) fonttype = 2;
			if (fontName.contains("monospace")) sysfont = Typeface.MONOSPACE;
			else if (fontName.contains("serif")) sysfont = Typeface.SERIF;
			else if (fontName.contains("sans-serif")) sysfont = Typeface.SANS_SERIF;
			
		}
		canvasFont.setTypeface(Typeface.create(sysfont, fonttype));
	}
	/**
	 * null restores the 14 px bold default; any other object, a Paint or a vFont, becomes the
	 * current font as given.
	 */
	private void setfont(Object f)
	{
		if (f == null)  {
			canvasFont.setTextSize(14);
			canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
			currentFont = canvasFont;
		} else {
			currentFont = f;
		}
	}
	/**
	 * Creates a GL view covering the logical screen in actual pixels when none exists or the
	 * previous one was collected.
	 */
	private void checkglview() 
	{
		if (glview == null || glview.get() == null) {
			PGLView v = new PGLView(context);
			glview = new WeakReference<PGLView>(v);
			v.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int)(lw * scaleX), (int)(lh * scaleY),0,0));
			addView(v);
		}
	}

    /**
     * Script view type 5: wraps a WebViewController and registers it in tobeclosed so cleanup
     * closes it; drawCanvas lets function 85 snapshot it.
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
            
            GameEngine.this.tobeclosed.add(web);
        }
        
        
        /**
         * url is appended to the configured web host, so scripts pass a path relative to it.
         */
        public void openUrl(String url)
        {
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

    }

    /**
     * Function 85 casts any view to this interface to snapshot it, so every view class created by
     * v_create implements it.
     */
    interface ViewToImage
    {
        void drawCanvas(Canvas canvas);
    }

    /**
     * Holder made by function 194 and applied by function 173 property 1; size is in logical
     * pixels, style is a Typeface style, and a null name means the default family.
     */
    class ViewFont
    {
        int size = 14;
        int style = 0;
        String name = null;
    }

    /**
     * b selects the built-in, count is the number of arguments the built-in uses, and from is only
     * logged. Strings arrive and leave as UTF-8 byte arrays, flags are returned as Integer 1 or 0,
     * and fractional values travel as hundredths. Any exception inside, such as a wrong argument
     * type or a missing argument, is logged and turned into null.
     */
    private Object javafunc(int b, int count, Object param[], int from)
    {
        try
        {
            switch (b)
            {
            case 0: //sleep
            {
                // Busy-waits, yielding, until param[0] milliseconds have passed, so the calling
                // thread is blocked for that long.
                long stop = ((Number)param[0]).intValue() + System.currentTimeMillis();
                Thread.yield();
                while (stop > System.currentTimeMillis())
                    Thread.yield();
                return null;
            }
            case 1: //random
            {
                // The second argument picks one of the eight generators. With a range of 2 or more
                // the result lies in [0, range), e.g. nextInt -17 and range 5 give 17 % 5 = 2; a
                // range below 2 gives 0 and no arguments give the raw magnitude.
                int n = Math.abs(count > 1 ? rand[((Number)param[1]).intValue()].nextInt() : rand[0].nextInt());
                if (count > 0)
                {
                    int range = ((Number)param[0]).intValue();
                    n = range >= 2 ? n % range : 0;
                }
                return new Integer(n);
            }
            case 3: //new byte
            {
                // Keeps the low 8 bits, so 300 becomes 44.
                byte b2[] = new byte[1];
                b2[0] = (byte)((Number)param[0]).intValue();
                return b2;
            }
            case 4: //hex
            {
                // Lowercase hex with no prefix; negative values show their two's complement, so -1
                // gives "ffffffff".
                return Integer.toHexString(((Number)param[0]).intValue()).getBytes();
            }
            case 5: //range [from[,to[,step]]]
            {
                Vector v = new Vector();
                // Python-style: one argument n gives 0..n-1; otherwise start, end and an optional
                // step, e.g. (10, 0, -3) gives 10, 7, 4, 1. A step of 0 gives an empty vector.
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
                    for(int j = start; (step > 0 && j < end || step < 0 && j > end); j += step)
                        v.addElement(new Integer(j));
                }
                return v;
            }
            case 6: //time
            {
                // The cast keeps only the low 32 bits of the clock, so the value wraps and may be
                // negative; the optional divisor scales it, and 0 as divisor throws, giving null.
                int v = (int)System.currentTimeMillis();
                if (count != 0)
                    v /= ((Number)param[0]).intValue();
                return new Integer(v);
            }
            case 8: //sin
            {
                int n = ((Number)param[0]).intValue();
                // Degrees in, thousandths out: sin(210) is -500; cosine reuses the table through
                // sin(90 - n).
                return new Integer(sin(n));
            }
            case 9: //cos
            {
                int n = ((Number)param[0]).intValue();
                return new Integer(sin(90 - n));
            }
            case 12: //ret
            {
                // Returns its first argument unchanged.
                return param[0];
            }
            case 19: //delete a key from a game database
            {
                // The key is UTF-8 decoded; the result is 1 when the delete succeeded, 0 when not,
                // null when param[0] is not a database.
                if (param[0] instanceof PPYGameDatabase)
                {
                    PPYGameDatabase db = (PPYGameDatabase)param[0];
                    boolean ok = db.deleteKv(util.utf8_decode(param[1]));
                    return ok ? new Integer(1) : new Integer(0);
                }
                return null;
            }
            case 26: //split
            {
                byte source[] = (byte[])param[0];
                // One argument splits on runs of spaces, tabs and line breaks and drops empty
                // pieces: "  a b " gives a and b. With a separator, empty pieces are kept: "a,,b"
                // on "," gives a, "" and b.
                byte separator[] = count > 1 ? (byte[])param[1] : new byte[1];
                int max = count > 2 ? ((Number)param[2]).intValue() : 0;
                
                Vector result = new Vector();
                // max limits the number of pieces, with the remainder as the last one: "a,b,c" on
                // "," with max 2 gives a and b,c.
                while ((count <= 1 || max <= 0 || result.size() + 1 < max))
                {
                    int first = -1;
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
                        // In whitespace mode a separator at position 0 adds nothing, which merges
                        // consecutive blanks.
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
                // The remainder is added unless it is empty in whitespace mode.
                if (count > 1 || source.length > 0)
                    result.addElement(source);
                return result;
            }
            case 27: //join
            {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                // Writes the pieces of param[1] with param[0] between each pair; an empty vector
                // gives an empty array.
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
            case 28: //strip
            {
                byte source[] = (byte[])param[0];
                int start = 0;
                int end = source.length;
                
                // Trims spaces, tabs and line breaks from both ends: "  ab \n" becomes "ab";
                // all-blank input gives an empty array.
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
                // Negative start and end count from the end of source, Python style; end limits
                // where a match may start.
                int start = count > 2? ((Number)param[2]).intValue() : 0;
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
                        // find stops at the first match and rfind keeps scanning to return the
                        // last: "bc" in "abcabc" gives 1 and 4; -1 when there is none.
                        if (b == 29) break;
                    }
                }
                return new Integer(result);
            }
            case 31: //replace
            {
                byte source[] = (byte[])param[0];
                byte what[] = (byte[])param[1];
                byte replace[] = (byte[])param[2];
                // Replaces every non-overlapping occurrence from left to right.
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
                        // Skips past the inserted bytes so replacement text is never searched
                        // again: replacing "a" with "ba" in "aaa" gives "bababa".
                        i += replace.length - 1;
                    }
                }
                return source;
            }
            case 32: //pack by format: b byte, h short, i int, s string, o object
            {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                byte format[] = (byte[])param[0];
                Vector values = (Vector)param[1];
                int next = 0;
                // Little-endian packing: b one byte, h two, i four, s a two-byte length then the
                // bytes, o the util.dumps form; unknown format letters consume no value. Example:
                // "hi" with [258, 1] gives 02 01 01 00 00 00.
                for(int i = 0; i < format.length; i ++)
                {
                    if (format[i] == 'b')
                    {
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
                        // The length prefix holds 16 bits, so unpack reads back strings under
                        // 65536 bytes correctly.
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
            case 33: //unpack by format
            {
                byte format[] = (byte[])param[0];
                byte data[] = (byte[])param[1];
                // Mirror of pack: b gives 0..255, h 0..65535 and i a signed int; reading past the
                // end of data yields -1 bytes, so a missing b value comes back as -1.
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
                        // A shorter remainder than len leaves the tail of str as zero bytes.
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
                // Works on decoded characters, not bytes: from index 1, "héllo" gives "éllo"
                // although é takes two UTF-8 bytes.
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
                // Counts decoded characters, so "é" has length 1 although it is two bytes.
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
                // Vector of param[0] Integer zeros; 0 or a negative count gives an empty vector.
                for(int j = 0; j < ((Number)param[0]).intValue(); j ++)
                    v.addElement(new Integer(0));
                return v;
            }
            case 43: //send to room
            {
                // Message code 15 and the room come first, then every element of param.
                Vector data = new Vector();
                data.addElement(new Integer(15));
                data.addElement(new Integer(room));
                for(int i = 0; i < param.length; i ++)
                    data.addElement(param[i]);
                c.con.send(data);
                return null;
            }
            case 47: //md5
            {
                // Returns the text form produced by IOUtils.md5 as bytes; anything but a byte
                // array gives null.
                if (param[0] instanceof byte[])
                {
                    byte data[] = (byte[])param[0];
                    return IOUtils.md5(data).getBytes();
                }
                return null;
            }
            // Accepted ids that do nothing here and return null.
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
                // Shape built-ins draw on g with canvasFont's colour; x, y, w, h are in the
                // current canvas's coordinates.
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
                // A Paint's height is descent minus ascent, truncated: ascent -11.1 and descent
                // 2.9 give 14.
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
                // CNG4 takes seven integers when eight arguments are given, otherwise four plus an
                // optional fifth used only when exactly six arguments are given. A Bitmap with six
                // arguments is drawn stretched (x, y, anchor, w, h); with fewer, the anchor is
                // optional and 0 means top-left.
                if (param[0] instanceof CNG4)
                {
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
                // param[0] indexes buffers; the anchor defaults to 0 when only three arguments are
                // given.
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
                // Should run once per frame before the key checks, since it turns presses since
                // the previous poll into keyState.
                getKeyState();
                return null;
            }
            case 72: //load image from game cache
            {
                // Builds a CNG4 from cached bytes and buffers it unless a second argument of 0 is
                // given; null when the name is not cached.
                byte con[] = CacheManager.getGameCache().data(util.utf8_decode(param[0]));
                if (con != null)
                {
                    CNG4 cng = new CNG4(con);
                    if (count == 1 || ((Number)param[1]).intValue() != 0) 
                        cng.buffer(-1, -1);
                    return cng;
                }
                else
                    return null;
            }
            case 73: //translate
            {
                // The translation accumulates on g until the canvas is restored elsewhere.
                g.translate(((Number)param[0]).intValue(), ((Number)param[1]).intValue());
                return null;
            }
            case 74: //buffer
            {
                // Forwards to buffer on CNG4 or vFont; for a vFont, a byte array second argument
                // is decoded to a String first.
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
                // No arguments return the shared canvasFont paint itself; one argument builds a
                // vFont from cached bytes, or null when absent.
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
                // The arguments are reordered: param[2] comes first and param[1] is narrowed to a
                // byte.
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
                // Unlike function 64, this intersects with the current clip, and its third and
                // fourth arguments are the right and bottom edges, not width and height.
                g.clipRect(((Number)param[0]).intValue(), ((Number)param[1]).intValue(), 
                        ((Number)param[2]).intValue(), ((Number)param[3]).intValue());
                return null;
            }
            case 81: //random seed
            {
                // param[0] is the seed and param[1] the generator index 0..7.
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
                // Message code 58, then room, gameid and foescore, then every argument.
                Vector data = new Vector();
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
                // The optional second argument picks 0 ARGB_8888, 1 ARGB_4444 or 2 RGB_565,
                // default ARGB_4444.
                int optype = 1;
                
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
                    // Goes through the bitmap cache under current_matrix, so it returns null when
                    // the resource is not in cache or bundle.
                    return resname2Bitmap(uri, bitmapconfig, current_matrix);
                }
                else if(param[0] instanceof View) {
                    View v = (View)param[0];
                    // Uses the view's current size; a view not laid out yet has 0 width or height,
                    // createBitmap throws and the built-in returns null.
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
                    // Label arguments: [player index, x, y, text size, background colour, unused
                    // slot, width, height]; width defaults to 200 and height to 100 logical
                    // pixels, and all placement is scaled.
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
                                // canvasFont's size is set to the label size around the measuring
                                // calls and restored afterwards, so drawing code is not affected.
                                float oldsize = canvasFont.getTextSize();
                                canvasFont.setTextSize(textSize);
                                // shorten the name with "..." until it fits the width
                                if (c.fontstringWidth(text) > width)
                                {
                                    // Starts the search near width / fw characters, where fw is
                                    // one eighth of the sample string's width minus 1; e.g. width
                                    // 200 and fw 9 start at 22 characters, then grow while still
                                    // fitting and shrink while too wide.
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
                    // The first call sends request code 72 and marks the score pending by moving
                    // to MIN_INT + 1, returning MIN_INT. Calls while pending return MIN_INT. Once
                    // _userScore holds another value, the next call returns it and resets to
                    // MIN_INT, so the call after that requests again.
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
                // Builds the panel on the handler thread: a 250 x 250 web view with the player's
                // info page and a close button, centred in the engine view; closing removes the
                // panel and closes its controller.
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
                            
                            layout.addView(x, new AbsoluteLayout.LayoutParams(250, 300, (layout.getWidth() - 250) / 2, (layout.getHeight() - 250 - 50) / 2));
                        }
                    }
                });
                return null;
            }
            case 92: //relive
            {
                // Message code 73 and the room, then every argument.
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
                // finish runs later on the handler thread and checks the activity again, since it
                // may be gone by then.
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
                // param[0] is the score to keep; the remaining arguments are decoded to strings
                // for the quit message.
                if (param[0] instanceof Number) {
                    final int quitscore = LangUtils.intValue(param[0]);
                    final Vector quitv = new Vector();
                    for (int i = 1; i < param.length; i ++) 
                        quitv.add(util.utf8_decode(param[i]));
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            // The dialog is skipped when the engine has been replaced or moved to
                            // another room since the call.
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
                                                // Attribute bit 2 keeps the best score locally and
                                                // reports it with code 68 when the connection state
                                                // is 2; in any other state the activity is finished
                                                // and a reconnect dialog is shown.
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
                                                        PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
                                                    }
                                                }
                                                else if ((gameattribute & 4) > 0) {
                                                    Vector vv = quitv;
                                                    // Inserting at 0 twice builds [35, room,
                                                    // strings...].
                                                    vv.insertElementAt(new Integer(room), 0);
                                                    vv.insertElementAt(new Integer(35), 0);
                                                    c.con.send(vv);
                                                    Papaya.getWebGameBridge().callJS(LangUtils.format("joingametable(%d, 5)", room));
                                                }
                                                // The script's quitGameCallback runs after either
                                                // branch once the user confirms.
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
                // Runs on the UI thread because the label is a view in the activity's layout.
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
                // Arguments: [tag, message, icon, up to three button labels]; a click calls the
                // script's alertClicked with the tag, the button index 0..2 and the label.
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
                // Sends the quit message for the game's attributes, runs quitGameCallback and
                // finishes the activity, then picks a page from param[0]: keywords map to lobby,
                // score, hall of fame and purchase pages, and anything else opens param[0] itself.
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
                if (url.contains("gamelobby")) {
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
                    // For "openmarket", the external URI is the text from character 11 on, and the
                    // hall of fame page is opened as well.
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
                    // Negative indexes are not checked here and throw, which javafunc turns into
                    // null.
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
                // 1 when room attribute bit 0x400 is set, else 0.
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
                // An optional UTF-8 item argument is passed on to the purchase call.
                if (count >= 1)
                    PPYBillingManager.getBilling().purchase(context, this, util.utf8_decode(param[0]));
                else
                    PPYBillingManager.getBilling().purchase(context, this);
                return null;
            }
            case 109: //open url in a web dialog
            {
                final String url = util.utf8_decode(param[0]);
                // The dialog is created and shown on the handler thread, after which the URL is
                // opened in it.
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
            case 111: //new SND
            {
                // An empty name or a missing file gives null. The player is prepared synchronously
                // on the calling thread and tracked in medias for pause and cleanup; failures are
                // logged and give null.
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
                    // A second argument of -1 makes the MediaPlayer loop.
                    if (param.length > 1 && param[1] instanceof Number && ((Number)param[1]).intValue() == -1)
                        mp.setLooping(true);
                }
                else if (param[0] instanceof PPYSound)
                {
                    try
                    {
                        PPYSound sd = (PPYSound)param[0];
                        // Optional overrides in order: loop, left and right volume in percent (50
                        // becomes 0.5), priority and rate in percent; missing ones come from the
                        // PPYSound.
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
                        // Only looping players are tracked, for pauseSound, resumeSound and
                        // cleanup.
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
                        // The timer is taken out and queued again because PriorityQueue does not
                        // reorder an element whose next changes in place. One argument restarts
                        // after interval; otherwise param[1] milliseconds from now.
                        timers.remove(vt);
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

                    // MediaPlayer.pause runs on the handler thread.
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
                        // Parks the timer 30 days ahead, 2,592,000,000 ms, which exceeds int
                        // range, so 24L keeps the arithmetic in long; function 112 brings it back.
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
                    // A stopped MediaPlayer needs prepare (function 119) before it can start
                    // again.
                    mp.stop();

                }
                else if (param[0] instanceof PPYSoundPlayer)
                {
                    try
                    {
                        int pid = ((PPYSoundPlayer)param[0]).getPlayID();
                        // Removed from tracking before the stream is stopped.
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
                        // Removed from the queue only; the object stays usable and function 112
                        // can queue it again.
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
                    // The player is forgotten and released, so it cannot be used afterwards.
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
                    // The database is dropped through the manager.
                    PPYGameDatabaseManager.getInstance().dropDB((PPYGameDatabase)param[0]);
                }
                return null;
            }
            case 116: //isplaying
            {
                if (param[0] instanceof MediaPlayer)
                {
                    // 1 or 0 for a MediaPlayer; null for other objects.
                    return ((MediaPlayer)param[0]).isPlaying() ? new Integer(1) : new Integer(0);
                }
                return null;
            }
            case 117: //getLen
            {
                if (param[0] instanceof MediaPlayer)
                {
                    // Duration and position are in milliseconds.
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
                // A negative index returns the engine view's drawing cache; a valid buffer index
                // returns an ARGB_4444 copy, so later drawing into the buffer does not change it.
                // No argument gives null.
                if(count > 0) {
                    int index = LangUtils.intValue(param[0]);
                    if(index < 0) {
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
                // PNG when the format is "png", JPEG for anything else; quality defaults to 40.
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
                    // Inserts the bitmap into the device gallery with fixed title and description.
                    MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "Snapshot", "Saved snapshot");
                }
                return null;
            }
            case 128: //dbget
            {
                if (param[0] instanceof PPYGameDatabase)
                {
                    PPYGameDatabase db = (PPYGameDatabase)param[0];
                    // One key returns its value; several keys return a vector of values in
                    // argument order.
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
                // A second argument of 0 addresses the game cache; otherwise the name is resolved
                // inside file_path.
                boolean cache = count > 1 ? ((Number)param[1]).intValue() == 0 : false;
                if (cache)
                {
                    CacheFileDescriptor fd = new CacheFileDescriptor(file);
                    return fd;
                }
                else
                {
                    // Names that resolve outside the game's folder, such as "../x", give null.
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
                    // 1 when the file exists, else 0.
                    return fd.exist() ? new Integer(1) : new Integer(0);
                }
                return null;
            }
            case 153: //file info: 0 is directory, 1 size
            {
                if (param[1] instanceof CacheFileDescriptor)
                {
                    // op 0 reports isDirectory as an Integer and op 1 the size; other ops give
                    // null.
                    int op = ((Number)param[0]).intValue();
                    CacheFileDescriptor fd = (CacheFileDescriptor)param[1];
                    if (op == 0)
                    {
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
                    // op follows the C_FILE numbers: write takes bytes in param[2], move and copy
                    // take a destination descriptor in param[2], and mkdir an optional mode;
                    // results are 1 or 0 except read and list.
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
                    // Names may be given directly or in vectors one level deep; other values are
                    // ignored.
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
                // Descriptor for a cached or bundled resource, or null.
                CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
                return pf;
            }
            case 159:
            {
                String key = util.utf8_decode(param[0]);
                CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
                // Whole file content, or null when the resource is absent.
                return pf != null ? IOUtils.dataFromStream(pf.openInput()) : null;
            }
            case 160:
            {
                String key = util.utf8_decode(param[0]);
                // Decoded image from the game cache for the given key.
                Bitmap img = CacheManager.getGameCache().resourceImage(key);
                return img;
            }
            case 162: //(view type, layout) or (view type, x, y, width, height)
            {
                // The view is created but not attached. The layout vector is [x, y, w, h] in
                // logical pixels, multiplied by the scale: with scale 1.5, [10, 20, 100, 50]
                // becomes x 15, y 30, w 150, h 75. Any other argument shape gives a zero-size view
                // at 0, 0.
                View v = v_create((Integer)param[0]);
                if (count == 2 && param[1] instanceof java.util.Vector)
                {
                    Vector y = (Vector)param[1];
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
                // Returns the engine itself, the root that script views are added to.
                return this;
            }
            case 164: //add child view
            {
                ((ViewGroup)param[0]).addView((View)param[1]);
                // Returns the parent so calls can be chained.
                return param[0];
            }
            case 165: //(parent, view type, layout) or (parent, view type, x, y, width, height)
            {
                // Like function 162 with a leading parent argument; the new view is also added to
                // that parent.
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
                
                // Children in index order, which is also drawing order.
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
                    // With one argument returns logical [x, y, w, h] by dividing the layout values
                    // by the scale (lp.x 150 at scale 1.5 reads 100); the root reports 0, 0 and
                    // the logical screen size. Setters accept a vector [x, y, w, h], (x, y)
                    // keeping the current size, or (x, y, w, h).
                    if (count == 1)
                    {
                        Vector r = new Vector();
                        if (v == this)
                        {
                            r.add(Integer.valueOf(0));
                            r.add(Integer.valueOf(0));
                            r.add(Integer.valueOf(lw));
                            r.add(Integer.valueOf(lh));
                        }
                        else
                        {
                            // The cast works for views laid out by these built-ins; other
                            // LayoutParams types throw and give null.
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
                    // Reads or sets a view's logical size, keeping its position; for a Bitmap
                    // returns its pixel size.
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
                    // Setting places the view so its centre lands on the logical point: centre x
                    // 100 at scale 1.5 with width 60 gives x = 150 - 30 = 120.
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
                            r.add(Integer.valueOf((int)((lp.x + lp.width / 2) / scaleX)));
                            r.add(Integer.valueOf((int)((lp.y + lp.height / 2) / scaleY)));
                        }
                        return r;
                    }
                    else if (count == 2 && param[1] instanceof Vector)
                    {
                        Vector y = (Vector)param[1];
                        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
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
                    // Reads return the text as UTF-8 bytes; setting returns the view.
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
                            // Reads return [rgb, alpha] for colours set through this call, e.g.
                            // 0x80FF0000 gives [0xFF0000, 128], and [0, 0] when none was set here.
                            if (bgcolors.containsKey(v))
                            {
                                int color = bgcolors.get(v).intValue();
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
                                // Several arguments are treated as colour components, one argument
                                // as a single value; both go through translate_color.
                                color = translate_color(components);
                            }
                            else
                                color = translate_color(param[2]);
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
                            // The returned font carries only the logical size; style and name are
                            // not read back.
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
                            // 3, 1 and 5 are Gravity.LEFT, CENTER_HORIZONTAL and RIGHT; gravity
                            // combined with other bits reads as 0, and setting replaces any
                            // vertical gravity.
                            int gravity = ((TextView)v).getGravity();
                            int align;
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
                            // Values 0..6 select a scale type and anything else leaves it
                            // unchanged.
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
                            // Replaces every existing input filter with a single length limit.
                            filters[0] = new InputFilter.LengthFilter((Integer)param[2]);
                            text.setFilters(filters);
                        }
                        return v;
                    }
                    if (prop == 6)
                    {
                        // Raw InputType bits are read and written unchanged.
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
                        // null removes the filter; a vector gives colour-matrix entries in
                        // hundredths, so 100 means 1.0 and a full matrix needs 20 entries.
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
                    // type is a bit mask; each set bit gets the same callback, or loses its
                    // callback when param[2] is null. Example: type 5 registers for down (1) and
                    // up (4).
                    int type = (Integer)param[1];
                    HashMap<Integer, ViewCallback> cc;
                    if (callbacks.containsKey(v))
                        cc = callbacks.get(v);
                    else
                    {
                        cc = new HashMap<Integer, ViewCallback>();
                        callbacks.put(v, cc);
                    }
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
                ViewTimer vt = new ViewTimer();
                // Arguments: interval ms, callback, optional param, optional start delay ms,
                // optional repeat count; a repeat of 0 from the script means forever. The returned
                // timer is the handle for functions 112 to 114.
                vt.interval = (Integer)param[0];
                vt.callback = (ObjNative)param[1];
                if (count >= 3) vt.param = param[2];
                int start = count >= 4 ? ((Integer)param[3]).intValue() : 0;
                vt.next = System.currentTimeMillis() + start;
                if (count >= 5) vt.repeat = (Integer)param[4];
                if (vt.repeat == 0) vt.repeat = -1;
                timers.add(vt);
                return vt;
            }
            case 176: //timer repeats
            {
                ViewTimer vt = (ViewTimer)param[0];
                // 1 while a positive repeat count remains; timers that repeat forever report 0.
                return vt.repeat > 0 ? new Integer(1) : new Integer(0);
            }
            case 177: //(notify, start, param) one-shot timer
            {
                // Fires once after the delay with interval 0 and repeat 1; returning null leaves
                // the script no handle to stop it.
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
                // 1 when the cache expired the resource, else 0.
                return (CacheManager.getGameCache().expireResource(uri)) ? new Integer(1) : new Integer(0);
            }
            case 193: //(view, display)=>display
            {
                if (param[0] instanceof View)
                {
                    // With one argument reads visibility as 1 or 0; setting 1 shows the view and
                    // any other value makes it GONE so it takes no layout space.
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
                // Accepts (size), (size, style) or (size, name[, style]); size defaults to 14.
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
                        // Spec 0 is UNSPECIFIED, so the view reports its natural size; ImageViews
                        // have that size multiplied by the scale, other views take it as measured.
                        // The position is kept.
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
                        // A width of -1 leaves width unconstrained; any other value is an exact
                        // logical width after scaling.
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
                    // Re-adding at index 0 draws the view first, behind its siblings; its
                    // LayoutParams are kept.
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
                        // The cast to BitmapDrawable throws for other drawables, which javafunc
                        // turns into null.
                        Drawable d = ((ImageView)v).getDrawable();
                        if (d != null)
                            return ((BitmapDrawable)d).getBitmap();
                        return null;
                    }
                    if (count == 2 && param[1] == null)
                    {
                        // Every setter first drops pending image and frame requests for the view
                        // so a late load cannot overwrite the new image.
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
                        // A bitmap already cached under current_matrix is applied at once;
                        // otherwise a request is queued for tick.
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
                            // The 0 marks not yet requested; tick sets it to 1 after asking the
                            // cache.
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
                        // Arguments after the view are frames: a null, name or bitmap followed by
                        // its duration in ms; other integers are copied singly as markers, 0..2
                        // setting the format for later names, 3 tiling the next image with two
                        // tile-mode indexes after it, and 4 meaning lazy.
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
                        // The last argument is the repeat count only when no frame pair consumed
                        // it: (view, "a", 100, "b", 100) defaults to 1, while a sixth argument 0
                        // makes it loop.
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
                        // One argument stops any running animation on the view.
                        v.clearAnimation();
                        return v;
                    }
                    final View av = v;
                    final AnimationSet as = new AnimationSet(true);
                    // Animation arguments join the set, an Interpolator is shared by the set, -1
                    // restarts the set from its end listener for an endless loop, and any other
                    // integer is a repeat count.
                    for(int i = 1; i < count; i ++)
                    {
                        if (param[i] instanceof Animation)
                            as.addAnimation((Animation)param[i]);
                        else if (param[i] instanceof Interpolator)
                            as.setInterpolator((Interpolator)param[i]);
                        else if (param[i] instanceof Integer)
                        {
                            int cnt = (Integer)param[i];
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
                // Angles in degrees, pivot in logical pixels scaled to actual ones, then start
                // offset and duration in ms.
                float from_deg = ((Integer)param[0]).intValue();
                float to_deg = ((Integer)param[1]).intValue();
                float px = scaleX * ((Integer)param[2]).intValue();
                float py = ((Integer)param[3]).intValue() * scaleY;
                Animation an = new RotateAnimation(from_deg, to_deg, px, py);
                an.setStartOffset(((Integer)param[4]).intValue());
                an.setDuration(((Integer)param[5]).intValue());
                return an;
            }
            case 201: //scale animation
            {
                // Scale factors in percent, so 100 means unchanged; the pivot is scaled like
                // positions.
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
                // Alpha in percent: 100 opaque, 0 invisible.
                float fromAlpha = (float)(((Integer)param[0]).intValue() * 0.01);
                float toAlpha = (float)(((Integer)param[1]).intValue() * 0.01);
                Animation an = new AlphaAnimation(fromAlpha, toAlpha);
                an.setStartOffset(((Integer)param[2]).intValue());
                an.setDuration(((Integer)param[3]).intValue());
                return an;
            }
            case 203: //translate animation
            {
                // Distances in logical pixels, scaled to actual pixels.
                float fromX = scaleX * ((Integer)param[0]).intValue();
                float toX = scaleX * ((Integer)param[1]).intValue();
                float fromY = scaleY * ((Integer)param[2]).intValue();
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
                // Factor in hundredths, default 1.0; CycleInterpolator reads its argument as
                // cycles in hundredths, so 200 means two cycles.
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
                        // Font size is scaled; further arguments set alpha and system colour, and
                        // the rest are appended to the colour list, which is not cleared first.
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
                // One argument unregisters; a function as second argument registers it.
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
                        // 1 requests focus and any other value clears it.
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
                        // Sets both flags so the view stays focusable in touch mode too.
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
                // Arguments: [tag, message, icon, label1, callback1, label2, callback2, label3,
                // callback3]; each callback gets the tag, its button index and its label bytes.
                final Vector alerts = new Vector();
                for (int i = 0; i < param.length; i ++)
                    alerts.add(param[i]);
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(RR.stringID("note"))
                        .setIcon(LangUtils.intValue(alerts.get(2))).setMessage(util.utf8_decode(alerts.get(1)))
                        .create();
                int button = 0;
                for (int i = 3; i < alerts.size() && button < 3; i += 2, button ++)
                {
                    final int ti = i;
                    final int tj = button;
                    if (tj == 0)
                    {
                        // setButton, setButton2 and setButton3 fill the positive, negative and
                        // neutral buttons.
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
                // Without arguments the logical size becomes the display size; otherwise the given
                // width and height. onSizeChanged then derives the scale from the display size:
                // display 480 x 800 with logical 320 x 480 gives 1.5 and about 1.667.
                int w = wm.getDefaultDisplay().getWidth();
                int h = wm.getDefaultDisplay().getHeight();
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
                
                // Indexes Shader.TileMode in declaration order: 0 CLAMP, 1 REPEAT, 2 MIRROR, with
                // 2 as default.
                bd.setTileModeX(Shader.TileMode.values()[count > 1 ? ((Integer)param[1]).intValue() : 2]);
                bd.setTileModeY(Shader.TileMode.values()[count > 2 ? ((Integer)param[2]).intValue() : 2]);

                return bd;
            }
            case 222: //gradient drawable
            {
                // The orientation is an index into GradientDrawable.Orientation; each later
                // argument is one colour.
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
                // Several arguments form one colour from components; one argument is a single
                // colour.
                if (count > 1)
                {
                    Vector components = new Vector();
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
                // Truncates toward zero; a negative input gives NaN, which the int cast turns into
                // 0.
                int result = (int)Math.sqrt(value);
                return result;
            }
            case 226: //setMatrix
            {
                Matrix matrix = (Matrix)param[0];
                // null returns to untransformed loading; images loaded afterwards are transformed
                // and cached under this matrix.
                current_matrix = matrix;
                return matrix;
            }
            case 227: //new matrix
            {
                if (count == 1 && param[0] instanceof Vector)
                {
                    // Nine values in hundredths, row-major, so the identity is 100, 0, 0, 0, 100,
                    // 0, 0, 0, 100.
                    Matrix matrix = new Matrix();
                    Vector vect = (Vector)param[0];
                    float values[] = new float[9];
                    for(int i = 0; i < values.length; i ++)
                    {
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
                    // Inverts in place; a non-invertible matrix is left unchanged and null is
                    // returned.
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
                    // Post-concatenation applies t after the existing transform.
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
                    // Degrees in hundredths, so 9000 is 90 degrees; the optional pivot is in
                    // pixels and is not scaled.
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
                    // Factors in hundredths with an optional pivot in unscaled pixels.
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
                    // Skew factors in hundredths with an optional pivot in unscaled pixels.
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
                    // Offsets in unscaled pixels.
                    matrix.postTranslate(((Integer)param[1]).intValue(), ((Integer)param[2]).intValue());
                    return matrix;
                }
                return null;
            }
            case 271: //system constants
            {
                Object ret = null;
                // Indexes 0..15 are Build fields, 16..20 the GL details, 22 the timer count, 23
                // and 24 native counts; unlisted indexes give null.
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
                
                // String results go back as UTF-8 bytes; numeric ones stay Integer.
                if (ret instanceof String)
                    ret = util.utf8_encode((String)ret);
                
                return ret;
            }
            case 272: //color filter
            {
                if (count >= 1 && param[0] instanceof Vector)
                {
                    // Twenty colour-matrix entries in hundredths, given as a vector or as twenty
                    // arguments.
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
                        // Vibrates for param[0] ms on a separate thread so the caller does not
                        // wait.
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
                    // Escaping and unescaping use the request manager's helpers and return UTF-8
                    // bytes.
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
                    // Non-null post data (param[2]) sends a post with optional integer option and
                    // extra value; otherwise a plain request with optional callback, option and
                    // extra.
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
                    // The same request with its second flag set to true.
                    return this.requestManager.add(LangUtils.utf8_decode(param[0]), true, count > 1 ? ((ObjNative)param[1]) : null);
                }
                return null;
            }
            case 353: //cancel httprequests
            {
                // Each argument is an integer id passed to cancel.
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
                // Defaults to uid 20; acts only while the engine is current for this room and
                // attribute bit 4 is set, sending code 88 and running quitGameCallback.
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
                // No arguments open slot 0 for this game; one integer opens that server slot;
                // (server, name) opens a named database.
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
                    // Takes (db, key, value) or (db, k1, v1, k2, v2, ...); an even argument count
                    // is only logged.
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
                    // Sub-entries start at index 3 whether or not param[2] is a Bitmap icon; any
                    // failure gives null.
                    if (count >= 2)
                    {
                        PPYMenu menu = new PPYMenu(util.utf8_decode(param[0]));
                        if (param[1] instanceof ObjNative)
                            menu.setAction((ObjNative)param[1]);
                        if (count >= 3)
                        {
                            if (param[2] instanceof Bitmap)
                                menu.setIcon((Bitmap)param[2]);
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
                    // Replaces the activity's menu list; arguments that are not menus are skipped.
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
                // Sends message code 510 with the script name.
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
                // 1 or 0 while the activity exists, null otherwise.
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
                            // A negative sample id means loading failed and gives null.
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
                        // Resumes a stream paused by function 113.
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
                // A second argument of 1 is passed to loadResTable as force, fetching the table
                // again even when cached.
                boolean append = count > 1 && ((Integer)param[1]).intValue() == 1;
                ObjNative cb = count > 2 ? (ObjNative)param[2] : null;
                Object cbParam = count > 3 ? param[3] : null;
                
                loadResTable(key, append, cb, cbParam);
                
                return null;
            }
            case 379: //parse xml file
            {
                String key = util.utf8_decode(param[0]);
                // A second argument of 1 treats key as a resource name; otherwise key is the XML
                // text itself.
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
                    // Needs at least category and action; the label defaults to a single space and
                    // the value to 0.
                    String label = count > 2 ? LangUtils.utf8_decode(param[2]) : " ";
                    int tracker_value = count > 3 ? (Integer)param[3] : 0;
                    GATrackWrapper.gameTrackEvent(category, action, label, tracker_value);
                }
                return null;
            }
            case 474: //(title, x, y, w, callback, param) charge
            {
                String title = LangUtils.utf8_decode(param[0]);
                // The callback is stored before the charge screen is shown, so it is in place when
                // the screen reports back.
                CanvasActivity.instance.setChargeCallback((ObjNative)param[4], count > 5 ? param[5] : null);
                ViewUtils.showCharge(CanvasActivity.instance, title, (Integer)param[1], (Integer)param[2], (Integer)param[3]);
                return new Integer(1);
            }
            default:
            {
                // Unknown ids are logged with their argument count and return null.
                LogUtils.w("unknown built-in func for %d %d %s PC:%d", Integer.valueOf(b), Integer.valueOf(count), param,
                        Integer.valueOf(from));
                return null;
            }
            }
        }
        catch (Exception e)
        {
            // Any failure inside a built-in ends here and the caller gets null.
            LogUtils.e(e, "exception in func PC:%d", Integer.valueOf(from));
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops a
     * sibling from matching, e.g. base .../12 must not accept .../123/x; an IOException counts as
     * outside.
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
    /**
     * Script view type 4: single-line input whose text size is 14 logical pixels times scaleX.
     */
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

    /**
     * Parses a sprite-sheet plist: metadata.textureFileName names the image, and each entry under
     * frames yields [image, x, y, w, h, sourceW, sourceH, offsetX, offsetY]. Each entry is
     * registered under "<key>/<frame>" and "sheets/<frame>", so a later sheet replaces same-named
     * frames under "sheets/". A missing texture name registers nothing, and any failure is logged
     * after the frames already registered.
     */
    public void loadSpriteSheet(String key) {
        try {
            PListXMLHandler handler = new PListXMLHandler();
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(handler);

            parser.parse(CacheManager.getGameCache().cacheOrBundleFD(key).openInput());

            PList pl = ((PListXMLHandler)parser.getHandler()).getPlist();
            byte[] imageName = null;
            Map<String, PListObject> rootMap = ((PDict)pl.getRootElement()).getConfigMap();

            Map<String, PListObject> m1 = ((PDict)rootMap.get("metadata")).getConfigMap();

            PListObject po = m1.get("textureFileName");
            if (po != null) {
                imageName = util.utf8_encode(((PString)po).getValue());
            }

            m1 = ((PDict)rootMap.get("frames")).getConfigMap();
            if (m1 != null && imageName != null) {
                for (String keys : m1.keySet()) {
                    PListObject po1 = m1.get(keys);

                    String frame = ((PString)((PDict)po1).getConfigMap().get("frame")).getValue();
                    // Braces are stripped so "{{2,4},{30,40}}" splits into 2, 4, 30, 40.
                    frame = frame.replace("{", "").replace("}", "");
                    String li[] = frame.split(",");

                    Vector v = new Vector(5);
                    v.add(imageName);
                    v.add(Integer.parseInt(li[0].trim()));
                    v.add(Integer.parseInt(li[1].trim()));
                    v.add(Integer.parseInt(li[2].trim()));
                    v.add(Integer.parseInt(li[3].trim()));

                    String sourceSize = ((PString)((PDict)po1).getConfigMap().get("sourceSize")).getValue();
                    sourceSize = sourceSize.replace("{", "").replace("}", "");
                    li = sourceSize.split(",");
                    v.add(Integer.parseInt(li[0].trim()));
                    v.add(Integer.parseInt(li[1].trim()));

                    String sourceColorRect = ((PString)((PDict)po1).getConfigMap().get("sourceColorRect")).getValue();
                    sourceColorRect = sourceColorRect.replace("{", "").replace("}", "");
                    li = sourceColorRect.split(",");
                    v.add(Integer.parseInt(li[0].trim()));
                    v.add(Integer.parseInt(li[1].trim()));

                    putrestable(LangUtils.utf8_encode(key + "/" + keys), v);
                    putrestable(LangUtils.utf8_encode("sheets/" + keys), v);
                }
            }
        } catch (Exception ex) {
            LogUtils.w("Failed to load sprite sheet %s, error: %s", key, ex.toString());
        }
    }

    /**
     * Returns {root name: node}, where a node map may hold "#attributes", "#text" and "#children"
     * (a list of one-entry maps {child name: node} in document order). Keys and text are UTF-8
     * bytes; a missing file or a parse error gives null.
     */
    private HashMap parseXML(String key, boolean fromfile) {
        HashMap ret = null;

        if (fromfile && !CacheManager.getGameCache().existResource(key)) {
            LogUtils.w("Cannot parse non-existance xml:%s", key);
        } else {
            ret = new HashMap();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc;
                if (fromfile) {
                    doc = builder.parse(CacheManager.getGameCache()
                            .cacheOrBundleFD(key).openInput());
                } else {
                    StringBufferInputStream is = new StringBufferInputStream(key);
                    doc = builder.parse(is);
                }

                Element root = doc.getDocumentElement();

                ret.put(util.utf8_encode(root.getNodeName()), getSubNode(root));
            } catch (Exception ex) {
                LogUtils.w("Failed to parse xml:%s  error: %s", key, ex
                        .toString());
                ret = null;
            }
        }
        return ret;
    }

    private HashMap getSubNode(Node root) {
        HashMap ret = new HashMap();

        if (root.hasAttributes()) {
            NamedNodeMap nnm = root.getAttributes();
            HashMap attr = new HashMap();
            for (int i = 0; i < nnm.getLength(); i++) {
                attr.put(util.utf8_encode(nnm.item(i).getNodeName()), util.utf8_encode(nnm.item(i).getNodeValue()));
            }
            ret.put(util.utf8_encode("#attributes"), attr);
        }

        NodeList nl = root.getChildNodes();
        Vector subs = new Vector();

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                HashMap ss = new HashMap();
                ss.put(util.utf8_encode(node.getNodeName()), getSubNode(node));
                subs.add(ss);
                break;
            // Blank text nodes are skipped, and a later text node overwrites an earlier one, so
            // only the last non-blank text is kept.
            case Node.TEXT_NODE:
                if (node.getNodeValue() != null
                    && node.getNodeValue().trim().length() > 0) {
                    ret.put(util.utf8_encode("#text"), util.utf8_encode(node.getNodeValue()));
                }
                break;
            default:
                break;
            }
        }

        if (subs.size() > 0) {
            ret.put(util.utf8_encode("#children"), subs);
        }

        return ret;
    }
    /**
     * The Android listener is registered only when a slot goes from empty to set and unregistered
     * only when it goes back, so replacing a callback keeps one registration. Types 1
     * (accelerometer) to 8 (proximity) use SensorManager at game rate and id 0 uses the location
     * listener on the handler thread; ids of 10 or more throw.
     */
    private void register_sensor(int sid, ObjNative cb) {
        synchronized (sensors) {
            ObjNative oldcb = sensors[sid];
            if (oldcb == null && cb != null) {
                if (sid >= Sensor.TYPE_ACCELEROMETER && sid <= Sensor.TYPE_PROXIMITY) {
                    SensorManager sensorMgr = (SensorManager) CanvasActivity.instance
                    .getSystemService(Context.SENSOR_SERVICE);
                    sensorMgr.registerListener(this, sensorMgr
                                               .getDefaultSensor(sid),
                                               SensorManager.SENSOR_DELAY_GAME);
                } else if (sid == 0) { // the position, through onPositionChanged
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            PPYLocationListener.getInstance().register(GameEngine.this);
                        }
                    });
                }
            }
            if (oldcb != null && cb == null) {
                if (sid >= Sensor.TYPE_ACCELEROMETER && sid <= Sensor.TYPE_PROXIMITY) {
                    SensorManager sensorMgr = (SensorManager) CanvasActivity.instance
                    .getSystemService(Context.SENSOR_SERVICE);
                    sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(sid));
                } else if (sid == 0) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            PPYLocationListener.getInstance().unregister(GameEngine.this);
                        }
                    });
                }
            }
            sensors[sid] = cb;
        }
    }

    /**
     * The position callback receives (0, lat, lng); the locks are taken in the same order as in
     * onSensorChanged.
     */
    public void onPositionChanged(int lat, int lng) {
        final int i = 0;
        synchronized (this) {
            synchronized (sensors) {
                ObjNative cb = sensors[i];
                if (cb != null) {
                    callfunc(cb, new Object[] { i, lat, lng });
                }
            }
        }
    }

    /**
     * Callback arguments are the sensor type and each value times 1000, truncated, so 9.81 becomes
     * 9810.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        final int i = e.sensor.getType();
        synchronized (this) {
            synchronized (sensors) {
                ObjNative cb = sensors[i];
                if (cb != null) {
                    Object[] param = new Object[e.values.length + 1];
                    param[0] = i;
                    for (int j = 0; j < e.values.length; j++) {
                        param[j + 1] = (int)(e.values[j]*1000);
                    }
                    callfunc(cb, param);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
    }

    /* gray, gray+alpha, rgb or argb components; missing alpha means opaque */
    private int translate_color(Object c) {
        // A single Integer is taken as RGB with alpha forced to 255. Vectors: three entries are r,
        // g, b, e.g. [255, 128, 0] gives 0xFFFF8000; four are a, r, g, b, e.g. [128, 255, 0, 0]
        // gives 0x80FF0000. An empty vector or any other type gives 0.
        int result = 0;
       if (c instanceof Integer) {
           int cc = (Integer)c;
           result = 0xFF000000 | cc;
       } else if (c instanceof Vector){
           Vector cc = (Vector)c;
           if (cc.size() == 1)
           {
               result = 0xFF000000 | (Integer) cc.get(0);
           }
           else if(cc.size() == 2)
           {
               int gray = (Integer) cc.get(0);
               result = ((Integer) cc.get(1) << 24)| gray;
           }
           else if (cc.size() == 3) {
               result = ((Integer) cc.get(0) << 16) |((Integer) cc.get(1) << 8) |
                        (Integer) cc.get(2) | 0xFF000000;
           } else if (cc.size() >= 4) {
               result = ((Integer) cc.get(0) << 24) |((Integer) cc.get(1) << 16) |
                        ((Integer) cc.get(2) << 8) | (Integer) cc.get(3);
           }
       }
       return result;
    }

    /**
     * Types 0..6 give plain view, layout, image, text, edit, web and GL views; any other type
     * gives null, and the built-ins using the result then fail and return null. A new GL view is
     * also recorded in glview.
     */
    private View v_create(int view_type) {
        View ret = null;

        if (view_type == 0) {
            ret = new PView(getContext());
        } else if (view_type == 1) {
            ret = new PAbsoluteLayout(getContext());
        } else if (view_type == 2) {
            ret = new PImageView(getContext());
        } else if (view_type == 3) {
            ret = new PTextView(getContext());
        } else if (view_type == 4) {
            ret = new PEditText(getContext());
        } else if (view_type == 5) {
            ret = new PWebView(getContext());
        } else if (view_type == 6) {
            PGLView v = new PGLView(getContext());
            glview = new WeakReference<PGLView>(v);
            ret = v;
        }

        return ret;
    }

    public void setstate(int x) {
        state = x;
    }

    /**
     * Runs on the UI thread: sets the new room and calls the script's reinitialize.
     */
    public void reinitialize(final int rid) {
        CanvasActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                room = rid;
                call("reinitialize", null);
            }
        });
    }
    /**
     * Must run before tick and before any drawing built-in. Binds to the global thread object,
     * takes the display size as the logical size, stores game and player data, creates the buffer
     * lists, the per-game folder and a 10-stream music SoundPool, and hands the script bytes and
     * logical size to native init.
     */
    public void initialize(
        int ori, int rid, int mid, String[] ns, String[] ms, byte[] s, int gid,
        int att, int ratt) {
        c = Papaya.papaya;
        currentFont = canvasFont;
        orientation = ori;
        WindowManager wm = (WindowManager) getContext().getSystemService
                           (Context.WINDOW_SERVICE);
        lw = wm.getDefaultDisplay().getWidth();
        lh = wm.getDefaultDisplay().getHeight();

        room = rid;
        gameid = gid;
        myid = mid;
        names = ns;
        ids = ms;
        gameattribute = att;
        roomattribute = ratt;

        buffers = new Vector<Bitmap>();
        canvass = new Vector<Canvas>();

        File f1 = Papaya.getApplicationContext().getDir("game_data", Context.MODE_PRIVATE);
        file_path = new File(f1,  "" + gameid);
        if (!file_path.exists()) {
            file_path.mkdirs();
        }

        sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        hashCode = s.hashCode();

        init(s, lw, lh);
    }

    /* state -1: initialize pending, -100: busy on the UI thread, 0: start pending, 1: running */
    public void tick() {

        // -100 makes later ticks skip this step until the UI thread finishes. A null or -1 result
        // from initialize moves to 0, ready to start; any other result returns to -1 so the next
        // tick calls initialize again.
        if (state == -1) {
            setstate(-100);
            CanvasActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Object ret = call("initialize", null);
                    if (ret == null) {
                        setstate(0);
                    } else {
                        int t = ((Number)ret).intValue();
                        if (t == -1) {
                            setstate(0);
                        } else {
                            setstate(-1);
                        }
                    }
                }
            });
        } else if (state != -100) {
            if (state == 0) {
                setstate(-100);
                CanvasActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        call("start", null);
                        setstate(1);
                    }
                });
            } else if (state == 1) {
                // Each queued command is removed on this thread and posted as its own oncmd call,
                // keeping queue order.
                while (cmds.size() > 0) {
                    final Object x = cmds.elementAt(0);
                    cmds.removeElementAt(0);

                    CanvasActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            call("oncmd", new Object[] { x });
                            setstate(1);
                        }
                    });
                }
            }
        }

        if(image_requests.isEmpty() == false) {
            HashMap<View, Vector> todo = new HashMap();
            HashMap<View, Vector> todelete = new HashMap();
            boolean request, exist;

            // A snapshot is taken under the lock so other threads can add requests while this pass
            // runs.
            synchronized (image_requests) {
                todo.putAll(image_requests);
            }
            try {
                for (View iv: todo.keySet()) {
                    Vector po = todo.get(iv);
                    String resname = (String) po.get(0);
                    if ((int)(Integer) po.get(2) == 0) {
                        request = true;
                    } else {
                        request = false;
                    }
                    int lazy = (Integer)po.get(3);
                    Matrix m = (Matrix)po.get(4);

                    // On the first pass the resource is requested, and a false return from
                    // requestResource counts as already present; later passes only test existence.
                    if(request) {
                        if (!CacheManager.getGameCache().requestResource(resname)) {
                            exist = true;
                        } else {
                            exist = false;
                        }
                    } else {
                        exist = CacheManager.getGameCache().existResource(resname);
                    }

                    if (request) {
                        po.set(2, 1);
                        // Without lazy, a missing image is cleared now so the old picture does not
                        // stay while loading.
                        if (exist == false && lazy == 0){
                            synchronized (delay_updates) {
                                delay_updates.put(iv, null);
                            }
                        }
                    }

                    if (exist) {
                        todelete.put(iv, po);

                        Object f = po.get(1);
                        Bitmap.Config format = Bitmap.Config.ARGB_4444;
                        if (f instanceof Integer && (int)(Integer)f == 0) {
                            format = Bitmap.Config.ARGB_8888;
                        } else if (f instanceof Integer && (int)(Integer)f == 1) {
                            format = Bitmap.Config.ARGB_4444;
                        } else if (f instanceof Integer && (int)(Integer)f == 2) {
                            format = Bitmap.Config.RGB_565;
                        }

                        BitmapDrawable x = new BitmapDrawable(resname2Bitmap(resname, format, m));
                        synchronized (delay_updates) {
                            delay_updates.put(iv, x);
                        }
                    }
                }
            } catch (Exception ex) {
              LogUtils.e(ex, "image_requests");   
            }
            synchronized (image_requests) {
                // Only the exact request object that was handled is removed, so a newer request
                // set for the view during this pass survives.
                for (View iv: todelete.keySet())
                    if(image_requests.get(iv) == todelete.get(iv)) {
                        image_requests.remove(iv);
                    }
            }
        }

        if(frame_requests.isEmpty() == false) {
            HashMap<View, Vector> todo = new HashMap();
            HashMap<View, Vector> todelete = new HashMap();
            boolean request;
            boolean allready;
            int lazy;
            synchronized (frame_requests) {
                todo.putAll(frame_requests);
            }
            try {
                for (View iv : todo.keySet()) {
                    Vector oo = todo.get(iv);
                    allready = true;
                        // Ready only when every named frame is present; the first pass requests
                        // all of them and later passes only test, and option 4 anywhere makes the
                        // request lazy.
                        if ((int)(Integer)oo.get(0) == 0) {
                            request = true;
                        } else {
                            request = false;
                        }

                    lazy = 0;
                    for (int ii = 1; ii < oo.size()-2; ii++) {
                        Object oi = oo.get(ii);
                        if (oi instanceof String) {
                            String resname = (String) oi;
                            if (resname != null) {
                                if (request) {
                                    if (allready)
                                        allready = !CacheManager.getGameCache().requestResource(resname);
                                    else
                                        allready =false;
                                } else if(allready) {
                                    allready = CacheManager.getGameCache().existResource(resname);
                                } else {
                                    allready = false;
                                }
                            }
                            ii++;
                        } else if (oi instanceof Bitmap) {
                            ii++;
                        } else if (oi == null) {
                            ii++;
                        } else if (oi instanceof Integer) {
                            int jj = (Integer)oi;
                            if (jj == 4) {
                              lazy = 1;
                            }
                        }
                    }
                    if (request) {
                        oo.set(0,1);
                        if (allready == false && lazy == 0){
                            synchronized (delay_updates) {
                                delay_updates.put(iv, null);
                            }
                        }
                    }
                    if (allready) {
                        boolean nextTile = false;
                        Bitmap.Config format = Bitmap.Config.ARGB_4444;
                        String resname;
                        BitmapDrawable bd;
                        Matrix m = (Matrix)oo.get(oo.size()-1);
                        todelete.put(iv, oo);
                        AnimationDrawable ad = new AnimationDrawable();
                        Object oi;
                        // Builds the animation in order: format markers change decoding for later
                        // names (default ARGB_4444), marker 3 tiles the next image with the two
                        // mode indexes after it, and a null frame becomes a transparent drawable
                        // for its duration.
                        for (int ii = 1; ii < oo.size()-2; ii++) {
                            oi = oo.get(ii);
                            if (oi == null) {
                                ad.addFrame(new ColorDrawable(0),
                                        (Integer) oo.get(ii++ + 1));
                            } else if (oi instanceof String) {
                                resname = (String) oo.get(ii);
                                Bitmap bitmap = resname2Bitmap(resname, format, m);
                                bd = new BitmapDrawable(bitmap);

                                if (nextTile) {
                                    nextTile = false;
                                    bd.setTileModeXY(Shader.TileMode.values()[(Integer) oo.get(ii + 1)], Shader.TileMode
                                        .values()[(Integer) oo.get(ii + 2)]);
                                    ii += 2;
                                }

                                ad.addFrame(bd, (Integer) oo.get(++ii));
                            } else if (oi instanceof Bitmap) {
                                bd = new BitmapDrawable((Bitmap)oi);

                                if (nextTile) {
                                    nextTile = false;
                                    bd.setTileModeXY(Shader.TileMode.values()[(Integer) oo.get(ii + 1)], Shader.TileMode
                                        .values()[(Integer) oo.get(ii + 2)]);
                                    ii += 2;
                                }

                                ad.addFrame(bd, (Integer) oo.get(++ii));
                            } else if(oi instanceof Integer) {
                                if ((int)(Integer)oi == 1) {
                                    format = Bitmap.Config.ARGB_4444;
                                } else if ((int)(Integer)oi == 2) {
                                    format = Bitmap.Config.RGB_565;
                                } else if ((int)(Integer)oi == 0) {
                                    format = Bitmap.Config.ARGB_8888;
                                } else if ((int)(Integer)oi == 3) {
                                    nextTile = true;
                                }

                            }

                        }
                        // Repeat count 1 plays once; one frame with count 1 is installed as a
                        // plain drawable, and any other count loops.
                        int repeatCount = (Integer) oo.get(oo.size() - 2);
                        ad.setOneShot(repeatCount == 1);
                        if (repeatCount == 1 && ad.getNumberOfFrames() == 1) {
                            synchronized (delay_updates) {
                                delay_updates.put(iv, ad.getFrame(0));
                            }
                        } else {
                            synchronized (delay_updates) {
                                delay_updates.put(iv, ad);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
              LogUtils.e(ex, "frame_requests");   
            }
            synchronized (frame_requests) {
                for (View iv: todelete.keySet()) {
                    if(frame_requests.get(iv) == todelete.get(iv)) {
                        frame_requests.remove(iv);
                    }
                }    
            }
        }

        // One update pass is posted at a time; shouldUpdate stays false until it runs.
        if (!delay_updates.isEmpty() && shouldUpdate) {
            shouldUpdate = false;
            ViewUtils.runInHandlerThread(updates);
        }
    }

    /**
     * Script view type 3, text 14 logical pixels times scaleX. Touch actions map to the same event
     * bits as the other views: down 1, move 2, up 4, outside 0x200, second pointer down 0x400 and
     * up 0x800; other actions are not handled.
     */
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
                // With a 0x10 callback, the down event is offered to it first; a false result
                // returns false, and a view that refuses the down event receives no further events
                // of that gesture.
                if (fid == 1 && cb.containsKey(16) && cb.containsKey(1)) {
                    float X = ev.getX();
                    float Y = ev.getY();
                    float GX = ev.getRawX();
                    float GY = ev.getRawY();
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
                // An up within 500 ms of the down also fires the tap callback 8 before the up
                // callback.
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
                // Coordinates are divided by the scale so the script sees logical pixels: x 300 at
                // scale 1.5 is reported as 200.
                if (GameEngine.this.shouldScale) {
                    X2 /= GameEngine.this.scaleX;
                    Y2 /= GameEngine.this.scaleY;
                    GX2 /= GameEngine.this.scaleX;
                    GY2 /= GameEngine.this.scaleY;
                }
                ViewCallback f3 = cb.get(fid);
                // Each pointer becomes [id, x, y, size * 100, pressure * 100] with unscaled
                // coordinates; the list is null when multi-touch methods are missing.
                if (count > 0) {
                    points = new Vector();
                    for (int i = 0; i < count; i++) {
                        int id = 0;
                        float pX = 0.0f;
                        float pY = 0.0f;
                        float s = 0.0f;
                        float p = 0.0f;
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
                // Key callbacks receive the view, the bit, the param and the key code; a truthy
                // result marks the key consumed.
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
            // Trackball events other than move go to bit 0x100 with x and y times 1000.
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

    /**
     * Each renderer callback runs native GL code under the engine monitor so it never interleaves
     * with script calls from other threads.
     */
    class PGLRenderer implements GLSurfaceView.Renderer {
        @Override // android.opengl.GLSurfaceView.Renderer
        public void onDrawFrame(GL10 gl) {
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
            // The first surface creation fills the vendor, renderer, version and extension fields,
            // and OES support is found by searching the extension string.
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

    /**
     * Script view type 6: forwards touch to native code, keys as type 6 for down and 7 for up, and
     * trackball as type 8 with x and y times 1000, all under the engine monitor; it takes focus so
     * key events reach it.
     */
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

    /**
     * Scale is the new size divided by the logical size, so 720 px wide on a logical 480 gives
     * 1.5; an equal size turns scaling off. The native side gets the new factors under the lock,
     * and nothing changes while paused.
     */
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
     * Brings any angle into 0..359 and uses symmetry on the quarter-wave table: 100 uses tri[80],
     * 300 uses -tri[60].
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
            return tri[180 - d];
        }
        if (d < 270) {
            return -tri[d - 180];
        }
        return -tri[360 - d];
    }

    /**
     * Debug text: null is "None", vectors print as "[a,b]" recursively and byte arrays are decoded
     * as UTF-8.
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

    /**
     * Only move events accumulate; vertical movement resets the horizontal total and the reverse,
     * so a diagonal counts toward one axis.
     */
    @Override // android.view.View
    public boolean onTrackballEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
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
        // Key 82, the menu key, is left to the activity.
        if (keyCode == 82) {
            return false;
        }
        // Repeats are ignored because held keys are tracked by press and release state.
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
     * Each whole trackball unit becomes one arrow press; clearing that bit from lastPressedKey
     * makes it count as new every time. keyState keeps only keys pressed in this poll but not the
     * last: pressed {Up} last time and {Up, Left} now gives {Left}.
     */
    public void getKeyState() {
        if (this.my >= 1.0d) {
            this.my -= 1.0f;
            pressedKeyState |= 8192;
            // -8193 is ~8192, the down-arrow bit cleared.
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
        keyState = (~lastPressedKey) & pressedKeyState;
        lastPressedKey = pressedKeyState;
        if ((pressedKeyState & lastKey) == 0) {
            keyRepeatTimes = 0;
        }
        pressedKeyState = 0;
    }

    int getLastKeyCode() {
        return lastKeyCode;
    }

    /**
     * Marks the key as pressed for this poll, held, and pending in all four suppression stages; a
     * different key than last time restarts keyRepeatTimes at 0.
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
        if (lastKey != mask) {
            keyRepeatTimes = 0;
        }
        lastKey = mask;
    }

    /**
     * Only marks the key as held; no new press is recorded.
     */
    public void keyRepeated(int keyCode) {
        int mask = pressedKeyState1;
        pressedKeyState1 = mask | GetKeyBit(keyCode);
    }

    /**
     * Clears only the held bit; the suppression bits are set again by the next press.
     */
    public void keyReleased(int keyCode) {
        int mask = pressedKeyState1;
        pressedKeyState1 = mask & (~GetKeyBit(keyCode));
    }

    public void showNotify() {
        pressedKeyState1 = 0;
    }

    /**
     * Stages beyond the new delay are cleared so they cannot hold back a held key.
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
     * A fresh press reports true at once. While held, each call clears one pending stage and
     * reports false until repeatDelay stages are used up, then reports true on every call: with
     * delay 2 the two calls after the press report false and later ones true.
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
     * True when the last pressed key is in key and keyRepeatTimes has reached exactly 2.
     */
    public boolean checkDoubleKey(int key) {
        if (keyRepeatTimes != 2 || (lastKey & key) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Only presses new in the latest poll count; held keys do not.
     */
    public boolean checkCtrlKey(int key) {
        if ((keyState & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the first two entries of the message and queues the rest for tick to pass to oncmd.
     */
    public void handleGameScript(Vector data) {
        Vector cmd = new Vector();
        for (int i = 2; i < data.size(); i++) {
            cmd.add(data.get(i));
        }
        this.cmds.add(cmd);
    }
    /**
     * Back (4), clear (28) and delete (67) map to KeyBit_Clear; 7..16 are digits 0..9; 17 and 18
     * are star and pound; 19..22 the D-pad; center (23) and enter (66) map to Select; every other
     * code maps to KeyBit_UnKnown.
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
     * Every entry into the script runs under the engine monitor, serializing callers on the UI,
     * handler and GL threads.
     */
    public Object call(String name, Object... args) {
        synchronized (this) {
            return call2(name, args);
        }
    }

    private native Object callfunc2(Object function, Object[] args);

    /**
     * Same locking as call, for stored callbacks.
     */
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

	/**
	 * Script view type 2, stretching its image to its bounds with FIT_XY; its key, touch and
	 * trackball handling matches PView, with a truthy callback result marking an event consumed.
	 */
	class PImageView extends ImageView implements ViewToImage {
		public PImageView(Context context) {
			super(context);
			this.setDrawingCacheEnabled(false);
			setAnimationCacheEnabled(false);
			setScaleType(ImageView.ScaleType.FIT_XY);
		}

		public void drawCanvas(Canvas g) {
			dispatchDraw(g);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = 0x40;
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (h.containsKey(type)) {
					ViewCallback f = h.get(type);
					Object ret = callfunc(f.func, new Object[] { this, type,
							f.param, keyCode });
					flag |= checktrue(ret);
				}
			}
			return flag;
		}

		public boolean onKeyUp(int keyCode, KeyEvent msg) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = 0x80;
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (h.containsKey(type)) {
					ViewCallback f = h.get(type);
					Object ret = callfunc(f.func, new Object[] { this, type,
							f.param, keyCode });
					flag |= checktrue(ret);
				}
			}
			return flag;
		}

		/**
		 * Unhandled actions such as cancel return false; with a down filter, the down event
		 * reaches the down callback only when the filter returns a truthy value.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			if (callbacks.containsKey(this)) {
				int type = event.getAction() & MotionEvent.ACTION_MASK;
				int fid = 0;
				if (type == MotionEvent.ACTION_DOWN) {
					fid = 1;
				} else if (type == MotionEvent.ACTION_MOVE) {
					fid = 2;
				} else if (type == MotionEvent.ACTION_UP) {
					fid = 4;
				} else if (type == MotionEvent.ACTION_OUTSIDE) {
					fid = 0x200;
				} else if (type == MotionEvent.ACTION_POINTER_1_DOWN) {
					fid = 0x400;
				} else if (type == MotionEvent.ACTION_POINTER_1_UP) {
					fid = 0x800;
				} else {
					return false;
				}
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (fid == 1 && h.containsKey(0x10) && h.containsKey(fid)) {
					// 按下时先询问 0x10 回调, 返回假则不再处理
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					if (shouldScale) {
						dx = dx / scaleX;
						dy = dy / scaleY;
						dXRaw = dXRaw / scaleX;
						dYRaw = dYRaw / scaleY;
					}
					{
						ViewCallback f = h.get(0x10);
						Object ret = callfunc(f.func, new Object[] { this,
								0x10, f.param, (int)dx, (int) dy, (int)dXRaw,(int)dYRaw});
						boolean flag = checktrue(ret);
						if (!flag) {
							return false;
						}
					}
				}
				if (fid == 4 && h.containsKey(0x08)
						&& (event.getEventTime() - event.getDownTime()) < 500) {
					ViewCallback f = h.get(0x08);
					callfunc(f.func, new Object[] { this,
							0x08, f.param });
				}
				if (h.containsKey(fid)) {
					int cnt = 0;
					try {
						if (MotionEvent_getPointerCount!=null) {
							cnt = (Integer) MotionEvent_getPointerCount
									.invoke(event);
						}
					} catch (IllegalArgumentException e) {
						 LogUtils.e(e,"getPointerCount");
					} catch (IllegalAccessException e) {
						 LogUtils.e(e,"getPointerCount");
					} catch (InvocationTargetException e) {
						 LogUtils.e(e,"getPointerCount");
					}
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					if (shouldScale) {
						dx = dx / scaleX;
						dy = dy / scaleY;
						dXRaw = dXRaw / scaleX;
						dYRaw = dYRaw / scaleY;
					}
					ViewCallback f = h.get(fid);
					Vector parr = null;
					if (cnt > 0) {
						parr=new Vector();
						for (int i = 0; i < cnt; i++) {
							int id = 0;
							float x = 0;
							float y = 0;
							float s = 0;
							float p = 0;
							try {
								id = (Integer) MotionEvent_getPointerId
										.invoke(event, i);
								x = (Float) MotionEvent_getX.invoke(event, i);
								y = (Float) MotionEvent_getY.invoke(event, i);
								s = (Float) MotionEvent_getSize.invoke(event, i);
								p = (Float) MotionEvent_getPressure.invoke(event,
										i);
							} catch (IllegalArgumentException e) {
								LogUtils.e(e,"getPoint");
							} catch (IllegalAccessException e) {
								LogUtils.e(e,"getPoint");
							} catch (InvocationTargetException e) {
								LogUtils.e(e,"getPoint");
							}
							Vector tarr=new Vector();
							tarr.add((int)id);
							tarr.add((int)x);
							tarr.add((int)y);
							tarr.add((int)(s*100));
							tarr.add((int)(p*100));
							parr.add(tarr);
						}
					}
					// Arguments: view, event bit, param, logical x and y, logical raw x and y, and
					// the pointer list or null.
					callfunc(f.func, new Object[] { this, fid, f.param, (int)dx, (int)dy,
							(int)dXRaw, (int)dYRaw, parr });
					return true;
				}
			}
			return false;
		}

		public boolean onTrackballEvent(MotionEvent event) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = event.getAction();
				if (type != MotionEvent.ACTION_MOVE) {
					type = 0x100;
					HashMap<Integer, ViewCallback> h = callbacks.get(this);
					if (h.containsKey(type)) {
						ViewCallback f = h.get(type);
						Object ret = callfunc(f.func, new Object[] { this, type,
								f.param, (int) (event.getX() * 1000),
								(int) (event.getY() * 1000) });
						flag |= checktrue(ret);
					}
				}
			}
			return flag;
		}

	}

	/**
	 * Script view type 0. When a draw callback 0x20 is registered, onDraw stores the system canvas
	 * as canvas 0 and scales it to logical coordinates before calling the script, so buffer 0
	 * draws onto the view.
	 */
	class PView extends View implements ViewToImage {
		public PView(Context context) {
			super(context);
			this.setDrawingCacheEnabled(false);
			setAnimationCacheEnabled(false);
		}

		public void drawCanvas(Canvas g) {
			dispatchDraw(g);
		}

		// 输入事件不提供多点触控信息时, 触点列表为空
		public boolean onTouchEvent(MotionEvent event) {
			if (callbacks.containsKey(this)) {
				int type = event.getAction() & MotionEvent.ACTION_MASK;
				int fid = 0;
				if (type == MotionEvent.ACTION_DOWN) {
					fid = 1;
				} else if (type == MotionEvent.ACTION_MOVE) {
					fid = 2;
				} else if (type == MotionEvent.ACTION_UP) {
					fid = 4;
				} else if (type == MotionEvent.ACTION_OUTSIDE) {
					fid = 0x200;
				} else if (type == MotionEvent.ACTION_POINTER_1_DOWN) {
					fid = 0x400;
				} else if (type == MotionEvent.ACTION_POINTER_1_UP) {
					fid = 0x800;
				} else {
					return false;
				}
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				// The down event is offered to the 0x10 filter first; a false result refuses the
				// gesture.
				if (fid == 1 && h.containsKey(0x10) && h.containsKey(fid)) {
					// 按下时先询问 0x10 回调, 返回假则不再处理
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					if (shouldScale) {
						dx = dx / scaleX;
						dy = dy / scaleY;
						dXRaw = dXRaw / scaleX;
						dYRaw = dYRaw / scaleY;
					}
					{
						ViewCallback f = h.get(0x10);
						Object ret = callfunc(f.func, new Object[] { this,
								0x10, f.param, (int)dx, (int) dy, (int)dXRaw,(int)dYRaw});
						boolean flag = checktrue(ret);
						if (!flag) {
							return false;
						}
					}
				}
				// A release within 500 ms of the press fires the tap callback 8 before the up
				// callback.
				if (fid == 4 && h.containsKey(0x08)
						&& (event.getEventTime() - event.getDownTime()) < 500) {
					ViewCallback f = h.get(0x08);
					callfunc(f.func, new Object[] { this,
							0x08, f.param });
				}
				if (h.containsKey(fid)) {
					int cnt = 0;
					try {
						if (MotionEvent_getPointerCount!=null) {
							cnt = (Integer) MotionEvent_getPointerCount
									.invoke(event);
						}
					} catch (IllegalArgumentException e) {
						LogUtils.e(e,"getPointerCount");
					} catch (IllegalAccessException e) {
						LogUtils.e(e,"getPointerCount");
					} catch (InvocationTargetException e) {
						LogUtils.e(e,"getPointerCount");
					}
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					if (shouldScale) {
						dx = dx / scaleX;
						dy = dy / scaleY;
						dXRaw = dXRaw / scaleX;
						dYRaw = dYRaw / scaleY;
					}
					ViewCallback f = h.get(fid);
					Vector parr = null;
					if (cnt > 0) {
						parr=new Vector();
						for (int i = 0; i < cnt; i++) {
							int id = 0;
							float x = 0;
							float y = 0;
							float s = 0;
							float p = 0;
							try {
								id = (Integer) MotionEvent_getPointerId
										.invoke(event, i);
								x = (Float) MotionEvent_getX.invoke(event, i);
								y = (Float) MotionEvent_getY.invoke(event, i);
								s = (Float) MotionEvent_getSize.invoke(event, i);
								p = (Float) MotionEvent_getPressure.invoke(event,
										i);
							} catch (IllegalArgumentException e) {
								LogUtils.e(e,"getPoint");
							} catch (IllegalAccessException e) {
								LogUtils.e(e,"getPoint");
							} catch (InvocationTargetException e) {
								LogUtils.e(e,"getPoint");
							}
							Vector tarr=new Vector();
							tarr.add((int)id);
							tarr.add((int)x);
							tarr.add((int)y);
							tarr.add((int)(s*100));
							tarr.add((int)(p*100));
							parr.add(tarr);
						}
					}
					callfunc(f.func, new Object[] { this, fid, f.param, (int)dx, (int)dy,
							(int)dXRaw, (int)dYRaw, parr });
					return true;
				}
			}
			return false;
		}

		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = 0x40;
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (h.containsKey(type)) {
					ViewCallback f = h.get(type);
					Object ret = callfunc(f.func, new Object[] { this, type,
							f.param, keyCode });
					flag = checktrue(ret);
				}
			}
			return flag;
		}

		public boolean onKeyUp(int keyCode, KeyEvent msg) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = 0x80;
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (h.containsKey(type)) {
					ViewCallback f = h.get(type);
					Object ret = callfunc(f.func, new Object[] { this, type,
							f.param, keyCode });
					flag = checktrue(ret);
				}
			}
			return flag;
		}

		public boolean onTrackballEvent(MotionEvent event) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = event.getAction();
				if (type != MotionEvent.ACTION_MOVE) {
					type = 0x100;
					HashMap<Integer, ViewCallback> h = callbacks.get(this);
					if (h.containsKey(type)) {
						ViewCallback f = h.get(type);
						Object ret = callfunc(f.func, new Object[] { this, type,
								f.param, (int) (event.getX() * 1000),
								(int) (event.getY() * 1000) });
						flag = checktrue(ret);
					}
				}
			}
			return flag;
		}

		public void onDraw(Canvas g) {
			if (callbacks.containsKey(this)
					&& callbacks.get(this).containsKey(0x20)) {
				// 要截獲繪圖事件的View
				if (canvass.size() == 0) {
					// With no canvases yet, a null placeholder in buffers keeps the two lists
					// aligned at index 0.
					canvass.add(g);
					buffers.addElement(null);
				} else {
					canvass.set(0, g);
				}
				ViewCallback f = callbacks.get(this).get(0x20);
				// 判斷是否需要縮放
				if (shouldScale) {
					// Scaling the canvas lets the script draw in logical pixels.
					g.scale(scaleX, scaleY);
				}
				callfunc(f.func, new Object[] { this, 0x20, f.param });
			} else {
				super.onDraw(g);
			}
		}

	}

	/**
	 * Script view type 1, a container for other script views that receives the same touch, key and
	 * trackball callbacks as PView.
	 */
	class PAbsoluteLayout extends AbsoluteLayout implements ViewToImage {
		public PAbsoluteLayout(Context context) {
			super(context);
			this.setDrawingCacheEnabled(false);
			setAnimationCacheEnabled(false);
		}

		public void drawCanvas(Canvas g) {
			this.dispatchDraw(g);
		}

		// 输入事件不提供多点触控信息时, 触点列表为空
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (callbacks.containsKey(this)) {
				int type = event.getAction() & MotionEvent.ACTION_MASK;
				int fid = 0;
				if (type == MotionEvent.ACTION_DOWN) {
					fid = 1;
				} else if (type == MotionEvent.ACTION_MOVE) {
					fid = 2;
				} else if (type == MotionEvent.ACTION_UP) {
					fid = 4;
				} else if (type == MotionEvent.ACTION_OUTSIDE) {
					fid = 0x200;
				} else if (type == MotionEvent.ACTION_POINTER_1_DOWN) {
					fid = 0x400;
				} else if (type == MotionEvent.ACTION_POINTER_1_UP) {
					fid = 0x800;
				} else {
					return false;
				}
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				// The down event is offered to the 0x10 filter first; a false result refuses the
				// gesture.
				if (fid == 1 && h.containsKey(0x10) && h.containsKey(fid)) {
					// 按下时先询问 0x10 回调, 返回假则不再处理
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					if (shouldScale) {
						dx = dx / scaleX;
						dy = dy / scaleY;
						dXRaw = dXRaw / scaleX;
						dYRaw = dYRaw / scaleY;
					}
					{
						ViewCallback f = h.get(0x10);
						Object ret = callfunc(f.func, new Object[] { this,
								0x10, f.param, (int)dx, (int) dy, (int)dXRaw,(int)dYRaw});
						boolean flag = checktrue(ret);
						if (!flag) {
							return false;
						}
					}
				}
				if (fid == 4 && h.containsKey(0x08)
						&& (event.getEventTime() - event.getDownTime()) < 500) {
					ViewCallback f = h.get(0x08);
					callfunc(f.func, new Object[] { this,
							0x08, f.param });
				}
				if (h.containsKey(fid)) {
					int cnt = 0;
					try {
						if (MotionEvent_getPointerCount!=null) {
							cnt = (Integer) MotionEvent_getPointerCount
									.invoke(event);
						}
					} catch (IllegalArgumentException e) {
						LogUtils.e(e,"getPointerCount");
					} catch (IllegalAccessException e) {
						LogUtils.e(e,"getPointerCount");
					} catch (InvocationTargetException e) {
						LogUtils.e(e,"getPointerCount");
					}
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					if (shouldScale) {
						dx = dx / scaleX;
						dy = dy / scaleY;
						dXRaw = dXRaw / scaleX;
						dYRaw = dYRaw / scaleY;
					}
					ViewCallback f = h.get(fid);
					Vector parr = null;
					if (cnt > 0) {
						parr=new Vector();
						for (int i = 0; i < cnt; i++) {
							int id = 0;
							float x = 0;
							float y = 0;
							float s = 0;
							float p = 0;
							try {
								id = (Integer) MotionEvent_getPointerId
										.invoke(event, i);
								x = (Float) MotionEvent_getX.invoke(event, i);
								y = (Float) MotionEvent_getY.invoke(event, i);
								s = (Float) MotionEvent_getSize.invoke(event, i);
								p = (Float) MotionEvent_getPressure.invoke(event,
										i);
							} catch (IllegalArgumentException e) {
								LogUtils.e(e,"getPoint");
							} catch (IllegalAccessException e) {
								LogUtils.e(e,"getPoint");
							} catch (InvocationTargetException e) {
								LogUtils.e(e,"getPoint");
							}
							Vector tarr=new Vector();
							tarr.add((int)id);
							tarr.add((int)x);
							tarr.add((int)y);
							tarr.add((int)(s*100));
							tarr.add((int)(p*100));
							parr.add(tarr);
						}
					}
					// Arguments: view, event bit, param, logical x and y, logical raw x and y, and
					// the pointer list or null.
					callfunc(f.func, new Object[] { this, fid, f.param, (int)dx, (int)dy,
							(int)dXRaw, (int)dYRaw, parr });
					return true;
				}
			}
			return false;
		}

		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = 0x40;
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (h.containsKey(type)) {
					ViewCallback f = h.get(type);
					Object ret = callfunc(f.func, new Object[] { this, type,
							f.param, keyCode });
					flag = checktrue(ret);
				}
			}
			return flag;
		}

		public boolean onKeyUp(int keyCode, KeyEvent msg) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = 0x80;
				HashMap<Integer, ViewCallback> h = callbacks.get(this);
				if (h.containsKey(type)) {
					ViewCallback f = h.get(type);
					Object ret = callfunc(f.func, new Object[] { this, type,
							f.param, keyCode });
					flag = checktrue(ret);
				}
			}
			return flag;
		}

		public boolean onTrackballEvent(MotionEvent event) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				int type = event.getAction();
				if (type != MotionEvent.ACTION_MOVE) {
					type = 0x100;
					HashMap<Integer, ViewCallback> h = callbacks.get(this);
					if (h.containsKey(type)) {
						ViewCallback f = h.get(type);
						Object ret = callfunc(f.func, new Object[] { this, type,
								f.param, (int) (event.getX() * 1000),
								(int) (event.getY() * 1000) });
						flag = checktrue(ret);
					}
				}
			}
			return flag;
		}

	}

}
