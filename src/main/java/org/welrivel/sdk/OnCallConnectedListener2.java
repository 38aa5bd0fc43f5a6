/*
 * Adds a variant carrying a SIP packet; the two-argument method forwards to it with a null packet.
 */
package org.welrivel.sdk;

public interface OnCallConnectedListener2 extends OnCallConnectedListener {
    void onCallConnected(int callId, String remoteContact, String sipPacket);

    @Override
    default void onCallConnected(int callId, String remoteContact) {
        onCallConnected(callId, remoteContact, null);
    }
}
