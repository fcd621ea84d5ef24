/*
 * Exercises GdprInternal's registry directly over SharedPreferencesCache. It covers registration
 * and its return value, user answers and who is told, and the list for the consent box. It also
 * covers unregistering, the deprecated cache setter, and refreshing statuses from the SDK within a
 * time limit. A second GdprInternal over the same preferences shows what survives into a new
 * instance.
 */
package com.ap.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.airpush.gdpr.android.SharedPreferencesCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class GdprInternalTest {
    private Context context;
    private GdprInternal gdpr;
    private TestAgreement agreement;

    @Before
    public void setUp() throws Exception {
        TestPage.serve(null);
        context = RuntimeEnvironment.getApplication();
        gdpr = new GdprInternal(new SharedPreferencesCache(context));
        agreement = new TestAgreement("sdk", "a", "b");
    }

    /**
     * Joins each status as id=status, separated by spaces; an empty array gives an empty string.
     */
    private static String statuses(IConsentTypeStatus[] statuses) {
        StringBuilder text = new StringBuilder();
        for (IConsentTypeStatus status : statuses)
            text.append(status.getConsentType().getConsentTypeId()).append('=').append(status.getStatus()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void registryRegistersAnswersListsAndUnregisters() {
        // A first registration returns every type at 0, the status of a type never answered.
        assertEquals("a=0 b=0", statuses(gdpr.registerSdkAgreement(agreement)));
        List<IRegisteredConsentType> list = gdpr.getListForConsentBox();
        assertEquals(2, list.size());

        // Accepting a stores STATUS_ACCEPTED, tells the SDK through its setUserConsent and drops a
        // from the list.
        gdpr.setUserConsent(list.get(0), 1000L, true);
        assertEquals(GdprInternal.STATUS_ACCEPTED, gdpr.getStatusForConsent("sdk", "a").getStatus());
        assertEquals("[a=true]", agreement.told.toString());
        assertEquals(1, gdpr.getListForConsentBox().size());

        // Unregistering removes the statuses from lookup and the types from the list.
        gdpr.unregisterSdkAgreement(agreement);
        assertNull(gdpr.getStatusForConsent("sdk", "a"));
        assertTrue(gdpr.getListForConsentBox().isEmpty());
    }

    @Test
    public void registrationRules() {
        gdpr.registerSdkAgreement(agreement);
        // Index 1 is b; declining it is what the later instance reads back as 2.
        gdpr.setUserConsent(gdpr.getListForConsentBox().get(1), 1000L, false);

        // A repeat returns nothing; a new instance gets the cached statuses.
        assertEquals("", statuses(gdpr.registerSdkAgreement(new TestAgreement("sdk", "a", "b"))));
        // A new instance over the same preferences starts empty, so registering again returns the
        // stored statuses: a never answered, b declined.
        GdprInternal later = new GdprInternal(new SharedPreferencesCache(context));
        assertEquals("a=0 b=2", statuses(later.registerSdkAgreement(agreement)));
        // Looking up an unregistered type or SDK gives null, not a default status.
        assertNull(later.getStatusForConsent("sdk", "c"));
        assertNull(later.getStatusForConsent("other", "a"));

        // Unregistering drops every type of that SDK and only those.
        later.registerSdkAgreement(new TestAgreement("other", "a"));
        // The agreement passed here lists no types, so the match is by SDK identifier alone.
        later.unregisterSdkAgreement(new TestAgreement("sdk"));
        assertNull(later.getStatusForConsent("sdk", "a"));
        assertNull(later.getStatusForConsent("sdk", "b"));
        assertEquals(1, later.getListForConsentBox().size());
    }

    @Test
    public void foreignRegisteredTypeIsRefused() {
        gdpr.registerSdkAgreement(agreement);
        try {
            // The lambda implements IRegisteredConsentType around the very same consent type, yet
            // it is refused: the handle must be one the registry created.
            gdpr.setUserConsent(() -> agreement.getConsentTypes()[0], 1000L, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(agreement.told.isEmpty());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void firstCacheSetWins() {
        // The no-argument constructor needs a cache set afterwards. The later null does not
        // replace the first cache, so registration still works.
        GdprInternal deprecated = new GdprInternal();
        deprecated.setConsentTypeStatusCache(new SharedPreferencesCache(context));
        deprecated.setConsentTypeStatusCache(null);
        assertEquals("a=0 b=0", statuses(deprecated.registerSdkAgreement(agreement)));
    }

    @Test
    public void remoteRefreshAppliesReportedStatuses() throws Exception {
        gdpr.registerSdkAgreement(agreement);
        agreement.remoteStatus = GdprInternal.STATUS_DECLINED;
        // Waits at most one second for every reported status; here each SDK callback answers
        // synchronously.
        gdpr.fetchRemoteStatuses(1, TimeUnit.SECONDS);
        assertEquals(GdprInternal.STATUS_DECLINED, gdpr.getStatusForConsent("sdk", "b").getStatus());
        // The refreshed statuses were also written to the preferences, since a fresh instance
        // reads a=2 b=2.
        assertEquals("a=2 b=2", statuses(new GdprInternal(new SharedPreferencesCache(context)).registerSdkAgreement(agreement)));
    }

    @Test
    public void remoteRefreshRules() throws Exception {
        gdpr.registerSdkAgreement(agreement);
        gdpr.setUserConsent(gdpr.getListForConsentBox().get(0), 1000L, true);
        // A reported 5 leaves a at STATUS_UNDEFINED, replacing the acceptance stored just before.
        agreement.remoteStatus = 5;
        gdpr.fetchRemoteStatuses(1, TimeUnit.SECONDS);
        assertEquals(GdprInternal.STATUS_UNDEFINED, gdpr.getStatusForConsent("sdk", "a").getStatus());

        // With null the SDK never reports, so the refresh gives up after 50 ms with
        // TimeoutException.
        agreement.remoteStatus = null;
        try {
            gdpr.fetchRemoteStatuses(50, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
    }
}
