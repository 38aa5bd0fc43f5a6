/*
 * Callback for a new incoming call, with its remote contact and account.
 */
package org.welrivel.sdk;

public interface OnIncomingCallListener {
    void OnIncomingCall(int callId, String remoteContact, long accountId);
}
