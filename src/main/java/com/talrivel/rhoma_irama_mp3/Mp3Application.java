/*
 * Stores the application context in ConnectivityUtil when the process starts.
 */
package com.talrivel.rhoma_irama_mp3;

import android.app.Application;

public class Mp3Application extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.context = this;
    }
}
