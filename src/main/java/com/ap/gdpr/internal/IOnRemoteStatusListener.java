/*
 * Receives the status an SDK reports for one consent type during fetchRemoteStatus.
 */
package com.ap.gdpr.internal;

public interface IOnRemoteStatusListener {
    void onStatusUpdated(int status);
}
