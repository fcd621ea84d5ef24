/*
 * Names one consent type by the id that is joined to the SDK identifier in storage keys, as in
 * sdk-a.
 */
package com.ap.gdpr.internal;

/**
 * One kind of consent an SDK asks for; implemented by the SDK.
 */
public interface IAgreementConsentType {
    String getConsentTypeId();

    /**
     * Text shown to the user in the consent box.
     */
    String getConsentText();
}
