/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * until the app has been created.
 */
package com.dorsavia.android.driver.core;

import android.app.Application;

/** The driver app's Application, reachable from code that has no Context of its own. */
public class WebnetApplication extends Application {

    private static WebnetApplication instance;

    public static WebnetApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
