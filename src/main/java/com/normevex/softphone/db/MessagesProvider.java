/*
 * Exposes the messages table as a ContentProvider. A UriMatcher sorts each request into either the
 * whole collection or a single message whose _id is the last path segment. Delete, query and
 * update apply the caller's selection for the collection and an _id match for a single message,
 * and do nothing for any other URI. The database is opened for writing once in onCreate and kept
 * in a field for every later call.
 */
package com.normevex.softphone.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MessagesProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.normevex.softphone.providers/messages");

    /**
     * Column names that repeat DatabaseHelper's constants, for callers working through the
     * provider.
     */
    public static final class Columns {
        public static final String ID = "_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE = "type";
        public static final String RECIPIENT = "recipient";
        public static final String MESSAGE = "message";
    }

    /**
     * Repeats DatabaseHelper.INCOMING_MESSAGE and OUTGOING_MESSAGE for the type column.
     */
    public static final class Type {
        public static final int INCOMING = 1;
        public static final int OUTGOING = 2;
    }

    private static final int MESSAGE = 1;
    private static final int MESSAGE_ID = 2;
    private static final UriMatcher matcher;
    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The bare collection path, ending in /messages, maps to MESSAGE; the # pattern matches
        // only a numeric segment, so a path ending in /messages/42 maps to MESSAGE_ID.
        matcher.addURI(CONTENT_URI.getAuthority(), "messages", MESSAGE);
        matcher.addURI(CONTENT_URI.getAuthority(), "messages/#", MESSAGE_ID);
    }

    private SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        switch (matcher.match(uri)) {
            case MESSAGE:
                deleted = database.delete(DatabaseHelper.TABLE_MESSAGES, selection, selectionArgs);
                break;
            case MESSAGE_ID:
                // The id comes from the URI and is bound as an argument; any selection the caller
                // passes is ignored in this branch.
                deleted = database.delete(DatabaseHelper.TABLE_MESSAGES, Columns.ID + " = ?", new String[] { uri.getLastPathSegment() });
                break;
            // An unmatched URI deletes nothing and returns 0.
            default:
                break;
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert does not consult the matcher, so any URI writes into the messages table.
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null result; otherwise the
        // new id is appended, so an insert at a URI ending in /messages that gets id 7 returns
        // that URI ending in /messages/7.
        final long id = database.insert(DatabaseHelper.TABLE_MESSAGES, null, values);

        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        final DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        // getWritableDatabase triggers DatabaseHelper.onCreate on first use, so the table exists
        // before any request is served.
        database = dbHelper.getWritableDatabase();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        switch (matcher.match(uri)) {
            case MESSAGE:
                cursor = database.query(DatabaseHelper.TABLE_MESSAGES, projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case MESSAGE_ID:
                cursor = database.query(DatabaseHelper.TABLE_MESSAGES, projection, Columns.ID + " = ?",
                        new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
                break;
            // An unmatched URI returns a null cursor, not an empty one, so callers must handle
            // null.
            default:
                break;
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = 0;

        switch (matcher.match(uri)) {
            case MESSAGE:
                updated = database.update(DatabaseHelper.TABLE_MESSAGES, values, selection, selectionArgs);
                break;
            case MESSAGE_ID:
                updated = database.update(DatabaseHelper.TABLE_MESSAGES, values, Columns.ID + " = ?",
                        new String[] { uri.getLastPathSegment() });
                break;
            // An unmatched URI updates nothing and returns 0.
            default:
                break;
        }

        return updated;
    }

}
