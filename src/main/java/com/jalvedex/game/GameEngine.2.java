package com.jalvedex.game;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.AbsoluteLayout;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Vector;

public class GameEngine extends AbsoluteLayout implements SensorEventListener
{
	class ViewTimer
	{
		long next = 0;
		int count = 0;
		int interval;
		int repeat = -1;
		ObjNative callback;
		Object param = null;
	}
	
	class ViewCallback {
		ObjNative func;
		Object param;
	}

	Canvas g;
	
	GameHttpRequestManager requestManager = new GameHttpRequestManager(this);
	boolean shouldPause = false;
	float scaleX = 1;
	float scaleY = 1;
	ObjNative sensors[] = new ObjNative[10];
	HashMap<String, ViewCallback> res_requests = new HashMap<String, ViewCallback>();
	private Vector<String>loadedTable = new Vector<String>();
	private Vector<String>requestedPlist = new Vector<String>();
	/**
	 * Timers are ordered by their next due time. Equal times compare as -1 rather than 0, so the
	 * order between two timers due at the same moment is unspecified, but a timer never compares
	 * equal to another one.
	 */
	public PriorityQueue<ViewTimer> timers = new PriorityQueue<ViewTimer>(10,new Comparator<ViewTimer>(){
		@Override
		public int compare(ViewTimer o1, ViewTimer o2) {
			return (o1==o2)?0:((o1.next-o2.next>0)?1:-1);
		} 
	});
	int thread_count = 0;
	WeakReference<PGLView> glview = null;
	Context context;
	public Vector<Bitmap> buffers;
	public Vector<Canvas> canvass;
	/**
	 * Calls touchobj on every callback and param that this view still holds (sensors, pending
	 * resource requests, timers, the request manager, the active activity), so each one is reached
	 * by the native side.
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
	 * Returns the earlier of mm and the first timer's due time. While a timer batch is running or
	 * the engine is paused, mm is returned unchanged so the caller doesn't wake up for timers it
	 * won't fire.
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
	 * Fires every timer due at or before mm on the handler thread. The thread_count guard allows
	 * only one batch in flight; later calls return until it ends.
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
					// Pausing after the post but before the run still has to release the in-flight
					// count, or timers would never run again.
					if (shouldPause) {
						thread_count --;
						return;
					}
					synchronized(GameEngine.this) {
						for (ViewTimer vt = timers.peek(); vt!= null && vt.next <= mm; vt = timers.peek()) {
							timers.poll();
							// A timer that fell behind is moved up to now rather than replayed.
							// For example, interval 100 and next 1000 checked at 1500 gives next
							// 1100, which is then clamped to 1500.
							vt.next += vt.interval;
							if (vt.next < System.currentTimeMillis()) vt.next = System.currentTimeMillis();
							// A negative repeat (the default is -1) repeats forever. A positive
							// repeat counts down, and the timer is dropped once it reaches 0.
							if (vt.repeat > 0) {
								vt.repeat --;
							}
							// The timer is re-queued before its callback runs, so the callback can
							// change or remove it.
							if (vt.repeat != 0) 
								timers.add(vt); 
							callfunc(vt.callback,new Object[]{vt,vt.count++, vt.param});
						}
					}
					thread_count --;
				}
			}
		);	
	}
	Paint canvasFont;
	Object currentFont;
	int lh;
	int lw;

	void gsetColor(int co)
	{
		canvasFont.setColor(0xff000000|co);
		if (currentFont instanceof Paint)
			((Paint)currentFont).setColor(0xff000000|co);
	}
	void gfillRect(int x,int y,int w,int h) 
	{ 
		canvasFont.setStyle(Paint.Style.FILL);
		g.drawRect(x,y,x+w,y+h,canvasFont);
	}
	void gdrawLine(int x,int y,int x2,int y2)
	{
		g.drawLine(x, y, x2, y2, canvasFont);
	}
	void gsetClip(int x,int y,int w,int h) 
	{ 
		g.clipRect(x,y,x+w,y+h,Region.Op.REPLACE); 
	}
	/**
	 * r is an anchor from 1 to 9 laid out like a keypad, and 0 means 7. Rows 1-3 lift y by the
	 * full height and rows 4-6 by half. A column of r%3==0 moves x left by the full width, and
	 * r%3==2 moves it left by half. For example, r=5 centres the image on (x,y).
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
	void gdrawImage(final Bitmap b,int x,int y, int r,int w,int h) 
	{
		if (r==0) r = 7;
		if (r >=1 && r<=3) y -= h;
		if (r >= 4 && r<=6) y -= h/2;
		if (r % 3 == 0) x -= w;
		if (r % 3 == 2) x -= w/2;
		g.drawBitmap(b,null,new Rect(x,y,x+w,y+h),null);
	}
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

	private void drawstr(String s,int x,int y,int r,
			int maxWidth,int maxHeight,int lineBreak)
	{
		// A vFont draws itself. Any other font is measured through TextPaint, so that the r anchor
		// uses the real text bounds.
		if (currentFont != null && currentFont instanceof vFont)
			((vFont)currentFont).drawString(s, x, y, r, g);
		else {
			Layout layout = null;
			TextPaint font = new TextPaint((currentFont == null)?canvasFont:(Paint)currentFont);
			if (maxWidth > 0) {
				TextUtils.TruncateAt trunc = null;
				if (maxHeight > 0) {
					// Ellipsizing happens only when both limits are set and lineBreak is 3, 4 or
					// 5, giving START, END and MIDDLE. The lineBreak == 2 branch inside this range
					// test is never taken.
					if (lineBreak >=3 && lineBreak<= 5) {
						if (lineBreak == 2)
							trunc = TextUtils.TruncateAt.END;
						else if (lineBreak == 3)
							trunc = TextUtils.TruncateAt.START;
						else if (lineBreak == 4)
							trunc = TextUtils.TruncateAt.END;
						else if (lineBreak == 5) 
							trunc = TextUtils.TruncateAt.MIDDLE;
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
				// The layout width is always maxWidth, so it is capped at the measured text width
				// to keep right and centre anchoring tight to the text.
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
				// drawText puts its y on the baseline, so height is added to turn the anchored top
				// into a baseline.
				g.drawText(s,x,y+height,font);
			} else {
				g.save();
				g.translate(x,y);
				if (maxWidth > 0 && maxHeight > 0)
					g.clipRect(0,0,maxWidth,maxHeight);
				layout.draw(g);
				g.restore();
			}
		}
	}
	/**
	 * An index past the end grows both vectors up to i, adding full-size buffers of lw by lh.
	 * Index 1 is created as opaque RGB_565 and the others as ARGB_4444. buffers and canvass must
	 * always stay the same length.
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
	private int addbuffer(int w,int h)
	{
		Bitmap _bitmap;
		_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		Canvas cc = new Canvas(_bitmap);
		buffers.addElement(_bitmap);
		canvass.addElement(cc);
		return buffers.size()-1;
	}
	protected void requestResponsed(String key,int succ)
	{
		// A pending resource table gets loaded, and the load itself reports back later. Otherwise,
		// any waiting resource callback is run on the handler thread and its entry is removed
		// after it has been called.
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

	private byte[] loadres(String key) {
		CacheFileDescriptor pf = CacheManager.getGameCache().cacheOrBundleFD(key);
		return pf == null? null: IOUtils.dataFromStream(pf.openInput());
	}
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
		// A key is added to loadedTable even when loading fails, so a bad table is never retried.
		// A failed load returns before the finally block, so the notification that finally posts
		// still goes out with si set to 0.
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
		if (callback != null) {
			ViewCallback cb = new ViewCallback();
			cb.func = callback;
			cb.param = param;
			synchronized(res_requests) {
				res_requests.put(key, cb);
			}
		}
		// A table already cached is loaded right away unless force is set. Otherwise the key is
		// marked as pending, so that requestResponsed routes the reply to addResTable.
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
	 * When o is 1, this returns the cached bytes for the decoded name. Otherwise it returns the
	 * name bytes themselves if the data exists, and null if it doesn't.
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
	private void setfont(String fontName,int size)
	{
		currentFont = canvasFont;
		Typeface sysfont= Typeface.DEFAULT;
		int fonttype=0;
		if (size > 0) canvasFont.setTextSize(size);
		if (fontName != null) {
			fontName = fontName.toLowerCase();
			// "bold italic" is checked first because it also contains "bold". In the same way,
			// "sans-serif" contains "serif", so the serif test matches it first and the sans-serif
			// branch is never reached.
			if (fontName.contains("bold italic")) fonttype = 3;
			else if (fontName.contains("bold")) fonttype = 1;
			else if (fontName.contains("italic")) fonttype = 2;
			if (fontName.contains("monospace")) sysfont = Typeface.MONOSPACE;
			else if (fontName.contains("serif")) sysfont = Typeface.SERIF;
			else if (fontName.contains("sans-serif")) sysfont = Typeface.SANS_SERIF;
			
		}
		canvasFont.setTypeface(Typeface.create(sysfont, fonttype));
	}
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
	private void checkglview() 
	{
		// The view is only held weakly. It is rebuilt and re-added whenever it has been collected,
		// and it is sized to the logical size times the current scale.
		if (glview == null || glview.get() == null) {
			PGLView v = new PGLView(context);
			glview = new WeakReference<PGLView>(v);
			v.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int)(lw * scaleX), (int)(lh * scaleY),0,0));
			addView(v);
		}
	}
}
