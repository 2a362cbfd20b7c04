/*
 * Keeps one shared best-known device position and pushes it to registered controllers. Controllers
 * join through register, which seeds the position from each enabled provider's last known fix and
 * asks LocationManager for continuous updates with this object as the callback. Each incoming fix
 * passes through updateLocation, which decides whether it replaces the stored one, and
 * onBestLocationChanged forwards each accepted fix. pause and resume move a controller between the
 * listening and pause lists, and getAddress turns a position into a text address.
 */
package com.jalvedex.location;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.game.GameEngine;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebViewController;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class PPYLocationListener implements LocationListener {
  public final static long LOCATION_UPDATE_MIN_TIME = 0L;
  public final static long LOCATION_UPDATE_MIN_DISTANCE = 0L;
  public final static long SLOW_LOCATION_UPDATE_MIN_TIME = 1000 * 60 * 5;
  public final static long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50L;
  /**
   * Five minutes in milliseconds (1000 × 60 × 5 = 300000); in updateLocation, a fix older than
   * this relative to now counts as stale.
   */
  public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 1000 * 60 * 5;

  /**
   * Last accepted fix; it stays null until the first non-null fix arrives, and getPosition hands
   * it out as is.
   */
  private Location mLastLocation;
  public Activity _context = null;
  private static PPYLocationListener instance = null;

  /**
   * Controllers currently receiving positions; of these, only WebViewController and GameEngine
   * entries are notified.
   */
  private Vector listening = new Vector();
  /**
   * Controllers taken out by pause, kept so that resume knows which ones to register again.
   */
  private Vector pause = new Vector();

  public Activity getActivity() {
    return _context;
  }

  public static PPYLocationListener getInstance() {
    if (instance == null) {
      instance = new PPYLocationListener();
    }
    return instance;
  }

  /**
   * The first non-null fix is always taken. After that, a fix is taken when it is within five
   * minutes and at least as accurate as the stored one, or when it is within five minutes and the
   * stored one is not. Example: the stored fix is 7 minutes old with 20 m accuracy and the new fix
   * is 1 minute old with 50 m; it is less accurate, but the stored one is stale, so the new one
   * wins. Null fixes are ignored.
   */
  private void updateLocation(Location location) {
    if ((location != null) && (mLastLocation == null)) {
      onBestLocationChanged(location);
    }
    else if (location != null)
    {
      long now = new Date().getTime();

      long locationUpdateDelta = now - location.getTime();
      long lastLocationUpdateDelta = now - mLastLocation.getTime();


      boolean locationIsInTimeThreshold = locationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
      boolean lastLocationIsInTimeThreshold = lastLocationUpdateDelta <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;




      // Accuracy is only compared when at least one fix reports it; a fix that reports accuracy
      // beats one that does not.
      boolean accuracyComparable = (location.hasAccuracy()) || (mLastLocation.hasAccuracy());



      boolean locationIsMostAccurate = false;
      if (accuracyComparable)
      {
        if ((location.hasAccuracy()) && (!mLastLocation.hasAccuracy()))
        {
          locationIsMostAccurate = true;
        }
        else if ((!location.hasAccuracy()) && (mLastLocation.hasAccuracy()))
        {
          locationIsMostAccurate = false;
        }
        else
        {
          locationIsMostAccurate = location.getAccuracy() <= mLastLocation.getAccuracy();
        }
      }











      if ((accuracyComparable) && (locationIsMostAccurate) && (locationIsInTimeThreshold))
      {
        onBestLocationChanged(location);
      }
      else if ((locationIsInTimeThreshold) && (!lastLocationIsInTimeThreshold))
      {
        onBestLocationChanged(location);
      }
    }
  }



  /**
   * Adds a controller only once; a repeat call for a controller that is already listening does
   * nothing. Every enabled provider's last known fix is fed through updateLocation, so a position
   * can be delivered before the first live update. Updates are then requested with zero minimum
   * time and distance.
   */
  public synchronized void register(Object controller)
  {
    if (listening.indexOf(controller) == -1) {
      if (pause.indexOf(controller) != -1) {
        // A controller that registers again is no longer treated as paused.
        pause.remove(controller);
      }
      listening.add(controller);
      long updateMinTime = 0L;
      long updateMinDistance = 0L;
      LocationManager lm = (LocationManager)Papaya.getApplicationContext().getSystemService("location");
      if ((controller instanceof WebViewController)) {
        ((WebViewController)controller).resumeMylocation();
      }
      List<String> providers = lm.getProviders(true);
      for (int i = 0; i < providers.size(); i++) {
        String providerName = (String)providers.get(i);
        if (lm.isProviderEnabled(providerName)) {
          Location location = lm.getLastKnownLocation(providerName);
          updateLocation(location);
        }
        lm.requestLocationUpdates(providerName, updateMinTime, updateMinDistance, this);
      }
    }
  }

  public void resume(Object controller) {
    if (pause.indexOf(controller) != -1) {
      register(controller);
    }
  }

  /**
   * The controller is recorded as paused only if it was listening, so resume never registers a
   * controller that was not active before.
   */
  public void pause(Object controller) {
    if ((listening.indexOf(controller) != -1) && (pause.indexOf(controller) == -1)) {
      pause.add(controller);
    }
    unregister(controller);
  }

  public synchronized void unregister(Object controller) {
    if (listening.indexOf(controller) != -1) {
      listening.remove(controller);
      LocationManager lm = (LocationManager)Papaya.getApplicationContext().getSystemService("location");
      // removeUpdates drops this listener for all providers, so it is only called once no
      // controller is left in the listening list.
      if (listening.isEmpty()) {
        lm.removeUpdates(this);
      }
    }
  }

  @CheckForNull
  public Location getPosition() {
    return this.mLastLocation;
  }

  public String getCurrentAddress() {
    return getAddress(getPosition());
  }

  /**
   * Joins the address lines of the first geocoder result with ", ". Returns an empty string for a
   * null location, an empty result or a geocoder failure; the failure is logged.
   */
  public String getAddress(Location location) {
    String add = "";
    if (location != null) {
      Geocoder geoCoder = new Geocoder(Papaya.getApplicationContext(), Locale.getDefault());
      try {
        List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses.size() > 0) {
          // getMaxAddressLineIndex is the last index, so adding one gives the number of lines.
          int len = ((Address)addresses.get(0)).getMaxAddressLineIndex() + 1;
          for (int i = 0; i < len; i++) {
            add = add + ((Address)addresses.get(0)).getAddressLine(i);
            if (i != len - 1)
              add = add + ", ";
          }
        }
      }
      catch (Exception e) {
        LogUtils.e(e, "Failed in getAddress", new Object[0]);
      }
    }
    LogUtils.i("Map view get addess:%s", new Object[] { add });
    return add;
  }

  /**
   * Stores the fix and notifies each listening controller. Web views get a JS call with latitude
   * and longitude as strings. Game engines get truncated integer microdegrees, so a latitude of
   * 37.422 becomes 37422000.
   */
  private void onBestLocationChanged(Location location) {
    if (location != null) {
      this.mLastLocation = location;
      double lat = location.getLatitude();
      double lng = location.getLongitude();
      for (int i = 0; i < this.listening.size(); i++) {
        if ((this.listening.get(i) instanceof WebViewController))
          ((WebViewController)this.listening.get(i)).callJS(LangUtils.format("client_updatePosition('%s','%s')", new Object[] { lat + "", lng + "" }));
        else if ((this.listening.get(i) instanceof GameEngine))
          ((GameEngine)this.listening.get(i)).onPositionChanged((int)(lat * 1000000.0D), (int)(lng * 1000000.0D));
      }
    }
  }

  public void onLocationChanged(Location location) {
    updateLocation(location);
  }

  /**
   * Shows a notice to the user whenever any provider is switched off.
   */
  public void onProviderDisabled(String provider) {
    PPYActivityManager.showInfo(Papaya.getString("gps_dis"));
  }

  public void onProviderEnabled(String provider)
  {
  }

  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }
}
