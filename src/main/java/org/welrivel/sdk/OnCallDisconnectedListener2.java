/*
 * Adds a five-argument variant with a SIP packet, so an implementer writes only that method.
 */
package org.welrivel.sdk;

public interface OnCallDisconnectedListener2 extends OnCallDisconnectedListener {
    void onCallDisconnected(int callId, String remoteContact, int statusCode, String statusMessage, String sipPacket);

    @Override
    default void onCallDisconnected(int callId, String remoteContact, int statusCode, String statusMessage) {
        // The old four-argument form forwards here with null for the packet.
        onCallDisconnected(callId, remoteContact, statusCode, statusMessage, null);
    }
}
