/*
 * Callback for a buddy's presence change, with its URI, status and note.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener {
    void onPresenceChanged(String uri, SipManager.PresenceStatus status, String note);
}
