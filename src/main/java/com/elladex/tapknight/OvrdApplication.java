/*
 * Sets up the app process: attachBaseContext installs multidex support before onCreate runs, so
 * classes in secondary dex files can load by the time onCreate initializes Fabric, and each step
 * logs a warning.
 */
package com.elladex.tapknight;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import io.fabric.unity.android.FabricInitializer;

/**
 * Here we initialize Fabric.
 * We also support multidex.
 */
public class OvrdApplication extends MultiDexApplication {
    public OvrdApplication() {
        super();
        Log.w("sensei", "prelestno, konstruktor!");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);
        Log.w("sensei", "otmenno, oncreate!");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the super call, so the base context it reads is already attached.
        MultiDex.install(this);
        Log.w("sensei", "shikarno, multidex!");
    }
}
