/*
 * Statuses are stored per SDK and read back per SDK and type. The box flag is set from a country
 * code and read back as a boolean.
 */
package com.ap.gdpr.internal;

/**
 * Keeps consent statuses and the consent box state across runs.
 */
public interface IConsentTypeStatusCache {
    IConsentTypeStatus getConsentTypeStatus(ISdkAgreement sdkAgreement, IAgreementConsentType agreementConsentType);

    void putConsentTypeStatus(ISdkAgreement sdkAgreement, IConsentTypeStatus consentTypeStatus);

    void setShouldShowConsentBox(int countryCode);

    boolean shouldShowConsentBox();
}
