/*
 * Callback for a received text message, with its sender and account id.
 */
package org.welrivel.sdk;

public interface OnTextMessageListener {
    void onTextMessageReceived(String message, String from, String accountId);
}
