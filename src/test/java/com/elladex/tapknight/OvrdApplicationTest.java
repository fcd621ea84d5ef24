/*
 * Checks that Robolectric builds the application class named in the manifest and that its start-up
 * log lines come in a fixed order. The expected order is three sensei messages, two MultiDex
 * installs and one initializer call that logs the app object itself.
 */
package com.elladex.tapknight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OvrdApplicationTest {

    @Test
    public void hostCreatesAppFromManifestAndStartsItInOrder() {
        // No @Config(application=...): the application class comes from AndroidManifest.xml.
        OvrdApplication app = (OvrdApplication) RuntimeEnvironment.getApplication();

        List<String> start = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only the two tested tags and any install done message, so other start-up logs
            // don't change the list.
            if (item.tag.equals("sensei") || item.tag.equals("FabricInitializer") || item.msg.equals("install done"))
                start.add(item.tag + ": " + item.msg);
        }
        // MultiDex installs twice: once by MultiDexApplication, once by OvrdApplication.
        assertEquals(Arrays.asList(
                "sensei: prelestno, konstruktor!",
                "MultiDex: install done",
                "MultiDex: install done",
                "sensei: shikarno, multidex!",
                "FabricInitializer: initializeFabric(" + app + ", Android)",
                "sensei: otmenno, oncreate!"), start);
    }
}
