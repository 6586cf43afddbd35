/*
 * Helpers that query a content URI through SafeResolver and read the resulting SafeCursor to test
 * whether a column exists or whether a column's values match given strings, plus a formatter for
 * reflected parameter types. Each query builds a new SafeResolver from the Context, so a null
 * context makes the constructor throw IllegalArgumentException, and only hasColumn catches it.
 * Each path that gets a non-null cursor closes it before returning.
 */
package com.zenvenex.commons;

import android.content.Context;
import android.net.Uri;

public final class CursorUtils {
    /**
     * Scans matchColumn over all rows of uri: returns 0 when a row equals column1,
     * 1 when a row equals value1 (the last match wins), -1 when nothing matches.
     */
    public static int matchColumnValue(Context context, Uri uri, String matchColumn, String column1, String value1) {
        int result = -1;
        SafeResolver resolver = new SafeResolver(context);
        SafeCursor sc = resolver.queryCursor(uri, null, null, null, null);
        try {
            // A null cursor or a count of 0 skips the scan and keeps -1.
            if (sc != null && sc.getCount() > 0) {
                sc.moveToFirst();
                int columnIndex = sc.getColumnIndex(matchColumn);
                // The body runs at least once because the count was positive; column1 is tested
                // before value1, so a row equal to both leaves 1.
                do {
                    String object = sc.getString(columnIndex);
                    // column1 and value1 are the receivers of equals, so they must be non-null; a
                    // null cell fails both tests.
                    if (column1.equals(object)) {
                        result = 0;
                    }
                    if (value1.equals(object)) {
                        result = 1;
                    }
                } while (sc.moveToNext());
            }
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        return result;
    }

    public static String describeParameterTypes(Class[] parameterTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (");

        for (Class c : parameterTypes) {
            // For {int.class, String.class} this builds " (int java.lang.String )", with a
            // trailing space after each name.
            sb.append(c.getName() + " ");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns 0 if the column exists, 1 if the query gave no cursor, -1 otherwise.
     */
    public static int hasColumn(Context context, Uri uri,
                                String column) {
        int result = -1;
        try {
            // A null uri or column skips the query and keeps -1.
            if ((uri != null) && (column != null)) {
                SafeResolver resolver = new SafeResolver(context);
                SafeCursor cursor = resolver.queryCursor(uri, null,
                        null, null, null);
                if (cursor == null) {
                    result = 1;
                } else if (cursor.getColumnIndex(column) >= 0) {
                    result = 0;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any exception, including IllegalArgumentException from a null context, also gives
            // -1.
            result = -1;
        }
        return result;

    }

    public static boolean existsEither(Context context, Uri uri,
                                       String inQuery, String value1, String value2) {
        // For inQuery "name" this builds "name = ? or name = ? ", and value1 and value2 are bound
        // to the two placeholders in order.
        String selection = inQuery + " = ? or " + inQuery + " = ? ";
        SafeResolver resolver = new SafeResolver(context);

        SafeCursor sf = resolver.queryCursor(uri, new String[]{inQuery}, selection, new String[]{value1, value2}, null);
        boolean result;
        // A null cursor from a failed query counts as no match.
        if (sf == null) {
            result = false;
        } else if (sf.getCount() > 0) {
            sf.close();
            result = true;
        } else {
            sf.close();
            result = false;
        }
        return result;
    }
}
