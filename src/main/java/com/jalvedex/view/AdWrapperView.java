/*
 * Builds one advertising view for a web view's owner activity and attaches it either floating at
 * the bottom of the controller's content layout or at fixed absolute-layout params on the web
 * view. The ad type chosen at construction picks which SDK view addToView creates, and the
 * constructor used picks the show mode. The created view is kept in adView and reused by later
 * addToView calls; removeFromSuperView only detaches it.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebViewController;

public class AdWrapperView {
    public static final int PPY_Ad_Admob = 0;
    public static final int PPY_Ad_Tapjoy = 1;
    public static final int PPY_Ad_Adsense = 2;
    public static final int PPY_Ad_Flurry = 3;
    /**
     * Fix mode places the ad with params inside the web view; float-bottom mode docks it to the
     * bottom of the controller's content layout.
     */
    public static final int PPY_Ad_Show_Mode_Fix = 0;
    public static final int PPY_Ad_Show_Mode_Float_Bottom = 1;
    
    public static boolean runTapjoyInstance = false;
    
    private View adView = null;
    private AbsoluteLayout.LayoutParams params;
    public int adType;
    public int showMode;
    
    /**
     * Without layout params the wrapper defaults to floating at the bottom, where params are not
     * needed.
     */
    public AdWrapperView(int type) {
        adType = type;
        showMode = PPY_Ad_Show_Mode_Float_Bottom;
    }
    
    public AdWrapperView(int type, AbsoluteLayout.LayoutParams para) {
        adType = type;
        showMode = PPY_Ad_Show_Mode_Fix;
        params = para;
    }
    
    public void setParams(AbsoluteLayout.LayoutParams para) {
        params = para;
    }
    
    public void removeFromSuperView() {
        if(adView != null){
            ViewUtils.removeFromSuperView(adView);
        }
    }
    
    
    public void addToView(PPYWebView webView) {
        if (webView != null){
            Activity a = webView.getOwnerActivity();
            if (a != null){
                // The ad view is built only on the first successful call; later calls reuse it, so
                // it must be detached before being added again, as Android rejects a child that
                // already has a parent.
                if (adView == null){
                    if (adType == PPY_Ad_Admob){
                        AdView admob = new AdView(a);
                        admob.setBackgroundColor(Color.TRANSPARENT);
                        admob.setTextColor(0xffffff);  
                        admob.setKeywords("Android application");
                        admob.setRequestInterval(500);
                        
                        // Gender 1 maps to female and 0 to male; any other value leaves the SDK's
                        // gender unset.
                        if (Papaya.papaya.gender == 1) 
                            AdManager.setGender(AdManager.Gender.FEMALE);
                        else if (Papaya.papaya.gender == 0) 
                            AdManager.setGender(AdManager.Gender.MALE);
                        if (Papaya.papaya.bday != null) {
                            String bd = Papaya.papaya.bday;
                            // The birthday must be digits in yyyyMMdd order: for example
                            // "19900215" gives year 1990, month 2, day 15; a shorter or
                            // non-numeric string makes substring or parseInt throw.
                            AdManager.setBirthday(Integer.parseInt(bd.substring(0,4)), 
                                    Integer.parseInt(bd.substring(4,6)), Integer.parseInt(bd.substring(6)));
                        }
                        adView = admob;
                    }else if (adType == PPY_Ad_Adsense){
                        GoogleAdView gadview = new GoogleAdView(webView.getOwnerActivity());
                        AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-0000000000000000")
                                                      .setCompanyName("papaya")
                                                      .setAppName(PapayaConfig.TAB_GAME_LABEL);

                        adSenseSpec.setAdTestEnabled(false);
                        gadview.showAds(adSenseSpec);

                        adView = gadview;
                       
                    }else if (adType == PPY_Ad_Flurry){
                        AppCircle appCircle = FlurryAgent.getAppCircle();
                        appCircle.setDefaultNoAdsMessage("");
                        
                        // getHook can return null, in which case adView stays null and addToView
                        // returns without adding anything.
                        View promoView = appCircle.getHook(webView.getOwnerActivity(), PapayaConfig.FLURRY_KEY, 1);
                        appCircle.clearUserCookies();
                        // The current session's user id is attached as a cookie after the old
                        // cookies are cleared, so only this user's cookie is sent.
                        appCircle.addUserCookie("userid", ""+Papaya.getSession().getUserID());
                        appCircle.launchCanvasOnBannerClicked(false);
                        
                        if (promoView != null) adView = promoView;
                    }
                }
                // no ad view could be created for this type
                if (adView == null) {
                    return;
                }
                // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width
                // strip as tall as the ad; with no controller the ad is not added at all.
                if (showMode == PPY_Ad_Show_Mode_Float_Bottom){
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1,-2);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    WebViewController c = webView.getController();
                    if (c != null) c.getContentLayout().addView(adView,layoutParams);
                }else{
                    webView.addView(adView, params);
                }
            }
        }
    }
    
}
