/*
 * Handle for a registered type; setUserConsent refuses a handle that the registry did not create
 * itself.
 */
package com.ap.gdpr.internal;

/**
 * A consent type as registered by {@link GdprInternal#registerSdkAgreement(ISdkAgreement)}.
 */
public interface IRegisteredConsentType {
    IAgreementConsentType getConsentType();
}
