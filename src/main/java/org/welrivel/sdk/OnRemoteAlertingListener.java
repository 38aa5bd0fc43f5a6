/*
 * Callback for when the remote side alerts on an outgoing call.
 */
package org.welrivel.sdk;

public interface OnRemoteAlertingListener {
    void onRemoteAlerting(int callId, int statusCode, long accId);
}
