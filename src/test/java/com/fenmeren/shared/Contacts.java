/*
 * Answers content queries under the Contacts authority from a fixed table of phone rows once
 * install has registered it with Robolectric. query picks the rows whose id equals the URI's last
 * path segment and returns each as number, a mobile type and the display name; the write methods
 * change nothing.
 */
package com.fenmeren.shared;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The Contacts app's data as XPickContact reads a picked phone row: number, type and name by row id. */
public final class Contacts extends ContentProvider {
    /**
     * Each row is id, number and display name; ids 7 and 8 share one name.
     */
    private static final String[][] PHONES = {
            {"7", "333 765 4321", "Ann"},
            {"8", "+44 20 7946 0958", "Ann"},
            {"9", "+39 333 1234567", "Mario"},
    };

    public static void install() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only the columns the caller asked for appear, since the row builder ignores names that
        // are not in the projection.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] phone : PHONES) {
            // An id that is not in the table gives an empty cursor, not null.
            if (phone[0].equals(uri.getLastPathSegment())) {
                cursor.newRow().add(Phone.NUMBER, phone[1]).add(Phone.TYPE, Phone.TYPE_MOBILE).add(Phone.DISPLAY_NAME, phone[2]);
            }
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return Phone.CONTENT_ITEM_TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
