/*
 * Manages a list of 100 speed dial slots, with slot 1 showing voicemail. Rows live in
 * speedDialItems as maps: LoadSpeedDialTask fills defaults through populateList and overlays
 * stored assignments through applyEntries, and SpeedDialAdapter draws them. List position p is
 * slot p + spinRange, and the row listeners receive the slot as their view ID. Assigning starts in
 * pickNumber, which stores the position in selectedNumber and either opens the contacts picker
 * (answered in onActivityResult) or, when fromDetail is set, uses that contact's phone rows
 * directly or through a chooser. assignContact then writes the slot to the store.
 */
package com.android.dialer.speeddial;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.dialer.DialtactsActivity;
import com.kk.dialer.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class SpeedDialActivity extends ListActivity {
    /**
     * Projection QuickContactListener uses to read contact_id from the raw contacts table.
     */
    static final String[] idProjection = {
        "_id", "contact_id",
    };

    /**
     * One shared listener that SpeedDialAdapter puts on taken rows in pick mode.
     */
    View.OnClickListener alreadyAssignedListener = new AlreadyAssignedListener(this);

    private static final String[] dataProjection = {
        "key_number",
        "number",
        "display_name",
        "display_name_alt",
        "photo_id",
        "raw_contact_id"
    };

    /**
     * List position of the slot being assigned; assignContact adds spinRange to get the store key.
     * CallClickListener writes it too.
     */
    protected int selectedNumber;
    /**
     * Offset from list position to slot number; onCreate sets it to startIndex (1), and saved
     * state can restore it.
     */
    protected int spinRange;
    /**
     * Static, so it is shared by every instance and outlives the activity; each LoadSpeedDialTask
     * replaces it.
     */
    public static ArrayList cachedEntries;
    /**
     * Holds one map per row, and applyEntries places slot n at index n - 1. The label under the
     * empty key marks the row type: the delete text for assigned slots, the voicemail text for
     * slot 1 and empty for free slots. SpeedDialAdapter compares against these.
     */
    ArrayList speedDialItems;
    public HashMap pendingExtras = new HashMap();

    com.android.dialer.database.SpeedDialDatabase speedDialStore;

    private SpeedDialAdapter speedDialAdapter;

    boolean dualSim;
    /**
     * When true, SpeedDialAdapter sends taps on taken rows to alreadyAssignedListener.
     */
    boolean pickMode = false;

    /**
     * First slot number; populateList counts its 100 rows from here.
     */
    private int startIndex = 1;
    /**
     * Set from the fromDetail intent extra; contactUri then names the contact to assign.
     */
    private boolean fromDetail = false;
    private boolean listFilled = false;
    private boolean isBusy = false;
    private Uri contactUri;
    private ListView listView;

    boolean emergencyEnabled = true;
    /**
     * With this default of -1 and spinRange 1, no row's slot matches in isEmergencySlot.
     */
    int emergencyIndex = -1;

    /**
     * A dataId of -1 means nothing was chosen and changes nothing. The key is selectedNumber +
     * spinRange, e.g. position 4 with spinRange 1 stores slot 5.
     */
    final void assignContact(long dataId, Uri uri) {
        if (dataId != -1) {
            int key = selectedNumber + spinRange;
            speedDialStore.deleteSpeedDial(key);
            ContentValues contentValues = new ContentValues();
            contentValues.put("number_key", Integer.valueOf(key));
            contentValues.put("speed_dial_data_id", Long.valueOf(dataId));
            speedDialStore.insertSpeedDial(contentValues);
            // When opened from a contact detail, the activity closes as soon as the slot is
            // stored.
            if (fromDetail) {
                Toast.makeText(this, getString(R.string.speed_dial_assigned),
                               Toast.LENGTH_SHORT).show();
                finish();
            }
            // Only a caller-supplied URI, as from onActivityResult, triggers a reload; the chooser
            // and single-number paths pass null and leave the list as drawn.
            if (uri != null) {
                loadEntries();
            }
        }
    }

    // True when the given slot is the emergency service slot.
    boolean isEmergencySlot(int slot) {
        return emergencyEnabled && emergencyIndex == slot;
    }

    /**
     * The load is asynchronous; the list changes only when the task's onPostExecute calls
     * populateList and applyEntries.
     */
    private void loadEntries() {
        new LoadSpeedDialTask(this).execute();
    }

    /**
     * slot is the slot number from the delete control's view ID, e.g. slot 5 with spinRange 1
     * resets position 4. The row is reset in memory with an empty label, so the adapter draws it
     * as free without reading the store again.
     */
    protected final boolean clearSlot(int slot) {
        speedDialStore.deleteSpeedDial(slot);
        HashMap item = new HashMap();
        item.put("spdl_idx", String.valueOf(slot));
        item.put("raw_contact_id", "");
        item.put("photo_id", "");
        item.put("name", "");
        item.put("phone", "");
        item.put("", "");
        int index = slot - spinRange;
        speedDialItems.set(index, item);
        speedDialAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Each call builds a new adapter over the same speedDialItems list and keeps it in
     * speedDialAdapter, the adapter that notifyDataSetChanged is called on elsewhere.
     */
    private SpeedDialAdapter createAdapter() {
        String[] from = new String[]{
            "spdl_idx",
            "name",
            "phone",
            ""};
        int[] to = new int[]{
            R.id.spdl_idx,
            R.id.spdl_item_photo,
            R.id.phone,
            R.id.spd_delete_button};
        speedDialAdapter = new SpeedDialAdapter(
            this, this, speedDialItems, from, to);
        return speedDialAdapter;
    }

    /**
     * slot comes from the tapped view's ID, and the position kept in selectedNumber is used later
     * by assignContact. Always returns true.
     */
    protected final boolean pickNumber(int slot) {
        selectedNumber = slot - spinRange;
        if (fromDetail) {
            long contactId = ContentUris.parseId(contactUri);
            String[] projection = {"_id"};
            String[] selectionArgs = {String.valueOf(contactId)};
            // Reads the phone data rows of the contact named by contactUri.
            Cursor cursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    projection,
                    "contact_id=? AND mimetype='vnd.android.cursor.item/phone_v2'",
                    selectionArgs,
                    null);

            long dataId = -1;
            if (cursor != null) {
                // Exactly one phone row is assigned without asking; zero rows or several fall
                // through to the chooser.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    dataId = cursor.getLong(0);
                }
                cursor.close();
            }
            if (dataId == -1) {
                String[] phoneProjection = {"_id", "display_name", "data1", "data2", "data3"};
                Cursor phoneCursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    phoneProjection,
                    "contact_id=? AND mimetype='vnd.android.cursor.item/phone_v2'",
                    selectionArgs,
                    null);

                String displayName = null;
                // With no phone rows, the chooser opens empty and with no title.
                if (phoneCursor != null && phoneCursor.moveToNext()) {
                    displayName = phoneCursor.getString(
                        phoneCursor.getColumnIndexOrThrow("display_name"));
                    // Rewinds the cursor after reading the name, so the adapter sees it from the
                    // start.
                    phoneCursor.moveToPosition(-1);
                }
                PhoneChoiceAdapter phoneChoiceAdapter = new PhoneChoiceAdapter(
                    this, this, phoneCursor);
                // The listener owns the cursor and closes it on a choice or a dismissal.
                PhoneChoiceListener phoneChoiceListener = new PhoneChoiceListener(
                    this, phoneCursor, phoneChoiceAdapter);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(displayName);
                builder.setSingleChoiceItems(phoneChoiceAdapter, -1, phoneChoiceListener);
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                builder.setOnDismissListener(phoneChoiceListener);
                builder.show();
            } else {
                assignContact(dataId, null);
            }
        } else {
            // Picks a phone number from the contacts app; the result comes back to
            // onActivityResult with request code 1.
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI,
                "vnd.android.cursor.dir/phone_v2");
            startActivityForResult(intent, 1);
        }
        return true;
    }

    /**
     * Overlays stored assignments on the rows populateList built. Slots outside 1 to 100 are
     * skipped, and slot n goes to position n - 1, so a stored slot 1 replaces the voicemail row.
     * IDs are stored as strings, so -1 becomes "-1", which SpeedDialAdapter treats as no contact
     * link.
     */
    public final void applyEntries(ArrayList entries) {
        for (int i = 0; i < entries.size(); i++) {
            SpeedDialEntry speedDialEntry = (SpeedDialEntry) entries.get(i);
            int index = speedDialEntry.slot;
            if (index > 0 && index <= 100) {
                HashMap item = new HashMap();
                item.put("spdl_idx", String.valueOf(index));
                item.put("raw_contact_id",
                         String.valueOf(speedDialEntry.rawContactId));
                item.put("contact_id",
                         String.valueOf(speedDialEntry.contactId));
                item.put("photo_id", String.valueOf(speedDialEntry.photoId));
                item.put("name", speedDialEntry.displayName);
                item.put("phone", speedDialEntry.number);
                // The delete label marks the row as assigned for SpeedDialAdapter.
                item.put("", getResources().getString(R.string.del));
                speedDialItems.set(index - 1, item);
            }
        }
        speedDialAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds every row with defaults and drops any loaded entries, so applyEntries must follow
     * it.
     */
    public final void populateList() {
        speedDialItems.clear();
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService("phone");
        // The voicemail number can be null; CallClickListener then skips the call.
        String voiceMailNumber = telephonyManager.getVoiceMailNumber();
        int end = startIndex;
        int i = 1;
        // Fill 100 slots; slot 1 is reserved for voicemail.
        while (true) {
            HashMap item = new HashMap();
            item.put("spdl_idx", String.valueOf(i));
            if (i == 1) {
                item.put("name", getResources().getString(R.string.voicemail));
                item.put("phone", voiceMailNumber);
                item.put("", getResources().getString(R.string.voicemail));
            } else {
                item.put("name", "");
                item.put("phone", "");
                item.put("", "");
            }
            speedDialItems.add(item);
            end++;
            if (end >= startIndex + 100) {
                break;
            }
            // With startIndex and spinRange both 1: after slot 1, end is 2 and i becomes 2. The
            // loop stops when end reaches 101, so exactly 100 rows hold slots 1 to 100.
            i = end - startIndex + spinRange;
        }
        if (!listFilled) {
            listView.setAdapter(createAdapter());
            speedDialAdapter.notifyDataSetChanged();
            listFilled = true;
        }
        // Every call ends with a fresh adapter attached over the refilled list.
        listView.setAdapter(createAdapter());
        speedDialAdapter.notifyDataSetChanged();
        listFilled = false;
    }

    /**
     * Only a successful result that carries a URI leads to an assignment. The URI's last path
     * segment is read as the data row ID, and zero or less becomes -1, which assignContact
     * ignores. A non-null lookupContact result makes assignContact reload the list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String lastPathSegment = data.getLastPathSegment();
                assignContact(Long.parseLong(lastPathSegment) > 0 ? Long.parseLong(lastPathSegment) : -1, ContactsContract.Contacts.lookupContact(getContentResolver(), data));
            }
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.speed_dial_list);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.speed_dial_setting));
            actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(
                new ColorDrawable(DialtactsActivity.getActionBarColor(getApplicationContext())));
        }
        speedDialStore = com.android.dialer.database.SpeedDialDatabase.getInstance(this);
        // spinRange has to be set before any row maps a position to a slot.
        spinRange = startIndex;
        
        listView = getListView();
        listView.setItemsCanFocus(true);
        // The item list must exist before createAdapter wraps it.
        speedDialItems = new ArrayList();

        setListAdapter(speedDialAdapter);
        listView.setAdapter(createAdapter());

        if (getIntent().getBooleanExtra("fromDetail", false)) {
            fromDetail = true;
            contactUri = getIntent().getParcelableExtra("contactUri");
        }

        // Rows appear only once the load task finishes; until then the list is empty.
        loadEntries();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the analytics agent call in onResume.
        MobclickAgent.onPause(this);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Runs after onCreate, so the saved spinRange overrides the value set there. selectedNumber
     * survives if the activity is recreated while the contacts picker is open.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        spinRange = savedInstanceState.getInt("spin_range");
        selectedNumber = savedInstanceState.getInt("selected_number");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onRestoreInstanceState.
        outState.putInt("spin_range", spinRange);
        outState.putInt("selected_number", selectedNumber);
    }
}
