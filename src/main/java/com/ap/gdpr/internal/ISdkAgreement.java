/*
 * Implemented once per SDK. The identifier and type ids form the storage keys, fetchRemoteStatus
 * feeds status refreshes, and setUserConsent receives each answer that the registry records.
 */
package com.ap.gdpr.internal;

/**
 * An SDK's consent types; implemented by the SDK and handed to {@link GdprInternal#registerSdkAgreement(ISdkAgreement)}.
 */
public interface ISdkAgreement {
    String getSdkIdentifier();

    IAgreementConsentType[] getConsentTypes();

    /**
     * Asks the SDK for its own status of this type; the listener must be told exactly once.
     */
    void fetchRemoteStatus(IAgreementConsentType consentType, IOnRemoteStatusListener listener);

    void setUserConsent(IAgreementConsentType consentType, long consentDateTimeInMillis, boolean accepted);
}
