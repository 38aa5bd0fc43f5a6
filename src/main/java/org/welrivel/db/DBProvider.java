/*
 * Keeps the SDK's tables in one SQLite database and serves them through a ContentProvider. A
 * UriMatcher turns each URI into a code whose half is the table index and whose oddness marks a
 * single row. The helpers table and args then add "_id=?" and its value to the caller's selection
 * for that case, so query, update and delete share one path.
 */
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.welrivel.api.SipManager;

import java.util.Arrays;

/**
 * Stores the accounts, the call logs and the messages. Each table is reached by its URI, and
 * one row by that URI followed by its id.
 */
public class DBProvider extends ContentProvider {
    /**
     * The columns that SipProfile's constructor reads, in the accounts table's order.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            "_id", "acc_id", "reg_uri", "username", "password", "transport", "reg_timeout"};

    /**
     * TABLES and ORDER are matched by index, so a new table needs an entry in both at the same
     * position.
     */
    private static final String[] TABLES = {"accounts", "calllogs", "messages"};
    /**
     * Default sort orders: accounts by id, call logs newest first and messages oldest first, with
     * the id breaking ties on equal dates.
     */
    private static final String[] ORDER = {"_id ASC", "date DESC, _id DESC", "date ASC, _id ASC"};

    private SQLiteOpenHelper helper;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Sets the authority before the URIs are added, since they are registered under it.
        SipManager.initializeSipManagerAuthority(context);
        for (int i = 0; i < TABLES.length; i++) {
            // Table i gets match code 2*i and its "/#" row form 2*i+1. For example, "calllogs"
            // gets 2 and "calllogs/7" gets 3.
            matcher.addURI(SipManager.AUTHORITY, TABLES[i], 2 * i);
            matcher.addURI(SipManager.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
        // Version 1: onCreate runs only when the database file does not exist yet, creating all
        // three tables at once.
        helper = new SQLiteOpenHelper(context, "welrivel_sdk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, acc_id TEXT,"
                        + " reg_uri TEXT, username TEXT, password TEXT, transport INTEGER DEFAULT 0,"
                        + " reg_timeout INTEGER DEFAULT 900)");
                db.execSQL("CREATE TABLE calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_id TEXT, number TEXT, date INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                        + " type INTEGER DEFAULT 0, status_code INTEGER DEFAULT 0, status_text TEXT,"
                        + " is_local_hangup INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT,"
                        + " full_sender TEXT, receiver TEXT, contact TEXT, body TEXT, mime_type TEXT,"
                        + " date INTEGER DEFAULT 0, read INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table that the URI names; the selection gets the row id, as a parameter after the
     * caller's own, when the URI names one row.
     */
    private String table(Uri uri, StringBuilder where, String selection) {
        int match = matcher.match(uri);
        // An unknown URI makes any operation throw IllegalArgumentException instead of touching a
        // table.
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        // The parentheses keep an OR in the caller's selection from binding across the added "AND
        // _id=?".
        if (selection != null) where.append('(').append(selection).append(')');
        if (match % 2 == 1) {
            if (where.length() > 0) where.append(" AND ");
            where.append("_id=?");
        }
        // For "calllogs/7", match 3 gives the where clause "_id=?" and the table TABLES[1],
        // "calllogs".
        return TABLES[match / 2];
    }

    /**
     * The caller's selection arguments, then the row id when the URI names one row.
     */
    private String[] args(Uri uri, String[] selectionArgs) {
        if (matcher.match(uri) % 2 == 0) return selectionArgs;
        // The id placeholder comes last in the where clause, so its value is appended after the
        // caller's arguments. A null array becomes a one-slot array holding only the id.
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        // For "calllogs/7" with no caller arguments, this gives {"7"}.
        args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder where = new StringBuilder();
        String table = table(uri, where, selection);
        // The optional query_limit parameter becomes the SQL LIMIT; when it is absent, the query
        // has no limit.
        String limit = uri.getQueryParameter("query_limit");
        // Half the match code is the table index, so a row URI uses its table's default order.
        if (sortOrder == null) sortOrder = ORDER[matcher.match(uri) / 2];
        return helper.getReadableDatabase().query(table, projection, where.length() > 0 ? where.toString() : null,
                args(uri, selectionArgs), null, null, sortOrder, limit);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The selection builder is thrown away, so a row URI inserts into its table just as the
        // table URI does.
        String table = table(uri, new StringBuilder(), null);
        long id = helper.getWritableDatabase().insert(table, null, values);
        return id < 0 ? null : Uri.withAppendedPath(Uri.parse("content://" + SipManager.AUTHORITY + "/" + table), "" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        String table = table(uri, where, selection);
        // Returns the number of rows deleted; a null where clause on a table URI deletes every
        // row.
        return helper.getWritableDatabase().delete(table, where.length() > 0 ? where.toString() : null,
                args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        String table = table(uri, where, selection);
        // Returns the number of rows changed; on a row URI, at most the one row with that id.
        return helper.getWritableDatabase().update(table, values, where.length() > 0 ? where.toString() : null,
                args(uri, selectionArgs));
    }
}
