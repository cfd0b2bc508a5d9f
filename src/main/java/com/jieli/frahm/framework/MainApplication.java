/*
 * Starts Bugly crash reporting with the given app id as soon as the application process is
 * created.
 */
package com.jieli.frahm.framework;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
