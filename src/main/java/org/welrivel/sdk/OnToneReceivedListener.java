/*
 * Callback for a DTMF tone received on a call.
 */
package org.welrivel.sdk;

public interface OnToneReceivedListener {
    void onToneReceived(int callId, char tone);
}
