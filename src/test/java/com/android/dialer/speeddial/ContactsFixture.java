/*
 * Shared setup for the speed-dial tests. setUp resets the database singleton, makes AsyncTask work
 * run on the calling thread, and registers ContactsStandInProvider. It then inserts the raw
 * contacts before the phone rows that point at them. idle drains the main looper so that posted
 * work finishes before assertions. DATA is the Data table uri that tests build picked-number
 * results from.
 */
package com.android.dialer.speeddial;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.android.dialer.database.SpeedDialDatabase;
import com.android.providers.contacts.ContactsStandInProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the contacts stand-in and puts in two contacts: Alice (contact 1, raw contact 11)
 * with one number, data row 1; Bob (contact 2, raw contact 12) with a mobile number, data row 2,
 * and a home number, data row 3. The speed-dial store starts empty and list loads run at once.
 */
final class ContactsFixture {
    static final Uri DATA = Uri.parse("content://com.android.contacts/data");

    static void setUp() throws Exception {
        // Clearing the static instance makes the next getInstance build a helper on this test's
        // application rather than reuse one kept from an earlier test.
        Field instance = SpeedDialDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered before any insert, since the resolver needs a provider for the authority.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        addRawContact(resolver, 11, 1);
        addRawContact(resolver, 12, 2);
        // Insertion order fixes the data row ids the tests rely on, so moving these lines
        // renumbers them.
        addPhone(resolver, 1, 11, "Alice", "555-0101", 2);
        addPhone(resolver, 2, 12, "Bob", "555-0202", 2);
        addPhone(resolver, 2, 12, "Bob", "555-0203", 1);
    }

    private static void addRawContact(ContentResolver resolver, long id, long contactId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("contact_id", contactId);
        resolver.insert(Uri.parse("content://com.android.contacts/raw_contacts"), values);
    }

    private static void addPhone(ContentResolver resolver, long contactId, long rawContactId,
                                 String name, String number, int type) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("raw_contact_id", rawContactId);
        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
        values.put("display_name", name);
        values.put("data1", number);
        // data2 is the phone type: ContactsContract uses 2 for mobile and 1 for home, which the
        // chooser shows as labels such as "Home".
        values.put("data2", type);
        values.put("photo_id", 0);
        resolver.insert(DATA, values);
    }

    static void idle() {
        // Robolectric's paused looper queues posted work, so tests call this after anything that
        // posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
