package com.jalvedex.game;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.WebViewController;
import com.jalvedex.xml.plist.PDict;
import com.jalvedex.xml.plist.PList;
import com.jalvedex.xml.plist.PListObject;
import com.jalvedex.xml.plist.PListXMLHandler;
import com.jalvedex.xml.plist.PListXMLParser;
import com.jalvedex.xml.plist.PString;
import java.io.File;
import java.io.StringBufferInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameEngine extends AbsoluteLayout implements SensorEventListener {
    public Vector<Canvas> canvass;
    public Vector<Bitmap> buffers;
    PapayaThread c; 

    class PEditText extends EditText implements ViewToImage {

        public PEditText(Context context) {
            super(context);
            setTextSize(0, 14 * scaleX);
            setDrawingCacheEnabled(false);
            GameEngine.this.setAnimationCacheEnabled(false);
            setSingleLine();
        }

        @Override
        public void drawCanvas(Canvas c) {
            dispatchDraw(c);
        }

    }

    class PWebView extends FrameLayout implements ViewToImage {
        private WebViewController web;

        public PWebView(Context context) {
            super(context);
            setDrawingCacheEnabled(false);
            setAnimationCacheEnabled(false);
            setFocusable(true);
            setFocusableInTouchMode(true);

            web = new WebViewController(context, null);
            addView(web.getContentLayout());
            tobeclosed.add(web);
        }

        public void openUrl(String url) {
            this.web.openUrl(LangUtils.format("%s%s", PapayaConfig.DEFAULT_WEB_HOST, url));
        }

        public void callJS(String js) {
            this.web.callJS(js);
        }

        @Override
        public void drawCanvas(Canvas c) {
            dispatchDraw(c);
        }
    }

    public int state = -1;
    public int gameid;
    public int myid;
    public int room;
    public int gameattribute = 0;
    public int roomattribute = 0;
    public String[] names;
    public String[] ids;
    int lh;

    int lw;
    public int hashCode;

    /* commands handed to the script as "oncmd" in tick() */
    public Vector cmds = new Vector();

    /* image to buffer in this tick */
    WeakHashMap<View, Vector> image_requests = new WeakHashMap<View, Vector>();

    /* frames to buffer in this tick */
    WeakHashMap<View, Vector> frame_requests = new WeakHashMap<View, Vector>();

    /* drawables waiting to be applied to their views */
    HashMap<View, Drawable> delay_updates = new HashMap<View, Drawable>();

    boolean shouldUpdate = true;

    WeakReference<PGLView> glview = null;

    Paint canvasFont;
    Object currentFont;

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

    File file_path;
    private SoundPool sound;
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
                }
            }
            if (oldcb != null && cb == null) {
                if (sid >= Sensor.TYPE_ACCELEROMETER && sid <= Sensor.TYPE_PROXIMITY) {
                    SensorManager sensorMgr = (SensorManager) CanvasActivity.instance
                    .getSystemService(Context.SENSOR_SERVICE);
                    sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(sid));
                }
            }
            sensors[sid] = cb;
        }
    }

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

    ObjNative[] sensors = new ObjNative[10];

    /* gray, gray+alpha, rgb or argb components; missing alpha means opaque */
    private int translate_color(Object c) {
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

    public void reinitialize(final int rid) {
        CanvasActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                room = rid;
                call("reinitialize", null);
            }
        });
    }

    int orientation;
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

        File f1 = Papaya.getApplicationContext().getDir("game_data", Context.MODE_WORLD_READABLE);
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

        if (!delay_updates.isEmpty() && shouldUpdate) {
            shouldUpdate = false;
            ViewUtils.runInHandlerThread(updates);
        }
    }
}
