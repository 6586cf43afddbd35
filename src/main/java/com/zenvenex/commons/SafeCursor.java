/*
 * Wraps a Cursor so that close, getColumnIndex, getCount and the move methods swallow exceptions
 * and return a neutral value: -1, 0 or false. Other Cursor methods, such as getString and getInt,
 * pass straight through CursorWrapper and can still throw. close and getCount catch Throwable,
 * while the other overrides catch only Exception. Callers can therefore treat a failing cursor as
 * empty or missing a column.
 */
package com.zenvenex.commons;

import android.database.Cursor;
import android.database.CursorWrapper;

public final class SafeCursor extends CursorWrapper {
    public SafeCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * 关闭游标释放相应的资源,不要忘记写
     */
    public final void close() {
        try {
            super.close();
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * 搜索特定column在table中相应名称的位置，如果为-1则这个column不存在
     */
    public final int getColumnIndex(String name) {
        int result = -1;
        try {
            result = super.getColumnIndex(name);
        } catch (Exception localException) {
        }
        return result;
    }

    /**
     * A failure reads as 0 rows, which makes loops guarded by getCount() > 0, such as
     * matchColumnValue's, skip the cursor entirely.
     */
    public final int getCount() {
        int result = 0;
        try {
            result = super.getCount();
        } catch (Throwable localThrowable) {
        }
        return result;
    }

    /**
     * 移动到cursor的第一条记录
     */
    public final boolean moveToFirst() {
        boolean result = false;
        try {
            result = super.moveToFirst();
        } catch (Exception localException) {
        }
        return result;
    }

    /**
     * 移动到cursor的下一条记录
     */
    public final boolean moveToNext() {
        boolean result = false;
        try {
            result = super.moveToNext();
        } catch (Exception localException) {
        }
        return result;
    }

    /**
     * 移动到cursor指定的位置,失败时返回false
     */
    public final boolean moveToPosition(int position) {
        boolean result = false;
        try {
            result = super.moveToPosition(position);
        } catch (Exception localException) {
        }
        return result;
    }
}
