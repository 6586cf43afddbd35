/*
 * Backs the chooser dialog that lists one contact's phone rows, each shown as the number and its
 * type label. getView records which data row _id sits at each list position, so
 * PhoneChoiceListener can turn a chosen index into a data ID. PhoneChoiceListener, not this
 * adapter, closes the cursor.
 */
package com.android.dialer.speeddial;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.kk.dialer.R;

import java.util.ArrayList;

public final class PhoneChoiceAdapter extends ResourceCursorAdapter {
    final SpeedDialActivity activity;
    /**
     * Maps list position to data row _id and fills only as rows are drawn; a position never drawn
     * holds null or lies past the end.
     */
    ArrayList rowIds = new ArrayList();

    public PhoneChoiceAdapter(SpeedDialActivity
                                      speedDialActivity, Context context, Cursor cursor) {
        // autoRequery is false, so the cursor is not requeried when its data changes.
        super(context, R.layout.data_browse_dialog_item, cursor, false);
        activity = speedDialActivity;
    }

    public final void bindView(View view, Context context, Cursor cursor) {
        TextView typeView = (TextView) view.findViewById(android.R.id.text1);
        TextView numberView = (TextView) view.findViewById(android.R.id.text2);
        // In the contacts phone data, data2 holds the type code, data1 the number and data3 the
        // custom label; getTypeLabel uses that label only for a custom type.
        int phoneType = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));
        String number = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
        numberView.setText(number);
        typeView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                context.getResources(),
                phoneType,
                cursor.getString(cursor.getColumnIndexOrThrow("data3"))));
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Cursor cursor = getCursor();
        // The base getView has already moved the cursor to this position to bind the row, so this
        // reads that row's _id.
        Long rowId = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        // Rows can be drawn out of order (a jump to the end draws the last row first), so the
        // list grows to the position, and a row drawn again keeps one entry.
        while (rowIds.size() <= position) {
            rowIds.add(null);
        }
        rowIds.set(position, rowId);
        return view;
    }
}
