/*
 * Receives the answer of a consent box check through one of its two answer methods; getContext
 * supplies the Android context the check needs.
 */
package com.ap.gdpr.internal;

import android.content.Context;

/**
 * Told by {@link GdprInternal#verifyConsentBoxRequired(IConsentBoxIsApplicableVerifier)} whether the consent box is needed.
 */
public interface IConsentBoxIsApplicableVerifier {
    void consentApplicable();

    void consentNotRequired();

    Context getContext();
}
