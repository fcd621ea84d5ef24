/*
 * Minimal ISdkAgreement for the tests. It builds one fixed consent type per id at construction and
 * returns that same array on every call. It records each answer passed to setUserConsent and
 * reports remoteStatus synchronously from fetchRemoteStatus.
 */
package com.ap.gdpr.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: an SDK's agreement, as an SDK hands it in. Each type's text is "text of " + its id.
 */
public class TestAgreement implements ISdkAgreement {
    private final String sdkIdentifier;
    private final IAgreementConsentType[] consentTypes;
    /** Each answer the SDK is told, as "typeId=accepted". */
    public final List<String> told = new ArrayList<>();
    /** What fetchRemoteStatus reports; null: it never reports. */
    public Integer remoteStatus;

    public TestAgreement(String sdkIdentifier, String... consentTypeIds) {
        this.sdkIdentifier = sdkIdentifier;
        // Built once, so every getConsentTypes call returns the same objects; no ids gives an
        // empty array.
        consentTypes = new IAgreementConsentType[consentTypeIds.length];
        for (int i = 0; i < consentTypeIds.length; i++) {
            // Copied to a final local so each anonymous class captures its own id rather than the
            // loop index.
            final String id = consentTypeIds[i];
            consentTypes[i] = new IAgreementConsentType() {
                @Override
                public String getConsentTypeId() {
                    return id;
                }

                @Override
                public String getConsentText() {
                    return "text of " + id;
                }
            };
        }
    }

    @Override
    public String getSdkIdentifier() {
        return sdkIdentifier;
    }

    @Override
    public IAgreementConsentType[] getConsentTypes() {
        return consentTypes;
    }

    @Override
    public void fetchRemoteStatus(IAgreementConsentType consentType, IOnRemoteStatusListener listener) {
        // Reports on the calling thread before returning. With null the listener is never called,
        // which lets tests make a refresh time out.
        if (remoteStatus != null)
            listener.onStatusUpdated(remoteStatus);
    }

    @Override
    public void setUserConsent(IAgreementConsentType consentType, long consentDateTimeInMillis, boolean accepted) {
        told.add(consentType.getConsentTypeId() + "=" + accepted);
    }
}
