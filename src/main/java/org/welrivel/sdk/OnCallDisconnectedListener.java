/*
 * Declares one callback taking call id, remote contact, status code and message.
 */
package org.welrivel.sdk;

public interface OnCallDisconnectedListener {
    void onCallDisconnected(int callId, String remoteContact, int statusCode, String statusMessage);
}
