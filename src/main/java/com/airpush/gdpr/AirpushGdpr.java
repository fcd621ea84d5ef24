/*
 * Static facade over a single GdprInternal: init builds it over a SharedPreferencesCache, and
 * every other method forwards to it. That means init must run first, and all callers share one
 * registry.
 */
package com.airpush.gdpr;

import android.content.Context;

import com.airpush.gdpr.android.SharedPreferencesCache;
import com.ap.gdpr.internal.GdprInternal;
import com.ap.gdpr.internal.IConsentTypeStatus;
import com.ap.gdpr.internal.IRegisteredConsentType;
import com.ap.gdpr.internal.ISdkAgreement;

import java.util.List;

/**
 * Entry point of the SDK: one {@link GdprInternal} over {@link SharedPreferencesCache}, built by {@link #init(Context)}.
 */
public final class AirpushGdpr {
    private static GdprInternal gdprInternal;

    /**
     * Must be called before any other method.
     */
    public static void init(Context context) {
        // A repeat call replaces the instance, and the new one starts with nothing registered.
        // Answers already written to the preferences are kept and come back on the next
        // registration.
        gdprInternal = new GdprInternal(new SharedPreferencesCache(context));
    }

    /**
     * @return cached statuses of the consent types this call added
     */
    public static IConsentTypeStatus[] registerSdkAgreement(ISdkAgreement sdkAgreement) {
        return gdprInternal.registerSdkAgreement(sdkAgreement);
    }

    /**
     * @return registered consent types the user has not answered yet
     */
    public static List<IRegisteredConsentType> getListOfConsentsForShowing() {
        return gdprInternal.getListForConsentBox();
    }

    /**
     * The type must be a handle from getListOfConsentsForShowing. Another IRegisteredConsentType
     * wrapping the same consent type is refused with IllegalArgumentException.
     */
    public static void setUserConsent(IRegisteredConsentType consentType, long consentDateTimeInMillis, boolean accepted) {
        gdprInternal.setUserConsent(consentType, consentDateTimeInMillis, accepted);
    }
}
