/*
 * Stores consent statuses and a country-detection state as integers in a private preferences file.
 * The constructor starts a background location check when no state is saved, and that check's
 * callback writes its result through setShouldShowConsentBox. shouldShowConsentBox is true only
 * once an EU result is stored.
 */
package com.airpush.gdpr.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ap.gdpr.internal.ConsentTypeStatus;
import com.ap.gdpr.internal.IAgreementConsentType;
import com.ap.gdpr.internal.IConsentTypeStatus;
import com.ap.gdpr.internal.IConsentTypeStatusCache;
import com.ap.gdpr.internal.ISdkAgreement;

/**
 * Shared preferences based implementation of cache
 */
public class SharedPreferencesCache implements IConsentTypeStatusCache {
    private final SharedPreferences sharedPreferences;
    private final String COUNTRY_CODE_KEY = "c_code";

    public SharedPreferencesCache(Context context) {
        sharedPreferences = context.getSharedPreferences("gdpr_cache", Context.MODE_PRIVATE);
        // 4: not detected yet, 5: EU country, 6: other
        int countryCode = sharedPreferences.getInt(COUNTRY_CODE_KEY, 4);
        // While detection is unfinished, or its callback never fires, the value stays 4, so each
        // new instance starts another check.
        if (4 == countryCode) {
            GeoHelper.fetchLocation(context, new GeoHelper.ICountryDetect() {
                @Override
                public void locationDetected(boolean isEu) {
                    setShouldShowConsentBox(isEu ? 5 : 6);
                }
            });
        }
    }

    /**
     * The key joins the SDK identifier and the consent type id with a dash; for example, SDK "abc"
     * with type 7 gives "abc-7".
     */
    private String getIdentifier(ISdkAgreement sdkAgreement, IAgreementConsentType agreementConsentType) {
        return sdkAgreement.getSdkIdentifier() + "-" + agreementConsentType.getConsentTypeId();
    }

    @Override
    public IConsentTypeStatus getConsentTypeStatus(ISdkAgreement sdkAgreement, IAgreementConsentType agreementConsentType) {
        // A pair that was never stored reads as status 0.
        return new ConsentTypeStatus(agreementConsentType, sharedPreferences.getInt(getIdentifier(sdkAgreement, agreementConsentType), 0));
    }

    @Override
    public void putConsentTypeStatus(ISdkAgreement sdkAgreement, IConsentTypeStatus consentTypeStatus) {
        sharedPreferences.edit().putInt(getIdentifier(sdkAgreement, consentTypeStatus.getConsentType()), consentTypeStatus.getStatus()).apply();
    }

    @Override
    public void setShouldShowConsentBox(int countryCode) {
     // apply() updates the in-memory value at once and writes to disk later, so an immediate
     // shouldShowConsentBox call sees the new value.
     sharedPreferences.edit().putInt(COUNTRY_CODE_KEY, countryCode).apply();
    }

    @Override
    public boolean shouldShowConsentBox() {
        return 5 == sharedPreferences.getInt(COUNTRY_CODE_KEY, 4);
    }
}
