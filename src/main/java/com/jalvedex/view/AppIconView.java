/*
 * Shows the icon of an app given its id, loading it lazily from a relative image URL. If the app's
 * URL info is not yet known, the view registers as a monitor on the shared app URL info and sets
 * the URL once a data-state change shows the id is present. The view hides itself whenever its
 * drawable is null.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.jalvedex.Papaya;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;

public class AppIconView extends LazyImageView implements DataStateMonitor {
    private int appID;
    
    public AppIconView(Context context) {
        super(context);
    }
    
    public AppIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AppIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setApp(int appID) {
        this.appID = appID;
        AppUrlInfo urlInfo = Papaya.appUrlInfo;
        // Id 0 clears the image and stops listening, so a recycled view no longer reacts to data
        // changes.
        if (appID == 0) {
            setImageUrl(null);
            urlInfo.unregisterMonitor(this);
        } else {
            if (urlInfo.contains(appID)) {
                setImageUrl(composeAppIconUrl(appID));
            } else {
                urlInfo.registerMonitor(this);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // GONE rather than INVISIBLE, so an icon-less view takes no layout space.
        setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }
    
    public int getAppID() {
        return appID;
    }
    
    public static String composeAppIconUrl(int appID) {
        // Builds a relative URL, for example id 42 gives "appicon?id=42".
        return "appicon?id=" + appID;
    }
    
    @Override
    public boolean onDataStateChanged(DataStateProvider provider) {
        AppUrlInfo urlInfo = Papaya.appUrlInfo;
        boolean finished = false;
        if (urlInfo.contains(appID)) {
            setImageUrl(composeAppIconUrl(appID));
            finished = true;
        }
        return finished;
    }
}
