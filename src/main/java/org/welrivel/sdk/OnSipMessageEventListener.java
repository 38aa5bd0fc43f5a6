/*
 * Callback for a SIP UPDATE received on a call, with its body.
 */
package org.welrivel.sdk;

public interface OnSipMessageEventListener {
    void onReceivedSipUpdateMsg(int callId, String message);
}
