/*
 * Copies screen dpi and density into static fields of both Utils classes once at process start,
 * before any activity runs.
 */
package com.dortatix.vectordrawing;

import android.app.Application;

public class VectorDApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.dpi = getResources().getDisplayMetrics().densityDpi;
        Utils.density = getResources().getDisplayMetrics().density;
        com.dortatix.drawingsketch.Utils.density = Utils.density;
    }
}
