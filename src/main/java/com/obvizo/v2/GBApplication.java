/*
 * Stores the application context in onCreate for code without a Context, such as Settings; it is
 * null until then.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
