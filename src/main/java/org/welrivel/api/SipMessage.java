/*
 * Reads one messages-table row into fixed fields; the URIs stay null until
 * initializeSipManagerAuthority sets them through SipManager.
 */
package org.welrivel.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * One row of the messages table.
 */
public class SipMessage {
    public static Uri MESSAGE_URI;
    public static Uri MESSAGE_ID_URI_BASE;

    /**
     * Stored in the row's type column: 1 is a received message, 2 a sent one.
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;

    private final long id;
    private final String from;
    private final String fullFrom;
    private final String to;
    private final String contact;
    private final String body;
    private final String mimeType;
    private final long date;
    private final boolean read;
    private final int type;
    private final int status;

    /**
     * Each column is looked up by name with getColumnIndexOrThrow. A cursor without any one of
     * these eleven columns throws IllegalArgumentException, so queries should ask for the full
     * messages projection or null.
     */
    public SipMessage(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        from = c.getString(c.getColumnIndexOrThrow("sender"));
        fullFrom = c.getString(c.getColumnIndexOrThrow("full_sender"));
        to = c.getString(c.getColumnIndexOrThrow("receiver"));
        contact = c.getString(c.getColumnIndexOrThrow("contact"));
        body = c.getString(c.getColumnIndexOrThrow("body"));
        mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
        date = c.getLong(c.getColumnIndexOrThrow("date"));
        // The read column is stored as an integer: any non-zero value counts as read, and 0 as
        // unread.
        read = c.getInt(c.getColumnIndexOrThrow("read")) != 0;
        type = c.getInt(c.getColumnIndexOrThrow("type"));
        status = c.getInt(c.getColumnIndexOrThrow("status"));
    }

    public static void initializeSipManagerAuthority(Context context) {
        // Sets every SDK URI, this class's MESSAGE_URI and MESSAGE_ID_URI_BASE among them.
        SipManager.initializeSipManagerAuthority(context);
    }

    public long getId() { return id; }

    public String getFrom() { return from; }

    public String getFullFrom() { return fullFrom; }

    public String getTo() { return to; }

    public String getContact() { return contact; }

    public String getBody() { return body; }

    public String getMimeType() { return mimeType; }

    public long getDate() { return date; }

    public boolean isRead() { return read; }

    public int getType() { return type; }

    /** The SIP status code of a sent message, 0 while pending. */
    public int getStatus() { return status; }

    @Override
    public String toString() {
        // Uses the full sender, not the short one, for example "sip:bob@host -> sip:alice@host:
        // hi".
        return fullFrom + " -> " + to + ": " + body;
    }
}
