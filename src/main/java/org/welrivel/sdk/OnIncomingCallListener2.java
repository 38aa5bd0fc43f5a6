/*
 * Incoming-call callback that also receives the SIP packet; the three-argument form delegates here
 * with a null packet.
 */
package org.welrivel.sdk;

public interface OnIncomingCallListener2 extends OnIncomingCallListener {
    void OnIncomingCall(int callId, String remoteContact, long accountId, String sipPacket);

    @Override
    default void OnIncomingCall(int callId, String remoteContact, long accountId) {
        OnIncomingCall(callId, remoteContact, accountId, null);
    }
}
