/*
 * Prints what the speed-dial list shows instead of asserting anything. After ContactsFixture.setUp
 * and one stored slot, it opens the activity, drains the main looper and walks every adapter
 * position. Each row is built fresh and read through its ViewHolder. Rows whose name and number
 * are both hidden or empty are skipped, so the output lists only the filled slots.
 */
package com.android.dialer.speeddial;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dialer.database.SpeedDialDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the speed-dial screen under Robolectric with the contacts stand-in holding Alice and Bob,
 * and Bob's home number stored on slot 2; prints each row that shows a name or number.
 * Run: mvn -B test -Dtest=SpeedDialStart
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialStart {
    @Test
    public void start() throws Exception {
        ContactsFixture.setUp();
        ContentValues values = new ContentValues();
        values.put("number_key", 2);
        // Data row 3 is Bob's home number, so slot 2 should print with Bob and 555-0203.
        values.put("speed_dial_data_id", 3);
        SpeedDialDatabase.getInstance(RuntimeEnvironment.getApplication()).insertSpeedDial(values);

        SpeedDialActivity activity = Robolectric.setupActivity(SpeedDialActivity.class);
        ContactsFixture.idle();
        ListView list = activity.getListView();
        System.out.println("Speed dial: " + list.getAdapter().getCount() + " slots");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewHolder row = (ViewHolder) list.getAdapter().getView(i, null, list).getTag();
            String shown = shown(row.nameView) + ", " + shown(row.phoneView);
            // When both parts are empty only the separator is left, which marks a free row.
            if (!shown.equals(", ")) {
                System.out.println(row.indexView.getText() + ", " + shown);
            }
        }
    }

    private static String shown(TextView view) {
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
