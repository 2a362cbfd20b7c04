package com.jalvedex.game;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.LogUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;
import java.util.WeakHashMap;

public class GameEngine extends AbsoluteLayout implements SensorEventListener {
	public Vector<Bitmap> buffers;
	PapayaThread c;
	public Vector<Canvas> canvass;
	Canvas g;

	Context context;

	// 屏幕缩放比例
	boolean shouldScale = false;
	/**
	 * Scale factors between game space and the screen; they are only applied while shouldScale is
	 * true.
	 */
	float scaleX = 1, scaleY = 1;

	/**
	 * Lets a view draw its children onto a canvas that is supplied from outside.
	 */
	interface ViewToImage {
		void drawCanvas(Canvas g);
	}

	@SuppressWarnings("unchecked")
	WeakHashMap<View, HashMap<Integer, ViewCallback>> callbacks = new WeakHashMap<View, HashMap<Integer, ViewCallback>>();

	// 通过反射调用的多点触控方法
	Method MotionEvent_getPointerCount = null;
	Method MotionEvent_getPointerId;
	Method MotionEvent_getX;
	Method MotionEvent_getY;
	Method MotionEvent_getSize;
	Method MotionEvent_getPressure;
 
	/**
	 * Pairs a native handler with a value that is passed back to it as the third argument of every
	 * call.
	 */
	class ViewCallback {
		ObjNative func;
		Object param;
	}

	class PImageView extends ImageView implements ViewToImage {
		public PImageView(Context context) {
			super(context);
			// Drawing and animation caches are turned off so each draw goes straight to the
			// canvas.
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
			// Key handlers are looked up per view under bit 0x40 (key down) or 0x80 (key up); the
			// handler's result decides whether the key is consumed.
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

		public boolean onTouchEvent(MotionEvent event) {
			if (callbacks.containsKey(this)) {
				// Only the listed action kinds map to a callback bit; any other action returns
				// false so the event falls through to normal handling.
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
				// The 0x10 callback acts as a gate on press: it runs only when both 0x10 and a
				// press (1) handler are registered, gets the scaled coordinates, and a false
				// result returns false so neither the 0x08 nor the press handler runs.
				if (fid == 1 && h.containsKey(0x10) && h.containsKey(fid)) {
					// 按下时先询问 0x10 回调, 返回假则不再处理
					float dx = event.getX();
					float dy = event.getY();
					float dXRaw =event.getRawX();
					float dYRaw =event.getRawY();
					// Coordinates are divided by the scale so handlers see values in unscaled game
					// space; with scaleX 1.5 a touch at x 300 arrives as 200.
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
				// The 0x08 callback fires on release when the whole gesture lasted under 500 ms,
				// e.g. down at 1000 and up at 1420 gives 420 and fires it; it runs before the
				// release (4) handler and its result is ignored.
				if (fid == 4 && h.containsKey(0x08)
						&& (event.getEventTime() - event.getDownTime()) < 500) {
					ViewCallback f = h.get(0x08);
					callfunc(f.func, new Object[] { this,
							0x08, f.param });
				}
				if (h.containsKey(fid)) {
					int cnt = 0;
					try {
						// The pointer-count method is looked up by reflection and may stay null;
						// then cnt stays 0 and parr is passed as null instead of an empty list.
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
							// A failure in any reflective getter is only logged; the fields not
							// yet read keep 0, so a pointer entry can carry partial values.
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
							// Each pointer entry is a list of five ints, always in this order: id,
							// x, y, size*100, pressure*100. The per-pointer x and y are raw values
							// from the event and are not divided by the screen scale, unlike dx
							// and dy.
							Vector tarr=new Vector();
							tarr.add((int)id);
							tarr.add((int)x);
							tarr.add((int)y);
							// Size and pressure are floats, usually between 0 and 1, sent as
							// hundredths: a pressure of 0.734 becomes 73, and the fraction is
							// truncated, not rounded.
							tarr.add((int)(s*100));
							tarr.add((int)(p*100));
							parr.add(tarr);
						}
					}
					callfunc(f.func, new Object[] { this, fid, f.param, (int)dx, (int)dy,
							(int)dXRaw, (int)dYRaw, parr });
					// Once a handler for this touch type exists the event is always consumed,
					// whatever the handler returns.
					return true;
				}
			}
			return false;
		}

		public boolean onTrackballEvent(MotionEvent event) {
			boolean flag = false;
			if (callbacks.containsKey(this)) {
				// Trackball moves are skipped; every other trackball action is reported under bit
				// 0x100 with the offsets multiplied by 1000 and truncated, so 0.25 becomes 250.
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

		/**
		 * A view with a 0x20 handler draws through it: its canvas is placed at slot 0 of canvass,
		 * and the first time a null entry is added to buffers so both lists keep the same length.
		 */
		public void onDraw(Canvas g) {
			if (callbacks.containsKey(this)
					&& callbacks.get(this).containsKey(0x20)) {
				// 要截獲繪圖事件的View
				if (canvass.size() == 0) {
					canvass.add(g);
					buffers.addElement(null);
				} else {
					canvass.set(0, g);
				}
				ViewCallback f = callbacks.get(this).get(0x20);
				// 判斷是否需要縮放
				if (shouldScale) {
					g.scale(scaleX, scaleY);
				}
				callfunc(f.func, new Object[] { this, 0x20, f.param });
			} else {
				super.onDraw(g);
			}
		}

	}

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
 
	/**
	 * Holds the state of one timer: repeat starts at -1, next at 0 and count at 0, and param is
	 * handed back to the callback.
	 */
	class ViewTimer {
		ObjNative callback;
		int interval;
		long next = 0;
		int count = 0;
		int repeat = -1;
		Object param = null;
	}
	
	/**
	 * Font settings that start at size 14, style 0 and no name.
	 */
	class ViewFont {
		int size = 14;
		int style = 0;
		String name = null;
	}

 
}
