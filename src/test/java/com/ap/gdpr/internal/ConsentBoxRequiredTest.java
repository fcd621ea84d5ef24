/*
 * Tests verifyConsentBoxRequired on a GdprInternal whose geo cache is an in-memory field. A cached
 * country answers at once. Otherwise a lookup reads the served page, then the SIM and network
 * country, answers the verifier and stores the result. Queues carry answers and stored statuses
 * back from whichever thread produces them.
 */
package com.ap.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.airpush.gdpr.android.SharedPreferencesCache;
import com.ap.gdpr.android.GeoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsentBoxRequiredTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Capacity one: each verify takes its answer out, and a second answer to the same check would
     * make add throw.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
    /** Each status put into the geo cache; the lookup puts it after it has answered. */
    private final BlockingQueue<Integer> cached = new ArrayBlockingQueue<>(1);
    /**
     * Volatile because the lookup may write it from another thread while the test reads and resets
     * it.
     */
    private volatile int geoStatus = GeoHelper.COUNTRY_UNKNOWN;
    private final GdprInternal gdpr = new GdprInternal(new SharedPreferencesCache(context), new IGeoStatusCache() {
        @Override
        public int getGeoStatus() {
            return geoStatus;
        }

        @Override
        public void putGeoStatus(int status) {
            geoStatus = status;
            cached.add(status);
        }
    });

    @Before
    public void setUp() throws Exception {
        TestPage.serve(null);
    }

    private String verify() throws InterruptedException {
        gdpr.verifyConsentBoxRequired(new IConsentBoxIsApplicableVerifier() {
            @Override
            public void consentApplicable() {
                answers.add("applicable");
            }

            @Override
            public void consentNotRequired() {
                answers.add("not required");
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        // Waits up to ten seconds; null means no answer arrived, and the following assertEquals
        // fails.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void euPageMakesBoxApplicableAndIsCached() throws Exception {
        TestPage.serve("<script>kGL:'de',</script>");
        assertEquals("applicable", verify());
        // Polled with a timeout, because the put can arrive from the lookup's thread after the
        // answer.
        assertEquals(GeoHelper.COUNTRY_EU, (int) cached.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void cachedAnswerIsUsedWithoutLookup() throws Exception {
        geoStatus = GeoHelper.COUNTRY_EU;
        assertEquals("applicable", verify());
        // An EU page is served, yet the cached NON_EU value decides the answer, so the cache is
        // read before any fetch.
        TestPage.serve("kGL:'de'");
        geoStatus = GeoHelper.COUNTRY_NON_EU;
        assertEquals("not required", verify());
    }

    @Test
    public void failedLookupIsNotRequiredAndNotCached() throws Exception {
        assertEquals("not required", verify());
        // A failed lookup answers not required and stores nothing; the test waits 300 ms for any
        // stray put.
        assertNull(cached.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pageWithoutEuCodeFallsBackToSimOrNetwork() throws Exception {
        TestPage.serve("kGL:'us'");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Country codes are given in mixed case here, and the result is still non-EU.
        shadowOf(telephony).setSimCountryIso("US");
        shadowOf(telephony).setNetworkCountryIso("us");
        assertEquals("not required", verify());
        assertEquals(GeoHelper.COUNTRY_NON_EU, (int) cached.poll(10, TimeUnit.SECONDS));

        // Resetting to UNKNOWN forces a new lookup. With the network country now FR, the answer
        // turns applicable although the SIM still says US.
        geoStatus = GeoHelper.COUNTRY_UNKNOWN;
        shadowOf(telephony).setNetworkCountryIso("FR");
        assertEquals("applicable", verify());
        assertEquals(GeoHelper.COUNTRY_EU, (int) cached.poll(10, TimeUnit.SECONDS));
    }
}
