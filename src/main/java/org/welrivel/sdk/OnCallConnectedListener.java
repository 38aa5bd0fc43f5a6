/*
 * Declares a single callback taking a call id and the remote contact.
 */
package org.welrivel.sdk;

public interface OnCallConnectedListener {
    void onCallConnected(int callId, String remoteContact);
}
