/*
 * Callbacks for a transfer's progress status and for a peer's transfer request.
 */
package org.welrivel.sdk;

public interface OnCallTransferListener {
    void onCallTransferState(int callId, int statusCode, String statusText);

    void onCallTransferRequest(int callId, String target);
}
