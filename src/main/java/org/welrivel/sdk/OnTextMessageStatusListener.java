/*
 * Callback for a status change on a sent text message.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipMessage;

public interface OnTextMessageStatusListener {
    void onTextMessageStatus(SipMessage message);
}
