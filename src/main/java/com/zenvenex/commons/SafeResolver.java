/*
 * Wraps a Context's ContentResolver so that a query yields either a SafeCursor or null. A null
 * cursor from the provider and any Throwable thrown by the query both come back as null, so
 * callers need only a null check.
 */
package com.zenvenex.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class SafeResolver {
    private Context context;
    private ContentResolver resolver;

    public SafeResolver(Context context) {
        this.context = context;
        // A null context is rejected here rather than failing later in queryCursor.
        if (this.context == null) {
            throw new IllegalArgumentException();
        }
        this.resolver = this.context.getContentResolver();
    }

    public final SafeCursor queryCursor(Uri uri, String[] projection,
                                        String selection, String[] selectionArgs, String sortOrder) {
        SafeCursor result = null;
        try {
            Cursor c = this.resolver.query(uri, projection, selection,
                    selectionArgs, sortOrder);
            // Wrapping only non-null cursors keeps null as the single failure signal.
            result = c == null ? null : new SafeCursor(c);
        } catch (Throwable localThrowable) {
        }
        return result;
    }

}
