/*
 * Read-only pair of a consent type and the status stored or reported for it.
 */
package com.ap.gdpr.internal;

public interface IConsentTypeStatus {
    IAgreementConsentType getConsentType();

    /**
     * One of GdprInternal's STATUS_ values.
     */
    int getStatus();
}
