/*
 * Checks that creating a SharedPreferencesCache starts a country detection that writes its result
 * under c_code in the gdpr_cache preferences. It also checks that shouldShowConsentBox follows
 * that result. A page with an EU code gives 5 and shows the box, while a non-EU page with a non-EU
 * SIM, or a failed fetch, gives 6 and hides it.
 */
package com.airpush.gdpr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.ap.gdpr.internal.TestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("gdpr_cache", Context.MODE_PRIVATE);

    /** Waits for the detection started by the constructor to store a state other than 4. */
    private int detectedState() throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, about ten seconds, because detection runs off the
        // test thread. If time runs out it returns 4, which fails the assertion.
        for (int i = 0; i < 500 && preferences.getInt("c_code", 4) == 4; i++)
            Thread.sleep(20);
        return preferences.getInt("c_code", 4);
    }

    @Test
    public void euPageStoresFiveAndShowsBox() throws Exception {
        TestPage.serve("kGL:'fr'");
        SharedPreferencesCache cache = new SharedPreferencesCache(context);
        assertEquals(5, detectedState());
        assertTrue(cache.shouldShowConsentBox());
    }

    @Test
    public void nonEuPageAndSimStoresSix() throws Exception {
        TestPage.serve("kGL:'us'");
        // The SIM country is set too, so any fallback after the page also finds a non-EU code.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        SharedPreferencesCache cache = new SharedPreferencesCache(context);
        assertEquals(6, detectedState());
        assertFalse(cache.shouldShowConsentBox());
    }

    @Test
    public void failedDetectionStoresSixAndHidesBox() throws Exception {
        TestPage.serve(null);
        SharedPreferencesCache cache = new SharedPreferencesCache(context);
        assertEquals(6, detectedState());
        assertFalse(cache.shouldShowConsentBox());
    }
}
