/*
 * Callback for a message-waiting indication, with its account, MIME type and body.
 */
package org.welrivel.sdk;

public interface OnMwiEventListener {
    void onMwiInfo(long accId, String mime, String message);
}
