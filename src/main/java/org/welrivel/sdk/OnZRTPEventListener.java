/*
 * Callbacks for a call's ZRTP short authentication string, its errors and its secure state.
 */
package org.welrivel.sdk;

public interface OnZRTPEventListener {
    void onZrtpSas(int callId, String sas, boolean verified);

    void onZrtpError(int callId, int errorCode, int errorSubcode);

    void onZrtpSecureState(int callId, boolean secured);
}
