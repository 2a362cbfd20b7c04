/*
 * Keeps a registry of native UI objects shown over a web page, keyed first by a Type constant and
 * then by a string id. Views are stored as plain Objects, and every action on them goes through
 * ViewUtils, Clearable or DialogInterface. An id containing "__p" protects its view from the
 * "non-persist" removals but not from removeAllFromSuperview or clear. Detaching a view from its
 * superview keeps it registered; only removeView and clear drop entries.
 */
package com.jalvedex.web;

import android.content.DialogInterface;

import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebUIHelper implements Clearable {
    /**
     * Valid types run from 1 to 13, and Max is an exclusive bound for the loops that start at
     * MENU. A type outside that range can still be added and found, and updateViewsVisibility
     * reaches it, but the removal loops and clear skip it.
     */
    public static class Type {
        public static final int MENU = 1;
        public static final int AVATAR_BAR = 2;
        public static final int INDICATOR = 3;
        public static final int ACTIVITY_VIEW = 4;
        public static final int EXCHANGE_CHIPS_VIEW = 5;
        public static final int HORIZONTAL_BAR = 6;
        public static final int SELECTOR_DIALOG = 7;
        public static final int ALERT_DIALOG = 8;
        public static final int FB_LOGIN_BUTTON = 9;
        public static final int WEB_VIEW = 10;
        public static final int INPUT_VIEW = 11;
        public static final int MULTI_LINE_INPUT_DIALOG = 12;
        public static final int MIXED_INPUT_DIALOG = 13;
        public static final int Max = 14;
    }

    /**
     * Inner maps are created on demand by addView and are never removed from the outer map; clear
     * only empties them.
     */
    private HashMap<Integer, HashMap<String, Object>> _uiMap;

    public WebUIHelper() {
        _uiMap = new HashMap<Integer, HashMap<String, Object>>();
    }

    /**
     * Reaches every registered view of every type, including persistent ones.
     */
    public void updateViewsVisibility(int visibility) {
        Collection<HashMap<String, Object>> hashMaps = _uiMap.values();
        for (HashMap<String, Object> hashMap : hashMaps) {
            Collection<Object> viewsInHashMap = hashMap.values();
            for (Object view : viewsInHashMap) {
                ViewUtils.setVisibility(view, visibility);
            }
        }
    }

    public void addView(int type, String uiid, final Object ui) {
        HashMap<String, Object> typeMap = _uiMap.get(type);
        if (typeMap == null) {
            typeMap = new HashMap<String, Object>();
            _uiMap.put(type, typeMap);
        }

        // A duplicate id within one type keeps the first view and only logs the new one; the same
        // id under two types gives two separate entries.
        if (typeMap.containsKey(uiid))
            LogUtils.w("UI existed, type %d, uiid %s, ui %s", type, uiid, ui);
        else
            typeMap.put(uiid, ui);
    }

    /**
     * Returns null for an unknown type or id; callers must cast the result.
     */
    public Object findView(int type, String uiid) {
        Object ret = null;
        HashMap<String, Object> typeMap = _uiMap.get(type);
        if (typeMap != null)
            ret = typeMap.get(uiid);
        return ret;
    }

    public void removeView(int type, String uiid) {
        HashMap<String, Object> typeMap = _uiMap.get(type);
        if (typeMap != null)
            typeMap.remove(uiid);
    }

    /**
     * Detaches each view whose id lacks "__p" but keeps it registered, so findView still returns
     * it afterwards.
     */
    public void removeNonPersistFromSuperview() {
        for (int i = Type.MENU; i < Type.Max; i++) {
            HashMap<String, Object> typeMap = _uiMap.get(i);
            if (typeMap != null) {
                Set<Map.Entry<String, Object>> entry = typeMap.entrySet();
                for (Map.Entry<String, Object> entryItem : entry) {
                    // ids containing "__p" mark persistent views
                    if (!entryItem.getKey().contains("__p")) {
                        ViewUtils.removeFromSuperView(entryItem.getValue());
                    }
                }
            }
        }
    }

    /**
     * Same as removeNonPersistFromSuperview, but limited to ids found in viewIdSet; a listed id
     * that contains "__p" is still kept attached.
     */
    public void removeNonPersistentFromSuperviewInSet(Collection<String> viewIdSet) {
        for (int i = Type.MENU; i < Type.Max; i++) {
            HashMap<String, Object> typeMap = _uiMap.get(i);
            if (typeMap != null) {
                Set<Map.Entry<String, Object>> entry = typeMap.entrySet();
                for (Map.Entry<String, Object> entryItem : entry) {
                    String uiid = entryItem.getKey();
                    if (viewIdSet.contains(uiid) && !uiid.contains("__p")) {
                        ViewUtils.removeFromSuperView(entryItem.getValue());
                    }
                }
            }
        }
    }

    /**
     * Detaches persistent views as well, and leaves the registry unchanged.
     */
    public void removeAllFromSuperview() {
        for (int i = Type.MENU; i < Type.Max; i++) {
            HashMap<String, Object> typeMap = _uiMap.get(i);
            if (typeMap != null) {
                Set<Map.Entry<String, Object>> entry = typeMap.entrySet();
                for (Map.Entry<String, Object> entryItem : entry)
                    ViewUtils.removeFromSuperView(entryItem.getValue());
            }
        }
    }

    /**
     * Only ACTIVITY_VIEW entries are detached, whatever their ids, and they stay registered.
     */
    public void hideLoadingViews() {
        HashMap<String, Object> typeMap = _uiMap.get(Type.ACTIVITY_VIEW);
        if (typeMap != null) {
            Collection<Object> viewsIntypeMap = typeMap.values();
            for (Object view : viewsIntypeMap) {
                ViewUtils.removeFromSuperView(view);
            }
        }
    }

    /**
     * Each view is detached, then cleared if it is Clearable and dismissed if it is a dialog. An
     * exception from one view is logged, so the remaining views are still processed.
     */
    @Override
    public void clear() {
        for (int i = Type.MENU; i < Type.Max; i++) {
            HashMap<String, Object> map = _uiMap.get(i);
            if (map != null) {
                Set<Map.Entry<String, Object>> entry = map.entrySet();
                for (Map.Entry<String, Object> entryItem : entry) {
                    try {
                        ViewUtils.removeFromSuperView(entryItem.getValue());
                        if (entryItem.getValue() instanceof Clearable) {
                            Clearable view = (Clearable) entryItem.getValue();
                            view.clear();
                        }
                        if (entryItem.getValue() instanceof DialogInterface) {
                            DialogInterface dialog = (DialogInterface) entryItem.getValue();
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        LogUtils.w(e, "Failed in clear");
                    }
                }
                // The map is emptied after iterating rather than during it, which would throw
                // ConcurrentModificationException.
                map.clear();
            }
        }
    }
}
