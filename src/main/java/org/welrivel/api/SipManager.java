package org.welrivel.api;

import android.content.Context;
import android.net.Uri;

/**
 * The SDK's storage addresses. The authority comes from the application's package name; every
 * initializeSipManagerAuthority call, here or in SipProfile and SipMessage, sets all URIs.
 */
public class SipManager {
    public static String AUTHORITY;
    public static Uri CALLLOG_URI;
    public static Uri CALLLOG_ID_URI_BASE;

    /**
     * Sent and read back as its ordinal: keep the order.
     */
    public enum PresenceStatus {
        UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY
    }

    public static void initializeSipManagerAuthority(Context context) {
        AUTHORITY = context.getPackageName() + ".welrivel.db";
        String base = "content://" + AUTHORITY + "/";
        CALLLOG_URI = Uri.parse(base + "calllogs");
        CALLLOG_ID_URI_BASE = Uri.parse(base + "calllogs/");
        SipProfile.ACCOUNT_URI = Uri.parse(base + "accounts");
        SipProfile.ACCOUNT_ID_URI_BASE = Uri.parse(base + "accounts/");
        SipMessage.MESSAGE_URI = Uri.parse(base + "messages");
        SipMessage.MESSAGE_ID_URI_BASE = Uri.parse(base + "messages/");
    }
}
