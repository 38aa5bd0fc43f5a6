/*
 * Copies one call-history row out of a ContentValues into final fields, reading each column by
 * name once, in the constructor.
 */
package org.welrivel.utils;

import android.content.ContentValues;

/**
 * One row of the calllogs table.
 */
public class CallLog {
    public final long id;
    public final String accountId;
    public final String number;
    public final long date;
    public final long duration;
    public final int type;
    public final int statusCode;
    public final String statusText;
    public final boolean isLocalHangup;

    /**
     * The numeric columns must be present, because the boxed getters give null for a missing key
     * and unboxing null throws; a missing string column just reads as null.
     */
    public CallLog(ContentValues row) {
        id = row.getAsLong("_id");
        accountId = row.getAsString("account_id");
        number = row.getAsString("number");
        date = row.getAsLong("date");
        duration = row.getAsLong("duration");
        type = row.getAsInteger("type");
        statusCode = row.getAsInteger("status_code");
        statusText = row.getAsString("status_text");
        // Only a stored value of exactly 1 counts as a local hang-up.
        isLocalHangup = row.getAsInteger("is_local_hangup") == 1;
    }
}
