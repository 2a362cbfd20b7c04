/*
 * Application subclass that stores itself in a static field for getInstance and initializes
 * PPYEventHandler on creation.
 */
package com.jalvedex;

import android.app.Application;

import com.jalvedex.analytics.PPYEventHandler;

import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYApplication extends Application {

    private static PPYApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PPYEventHandler.initialize(this);
        // Startup throws a RuntimeException if getApplicationContext is not this same instance.
        if (this.getApplicationContext() != instance) {
            throw new RuntimeException("not equal!!!!");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Null until onCreate has run.
     */
    @NonNull
    public static PPYApplication getInstance() {
        return instance;
    }
}
