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

public class GameEngine extends AbsoluteLayout implements SensorEventListener {

	class ViewCallback {
		ObjNative func;
		Object param;
	}

	class ViewTimer {
		long next = 0;
		int interval;
		int count = 0;
		int repeat = -1;
		ObjNative callback;
		Object param = null;
	}
	public static final int ACTION_MASK = 255;
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_INDEX_MASK = 65280;
	public static final int ACTION_POINTER_INDEX_SHIFT = 8;
	public static final int ACTION_POINTER_UP = 6;
	public static final boolean ANIMATION_CACHE = false;
	public static final boolean DRAWING_CACHE = false;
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
	static final int DEFAULT_REPEAT = 4;
	// for key checking
	private static int keyState = 0;
	private static int pressedKeyState = 0;
	private static int pressedKeyState1 = 0;
	private static int lastPressedKey = 0;
	private static int keyRepeatTimes = 0;
	private static int repeatDelay = DEFAULT_REPEAT;
	private static int lastKey = 0;
	private static int lastKeyCode = 0;
	private static int checkKey1 = 0;
	private static int checkKey2 = 0;
	private static int checkKey3 = 0;
	private static int checkKey4 = 0;
	static {
		// Falls back to the "pge1.5" library when "pge" cannot load; if both fail, the Throwable
		// from the second call escapes class initialization.
		try {
			System.loadLibrary("pge");
		} catch (Throwable e) {
			System.loadLibrary("pge1.5");
		}
	}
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
	private static final int MAX_STREAMS = 10;
	static int MIN_INT = -1000000;
	public int gameid;
	public String[] ids;
	public String[] names;
	public int room;
	public int myid;
	public int foescore = 0;
	public int _userScore = MIN_INT;
	int scores = 0;
	public int hashCode;
	public int state = -1;
	public int gameattribute = 0;
	public int roomattribute = 0;
	int orientation;
	int lh;
	int lw;
	public Vector cmds = new Vector();

	HashMap nameLabels = new HashMap();

	private SoundPool sound;
	boolean shouldScale = false;
	boolean shouldPause = false;
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	ObjNative sensors[] = new ObjNative[10];
	public Vector<Bitmap> buffers;
	public Vector<Canvas> canvass;
	WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();
	WeakHashMap<View, Integer> bgcolors = new WeakHashMap<View, Integer>();
	WeakHashMap<View, Vector> image_requests = new WeakHashMap<View, Vector>();
	WeakHashMap<View, Vector> frame_requests = new WeakHashMap<View, Vector>();
	HashMap<String, ViewCallback> res_requests = new HashMap<String, ViewCallback>();
	HashMap<View, Drawable> delay_updates = new HashMap<View, Drawable>();
	Vector<MediaPlayer> medias = new Vector<MediaPlayer>();
	private Vector<PPYSoundPlayer> soundPlayers = new Vector<PPYSoundPlayer>();
	private Vector<String> loadedTable = new Vector<String>();
	private Vector<String> requestedPlist = new Vector<String>();
	PapayaThread c;
	GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
	int process = 0;
	
	boolean shouldUpdate = true;
	/**
	 * Applies the queued drawables on the UI side in one batch under the delay_updates lock,
	 * starting animations, then allows the next batch by setting shouldUpdate.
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
				delay_updates.clear();
				
			}
			shouldUpdate = true;
		}
	};
	
	Canvas g;
	Matrix current_matrix = null;

	HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>> bitmap_reverse = new HashMap<Matrix, HashMap<String, WeakReference<Bitmap>>>();
	Vector<WebViewController> tobeclosed = new Vector<WebViewController>();
	
	public static final int LINEBREAK_WORD_WRAP = 0;
	public static final int LINEBREAK_CHAR_WRAP = 1;
	public static final int LINEBREAK_CLIP = 2;
	public static final int LINEBREAK_HEAD_TRUNCATION = 3;
	public static final int LINEBREAK_TAIL_TRUNCATION = 4;
	public static final int LINEBREAK_MIDDLE_TRUNCATION = 5;
	public static final int DEFAULT_FONT_SIZE = 14;

	Context context;
	Paint canvasFont;
	Object currentFont;
	HashMap<String, Typeface> customFonts = new HashMap<String, Typeface>();

	// timers ordered by their next fire time
	public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(10, new Comparator<ViewTimer>() {
		public int compare(ViewTimer o1, ViewTimer o2) {
			if (o1 == o2)
				return 0;
			// Returns 0 only for the same instance, so two timers with equal next times still
			// order as -1, which keeps both in the queue rather than treating them as equal.
			return o1.next - o2.next > 0 ? 1 : -1;
		}
	});
	Vector<MediaPlayer> soundC = new Vector<MediaPlayer>();
	int thread_count = 0;
	Method MotionEvent_getPointerCount = null;
	Method MotionEvent_getPointerId;
	Method MotionEvent_getX;
	Method MotionEvent_getY;
	Method MotionEvent_getSize;
	Method MotionEvent_getPressure;
	String GLVENDOR = null;
	String GLRENDERER = null;
	String GLVERSION = null;
	String GLEXTENSIONS = null;
	boolean OESsupport = false;
	WeakReference<PGLView> glview = null;
	float mx = 0.0f;
	float my = 0.0f;
	char lastChar = '\0';
	
	public GameEngine(Context context) {
		super(context);
		setFocusable(true);
		this.context = context;
		canvasFont = new Paint();
		canvasFont.setTextSize(14.0f);
		canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
		canvasFont.setAntiAlias(true);
		currentFont = canvasFont;
		setKeepScreenOn(true);
		WebViewManager.freeWebViews(-1,
				Papaya.getWebGameBridge().getController());
		WebViewManager.getInstance().freeWebViews();
		ViewUtils.forceClearBitmap();
		try {
			// Looked up by reflection so the engine still constructs where multi-touch MotionEvent
			// methods are absent; those fields then stay null.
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
	public final static int C_FILE_FILE = 1;
	public final static int C_FILE_DIR = 2;
	public final static int C_FILE_NOT_FOUND = 0;
	final static int C_FILE_LOCAL = 1;
	final static int C_FILE_BUNDLE = 0;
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
	File file_path;

	/**
	 * Uploads to the currently bound GL_TEXTURE_2D at mip level 0; non-Bitmap arguments are
	 * ignored.
	 */
	void texbitmap(Object bitmap) {
		if (bitmap instanceof Bitmap) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, ((Bitmap) bitmap), 0);
		}
	}

	private Bitmap drawable2tex(String res) {
		// Returns null when the name has no drawable resource ID.
		int rid = RR.drawableID(res, false);
		if (rid != 0) {
			return BitmapFactory.decodeResource(context.getResources(), rid);
		} else {
			return null;
		}
	}
	Bitmap resname2tex(String resname, int f, boolean request) {
		Bitmap ret = null;
		CacheFileDescriptor pf = CacheManager.getGameCache()
				.cacheOrBundleFD(resname, request);
		// With no cached or bundled file, a fetch is started only when request is true and null is
		// returned right away; callers retry later.
		if (pf == null) {
			if (request)
				CacheManager.getGameCache().requestData(resname, request);
			return ret;
		} else {
			Bitmap.Config format = Bitmap.Config.ARGB_8888;
			// f selects the pixel format: 1 = ARGB_4444, 2 = RGB_565, 3 = ALPHA_8, any other value
			// keeps ARGB_8888.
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
	private Bitmap text2tex(String s, String name, int size, int style,
			int width, int height, int align) {
		// Empty text produces no texture at all, so callers must handle null.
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
		// Clamps to at least 1x1 since Bitmap.createBitmap rejects zero sizes.
		if (width <= 1)
			width = 1;
		if (height <= 1)
			height = 1;
		// Uses the tighter ink width of the glyph bounds for alignment when it is narrower than
		// the layout width.
		if (w > bounds.width()) {
			w = bounds.width();
		}
		Bitmap ret = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(ret);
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

	Bitmap resizebitmap(Bitmap b, int w, int h, Object param) {
		Bitmap.Config cfg = b.getConfig();
		if (cfg == null)
			cfg = Bitmap.Config.ARGB_8888;
		// Created at the target size and drawn unscaled from the origin, so a larger source is
		// cropped and a smaller one leaves the rest transparent.
		Bitmap ret = Bitmap.createBitmap(w, h, cfg);
		Canvas canvas = new Canvas(ret);
		// A ColorFilter is applied only to non-ALPHA_8 targets; a Matrix param is applied
		// afterwards as a second, filtered copy.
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
		int w = b.getWidth();
		int h = b.getHeight();
		// Rounds the row width up to whole bytes, e.g. w = 9 gives (8 / 8) + 1 = 2 bytes per row
		// and w = 8 gives 1.
		int neww = (w - 1) / 8 + 1;
		byte[] out = new byte[neww * h];
		int x, y;
		int p;
		int[] pixels = new int[w];
		for (y = 0; y < h; y++) {
			b.getPixels(pixels, 0, w, 0, y, w, 1);
			for (x = 0; x < w; x++) {
				p = pixels[x];
				// Sign-extending shift: only an alpha byte of exactly 0 yields 0, so any pixel
				// with alpha 1 to 255 is left clear in the mask.
				if (p >> 24 == 0) {
					// Bit x % 8 of byte x / 8 in row y, least significant bit first, so pixel 10
					// sets bit 2 of the row's second byte.
					out[y * neww + x / 8] |= 1 << (x % 8);
				}
			}
		}
		return out;
	}

	Bitmap resname2Bitmap(String resname, Bitmap.Config format, Matrix matrix) {
		Bitmap ret = null;
		Bitmap old = null;
		// Cache is keyed first by the Matrix instance (null is a valid key for unscaled bitmaps),
		// then by resource name.
		HashMap<String, WeakReference<Bitmap>> this_matrix = bitmap_reverse.get(matrix);
		if (this_matrix != null && this_matrix.containsKey(resname)) {
			// Entries are weak, so a cached bitmap may have been collected; only a live one is
			// returned, otherwise it is decoded again.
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
				// The transformed copy replaces the decoded bitmap, so the cache holds the
				// matrix-applied result for this key.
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

	Bitmap newbitmap(int w, int h, byte[] x) {
		Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The byte array must hold at least w * h * 4 bytes in ARGB_8888 layout for
		// copyPixelsFromBuffer.
		ret.copyPixelsFromBuffer(ByteBuffer.wrap(x));
		return ret;
	}
	
	/**
	 * Treats null and Integer 0 as false, and every other object, including Boolean.FALSE, as
	 * true.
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

	public void pauseSound() {
		try {
			for (int i = 0; i < medias.size(); i++) {
				MediaPlayer temp = medias.elementAt(i);

				// Only players that were actually playing are stopped and remembered in soundC, so
				// resumeSound restarts just those.
				if (temp.isPlaying()) {
					temp.stop();
					soundC.add(temp);
				}
			}
			// Per-stream pause runs only when autoPause cannot be invoked.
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

	public void resumeSound() {
		try {
			while (soundC.size() > 0) {
				MediaPlayer mp = soundC.remove(0);
				// A stopped MediaPlayer has to be prepared again before start can succeed.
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
			// soundC is emptied even when restarting throws, so a failed resume never retries the
			// same players later.
			soundC.removeAllElements();
		}
	}

	public void cleanup() {
		 removeAllViews();
		synchronized (this) {
			// Every registered sensor is unregistered by passing null before the engine state is
			// torn down.
			for (int i = 0; i < sensors.length; i++) {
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
					// Each stop is wrapped on its own so one failure does not leave the remaining
					// players in the list.
					sound.stop(sp.getPlayID());
					LogUtils.d("stop soundid: %d", sp.getSoundID());
				} catch (Exception e) {
					LogUtils.w("failed to stop: %s", e.toString());
				}
			}
			if (sound != null) {
				sound.release();
			}
			// Set to null after release so later pause/resume calls fail inside their own try
			// blocks instead of using a released pool.
			sound = null;
			try {
				PPYGameDatabaseManager.getInstance().clear();
			} catch (Exception ex) {
				LogUtils.e("Failed to clear game database. %s", ex.toString());
			}
			tobeclosed.clear();
			callbacks.clear();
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
			// Context is dropped last within the lock; the engine is not usable after cleanup.
			context = null;
			ViewUtils.forceClearBitmap();
			CacheManager.getGameCache().clearRequest();
		}
	}
	void touchjava(Object o) {
		if(o instanceof View) {
			View v = (View)o;
			// Walks every callback attached to the view and hands its func and param to touchobj.
			if (callbacks.containsKey(v)) {
				HashMap<Integer, ViewCallback> i = callbacks.get(v);
				for (ViewCallback j : i.values()) {
					touchobj(j.func);
					touchobj(j.param);
				}
			}
		}

	}

}
