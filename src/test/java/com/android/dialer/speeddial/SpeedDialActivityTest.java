/*
 * Drives SpeedDialActivity under Robolectric against the contacts rows from ContactsFixture. Each
 * test seeds slots straight into SpeedDialDatabase, opens the activity and clicks row views taken
 * from the list adapter. It then checks the database, the rows' visible text and the intents the
 * activity starts. Slot n is adapter position n - 1, and slot 1 is voicemail. Stored slots are
 * read back through querySpeedDials, so only slots whose data row still exists count.
 */
package com.android.dialer.speeddial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dialer.database.SpeedDialDatabase;
import com.kk.dialer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        ContactsFixture.setUp();
        context = RuntimeEnvironment.getApplication();
        // Slot 1 shows this number; a later test clears it to check that the voicemail row then
        // does nothing.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setVoiceMailNumber("555-0100");
    }

    private void store(int slot, long dataId) {
        ContentValues values = new ContentValues();
        values.put("number_key", slot);
        values.put("speed_dial_data_id", dataId);
        // Written before the activity opens, so its first load sees the slot.
        SpeedDialDatabase.getInstance(context).insertSpeedDial(values);
    }

    private ActivityController<SpeedDialActivity> open(Intent intent) {
        ActivityController<SpeedDialActivity> controller =
                Robolectric.buildActivity(SpeedDialActivity.class, intent).setup();
        ContactsFixture.idle();
        return controller;
    }

    /** The row's views; the adapter gives them the slot number as id. */
    private static ViewHolder row(SpeedDialActivity activity, int slot) {
        ListView list = activity.getListView();
        // A null convert view builds a fresh row each time, so a row fetched again after a reload
        // shows the new data.
        return (ViewHolder) list.getAdapter().getView(slot - 1, null, list).getTag();
    }

    private static String text(TextView view) {
        // Hidden views read as null, so one assertion covers both visibility and text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private ArrayList<Integer> storedSlots() {
        ArrayList<Integer> slots = new ArrayList<>();
        for (Object entry : SpeedDialDatabase.getInstance(context).querySpeedDials()) {
            slots.add(((SpeedDialEntry) entry).slot);
        }
        return slots;
    }

    @Test
    public void opensWithVoicemailAssignedAndFreeRows() {
        // Data row 1 is Alice's only number, so slot 5 should show her name and number.
        store(5, 1);
        SpeedDialActivity activity = open(new Intent()).get();

        assertEquals(100, activity.getListView().getAdapter().getCount());
        ViewHolder voicemail = row(activity, 1);
        assertEquals("1", text(voicemail.indexView));
        assertEquals("Voicemail", text(voicemail.nameView));
        // Item 0 is the voicemail entry and holds its number under "phone".
        assertEquals("555-0100", ((HashMap) activity.speedDialItems.get(0)).get("phone"));
        ViewHolder assigned = row(activity, 5);
        assertEquals("5", text(assigned.indexView));
        assertEquals("Alice", text(assigned.nameView));
        assertEquals("555-0101", text(assigned.phoneView));
        assertEquals(View.VISIBLE, assigned.deleteButton.getVisibility());
        assertEquals(View.GONE, assigned.addContactContainer.getVisibility());
        // Slot 100 is the last row; when free it shows only the add control.
        ViewHolder free = row(activity, 100);
        assertEquals("100", text(free.indexView));
        assertEquals(View.VISIBLE, free.addContactContainer.getVisibility());
        assertEquals(View.GONE, free.deleteButton.getVisibility());
        assertNull(text(free.nameView));
    }

    @Test
    public void assignsThePickedNumberAndReloads() {
        SpeedDialActivity activity = open(new Intent()).get();
        row(activity, 3).addContactContainer.performClick();

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("vnd.android.cursor.dir/phone_v2", pick.getType());
        // receiveResult passes the pick back; data row 3 is Bob's home number, so slot 3 is stored
        // with it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsFixture.DATA, "3")));
        ContactsFixture.idle();

        assertEquals("[3]", storedSlots().toString());
        assertEquals("Bob", text(row(activity, 3).nameView));
        assertEquals("555-0203", text(row(activity, 3).phoneView));
    }

    @Test
    public void fromDetailStoresTheOnlyNumberAndCloses() {
        // Contact 1 has a single number, so the click stores it without a chooser, shows a toast
        // and finishes.
        SpeedDialActivity activity = open(detail(1)).get();
        row(activity, 4).addContactContainer.performClick();

        assertEquals("[4]", storedSlots().toString());
        assertEquals("Speed dial assigned", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private static Intent detail(long contactId) {
        // fromDetail and contactUri are the extras the activity reads to assign a given contact's
        // number.
        return new Intent().putExtra("fromDetail", true)
                .putExtra("contactUri", Uri.parse("content://com.android.contacts/contacts/" + contactId));
    }

    private AlertDialog chooseFor(SpeedDialActivity activity, int slot) {
        row(activity, slot).addContactContainer.performClick();
        // The idle lets the phone query behind the chooser finish before the dialog is read.
        ContactsFixture.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void fromDetailChoosesAmongSeveralNumbers() {
        SpeedDialActivity activity = open(detail(2)).get();
        AlertDialog chooser = chooseFor(activity, 6);

        ListView choices = chooser.getListView();
        // Bob's two numbers come back in data row order: mobile, then home.
        assertEquals(2, choices.getAdapter().getCount());
        View second = choices.getChildAt(1);
        assertEquals("Home", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("555-0203", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        // Picking position 1 stores data row 3, the home number, on slot 6.
        shadowOf(choices).performItemClick(1);

        ArrayList entries = SpeedDialDatabase.getInstance(context).querySpeedDials();
        assertEquals(1, entries.size());
        assertEquals(6, ((SpeedDialEntry) entries.get(0)).slot);
        assertEquals(3, ((SpeedDialEntry) entries.get(0)).dataKey);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteFreesTheSlot() {
        store(5, 1);
        SpeedDialActivity activity = open(new Intent()).get();
        // Deleting removes the slot's row from the table, and the list redraws slot 5 as free.
        row(activity, 5).deleteButton.performClick();

        assertTrue(storedSlots().isEmpty());
        ViewHolder freed = row(activity, 5);
        assertNull(text(freed.nameView));
        assertEquals(View.VISIBLE, freed.addContactContainer.getVisibility());
    }

    @Test
    public void voicemailRowCallsTheVoicemailNumber() {
        SpeedDialActivity activity = open(new Intent()).get();
        // Clicking the voicemail row calls the configured number with ACTION_CALL.
        row(activity, 1).dataContainer.performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setVoiceMailNumber(null);
        // A fresh activity picks up the null number, and clicking the row's photo then starts
        // nothing.
        activity = open(new Intent()).get();
        row(activity, 1).photoView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void photoOpensTheRowsContact() {
        // Data row 2 belongs to contact 2, so the photo opens that contact's quick-contact uri.
        store(8, 2);
        SpeedDialActivity activity = open(new Intent()).get();
        row(activity, 8).photoView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.contacts.action.QUICK_CONTACT", intent.getAction());
        assertEquals("content://com.android.contacts/contacts/2", intent.getDataString());
    }

    @Test
    public void homeClosesAndTheChosenSlotSurvivesRecreation() {
        ActivityController<SpeedDialActivity> controller = open(new Intent());
        row(controller.get(), 7).addContactContainer.performClick();
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // Recreating between the pick and its result checks that the slot being assigned, 7, is
        // kept across recreation and used when the result reaches the new instance.
        controller.recreate();
        ContactsFixture.idle();
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsFixture.DATA, "1")));
        assertEquals("[7]", storedSlots().toString());

        // The home item closes the screen.
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void applyEntriesDropsSlotsOutside1To100() {
        SpeedDialActivity activity = open(new Intent()).get();
        ArrayList entries = new ArrayList();
        // Slot 0 would be position -1 and slot 101 position 100, both outside the 100 rows. They
        // are dropped, so slot 1 keeps voicemail and slot 100 gets Bob.
        entries.add(new SpeedDialEntry(0, 1, 11, "555-0101", "Alice", 0, 1));
        entries.add(new SpeedDialEntry(101, 1, 11, "555-0101", "Alice", 0, 1));
        entries.add(new SpeedDialEntry(100, 2, 12, "555-0202", "Bob", 0, 2));
        activity.applyEntries(entries);

        assertEquals(100, activity.speedDialItems.size());
        assertEquals("Voicemail", text(row(activity, 1).nameView));
        assertEquals("Bob", text(row(activity, 100).nameView));
    }

    @Test
    public void pickedIdZeroAndChooserPositionPastTheRowsStoreNothing() {
        SpeedDialActivity activity = open(new Intent()).get();
        row(activity, 3).addContactContainer.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Data id 0 matches no row, so nothing is stored.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsFixture.DATA, "0")));
        assertTrue(storedSlots().isEmpty());

        activity = open(detail(2)).get();
        // Bob's chooser has two rows, so position 2 is past the end: nothing is stored and the
        // activity stays open.
        shadowOf(chooseFor(activity, 6).getListView()).performItemClick(2);
        assertTrue(storedSlots().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chooserRowsDrawnOutOfOrderKeepTheirIds() {
        SpeedDialActivity activity = open(new Intent()).get();
        MatrixCursor phones = new MatrixCursor(new String[] {"_id", "data1", "data2", "data3"});
        for (int id = 7; id <= 9; id++) {
            // Ids 7 to 9 give numbers 555-0107 to 555-0109, all of type 2 with no label.
            phones.addRow(new Object[] {id, "555-010" + id, 2, null});
        }
        PhoneChoiceAdapter adapter = new PhoneChoiceAdapter(activity, activity, phones);
        FrameLayout parent = new FrameLayout(activity);
        // Positions 2, 0 and 2 are drawn and 1 never is. rowIds records each id at its own
        // position, so the unseen row stays null and the repeat draw does not shift the list.
        adapter.getView(2, null, parent);
        adapter.getView(0, null, parent);
        adapter.getView(2, null, parent);
        assertEquals("[7, null, 9]", adapter.rowIds.toString());
    }
}
