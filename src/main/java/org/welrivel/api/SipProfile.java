/*
 * Maps one accounts-table row onto public fields and loads a stored account by id. The loader asks
 * the application's own provider object for the row, so the application context must implement
 * AbtoApplicationInterface.
 */
package org.welrivel.api;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.welrivel.sdk.AbtoApplicationInterface;

/**
 * One row of the accounts table.
 */
public class SipProfile {
    public static Uri ACCOUNT_URI;
    public static Uri ACCOUNT_ID_URI_BASE;

    public long id = -1;
    /** The account's SIP URI, its address of record. */
    public String acc_id;
    public String reg_uri;
    public String username;
    public String password;
    public int transport;
    /**
     * Stays 900 when the cursor has no reg_timeout column, which matches the table's default.
     */
    public int reg_timeout = 900;

    /**
     * Reads only the columns the cursor has and ignores unknown ones, so a narrow projection
     * leaves the other fields at their defaults, with id at -1.
     */
    public SipProfile(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            switch (c.getColumnName(i)) {
                case "_id": id = c.getLong(i); break;
                case "acc_id": acc_id = c.getString(i); break;
                case "reg_uri": reg_uri = c.getString(i); break;
                case "username": username = c.getString(i); break;
                case "password": password = c.getString(i); break;
                case "transport": transport = c.getInt(i); break;
                case "reg_timeout": reg_timeout = c.getInt(i); break;
            }
        }
    }

    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }

    /**
     * The domain of the account's address of record.
     */
    public String getSipDomain() {
        return SipUri.parseSipContact(acc_id).domain;
    }

    /**
     * The stored account with that id, or null.
     */
    public static SipProfile getProfileFromDbId(Context context, long id, String[] projection) {
        // Sets the authority first, since ACCOUNT_ID_URI_BASE is null until then.
        initializeSipManagerAuthority(context.getApplicationContext());
        // Queries the provider object directly, bypassing the ContentResolver. The appended id
        // makes DBProvider add "_id=?" with that id as its argument.
        Cursor c = ((AbtoApplicationInterface) context.getApplicationContext()).getContentProvider()
                .query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id), projection, null, null, null);
        if (c == null) return null;
        try {
            // Only the first row is read; an empty result gives null, and the finally block closes
            // the cursor in every case.
            return c.moveToFirst() ? new SipProfile(c) : null;
        } finally {
            c.close();
        }
    }
}
