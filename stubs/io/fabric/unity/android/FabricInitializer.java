// Stand-in: Fabric's Unity initializer is not served by any registry. It starts no Fabric;
// initializeFabric only logs what it was given, so the app's start can run.
package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

public class FabricInitializer {
    public enum Caller { Android }

    public static void initializeFabric(Context context, Caller caller) {
        Log.i("FabricInitializer", "initializeFabric(" + context + ", " + caller + ")");
    }
}
