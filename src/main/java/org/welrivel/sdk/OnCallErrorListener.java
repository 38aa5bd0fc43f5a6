/*
 * One callback with remote contact, status code and message, but no call id.
 */
package org.welrivel.sdk;

public interface OnCallErrorListener {
    void onCallError(String remoteContact, int statusCode, String message);
}
