/*
 * Immutable holder pairing a consent type with one status value; both are fixed at construction
 * and returned unchanged by the getters.
 */
package com.ap.gdpr.internal;

public final class ConsentTypeStatus implements IConsentTypeStatus {
    private final IAgreementConsentType consentType;
    private final int status;

    public ConsentTypeStatus(IAgreementConsentType consentType, int status) {
        this.consentType = consentType;
        this.status = status;
    }

    @Override
    public IAgreementConsentType getConsentType() {
        return consentType;
    }

    @Override
    public int getStatus() {
        return status;
    }
}
