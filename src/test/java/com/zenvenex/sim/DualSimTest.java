/*
 * Covers the dual-SIM support classes under Robolectric. DualSimUtils.getSimModel maps a
 * manufacturer and model to a provider class with a priority. A provider's create returns a call
 * handler only where the vendor telephony API reports cards. That handler places calls and reads
 * IMSIs and operators for each SIM position. The test also pins the IMSI helpers, Reflect,
 * CursorUtils and the standard TelephonyManager fallbacks.
 */
package com.zenvenex.sim;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import com.android.providers.contacts.ContactsStandInProvider;
import com.yulong.android.telephony.CPTelephonyManager;
import com.zenvenex.commons.CursorUtils;
import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Reflect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DualSimTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // DualSimUtils reads this static context, so it is set before any provider is built.
        DualSimUtils.appContext = context;
        // Sets Build.MODEL, which the handler helper below lower-cases and passes as the model.
        ShadowBuild.setModel("Coolpad 8190");
    }

    @After
    public void tearDown() {
        // Inserted cards live in static state; removing them stops one test's cards reaching the
        // next.
        CPTelephonyManager.removeAll();
    }

    private static void assertModel(String manufacturer, String model, Class type, int priority) {
        SimProvider provider = DualSimUtils.getSimModel(manufacturer, model);
        // The message names the pair, so a failure shows which mapping broke; both the class and
        // the priority are pinned.
        assertSame(manufacturer + "/" + model, type, provider.getClass());
        assertEquals(priority, provider.getPriority());
    }

    @Test
    public void choosesTheDetectorByManufacturerAndModel() {
        assertModel("motorola", "xt390", MotoPriorityDetector.class, 58);
        assertModel("samsung", "gt-i9082", ModelDetector.class, 40);
        assertModel("zte", "n986", CallerSelector.class, 52);
        assertModel("yulong", "8190", DualSimSelector.class, 9);
        // The same model under a second manufacturer string maps to the same class and priority.
        assertModel("coolpad", "8190", DualSimSelector.class, 9);
        assertModel("hisense", "e920", SimDetectorChain.class, 18);
        assertModel("htc", "t328w", HtcPriorityDetector.class, 19);
        assertModel("huawei", "c8813", SimProviderFactory.class, 60);
        assertModel("k-touch", "w619", DualSimDetectorChain.class, 27);
        // A model string that carries extra words before the model number still matches.
        assertModel("tianyu", "k-touch w700", DualSimDetectorChain.class, 27);
        assertModel("sony", "la-m1", PriorityDetector.class, 55);
        assertModel("lenovo", "a750", DeviceSimResolver.class, 33);
        assertModel("sony", "st21i", MsimFallbackCardAccess.class, 34);
        assertModel("lge", "lg-p700", MsimFallbackCardAccess.class, 34);
        assertModel("meizu", "m35c", JsrMsimCardAccess.class, 35);
        assertModel("baidu", "bd1", CallerFactory.class, 5);
        assertModel("bl", "x1", CallerFactory.class, 5);
        assertModel("haier", "w910", PhoneIdDualSim.class, 7);
        assertModel("sprd", "sp7710", PhoneIdDualSim.class, 7);
        // An unknown pair falls through to PhoneIdDualSim, while the pair below maps to no
        // provider at all.
        assertModel("other", "x", PhoneIdDualSim.class, 7);
        assertNull(DualSimUtils.getSimModel("bird", "t9108"));
    }

    private SimCallHandler coolpadHandler() {
        return DualSimUtils.getSimModel("coolpad", Build.MODEL.toLowerCase()).create(context, false);
    }

    private static void insertTwoCards() {
        CPTelephonyManager.insertSimCard(1, "460001234567890", "46000", 5);
        CPTelephonyManager.insertSimCard(2, "460031234567890", "46003", 5);
    }

    @Test
    public void detectsTheDualSimPhoneOnlyWhereItHasTheApi() {
        for (String manufacturer : new String[] {"motorola", "samsung", "htc", "haier"}) {
            // With no vendor API present, these create calls return null instead of a handler.
            assertNull(DualSimUtils.getSimModel(manufacturer, "x").create(context, false));
        }
        // Before any card is inserted, the vendor provider returns null as well.
        assertNull(new CoolPadDualSim().create(context, false));

        insertTwoCards();
        SimCallHandler handler = coolpadHandler();
        assertSame(CoolPadDualSim.class, handler.getClass());
        CoolPadDualSim dualSim = (CoolPadDualSim) handler;
        assertEquals(Arrays.asList(0), dualSim.getAvailableSimPosList());
        // Positions are zero-based while the cards were inserted as 1 and 2: position 0 reads card
        // 1's IMSI and position 1 reads card 2's.
        assertEquals("460001234567890", dualSim.getImsi(0, context));
        assertEquals("460031234567890", dualSim.getImsi(1, context));

        // Re-inserting card 1 with an empty IMSI and a different state brings the available count
        // to zero.
        CPTelephonyManager.insertSimCard(1, "", "46000", 1);
        assertEquals(0, dualSim.getAvailableSimCount());
    }

    @Test
    public void callsThroughTheChosenSim() {
        insertTwoCards();
        SimCallHandler handler = coolpadHandler();

        assertTrue(handler.directCall(context, "10086", 0));
        Intent first = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, first.getAction());
        assertEquals("tel:10086", first.getDataString());
        // Each position gets its own netmode extra; the expected values pin the current mapping
        // from position to extra.
        assertEquals("nettype2", first.getStringExtra("netmode"));

        assertTrue(handler.directCall(context, "10010", 1));
        Intent second = shadowOf(context).getNextStartedActivity();
        assertEquals("tel:10010", second.getDataString());
        assertEquals("nettype1", second.getStringExtra("netmode"));
    }

    @Test
    public void readsOperatorsPerSimAndNamesCarriersByImsi() {
        insertTwoCards();
        SimCallHandler handler = coolpadHandler();
        assertEquals("46000", handler.getSimOperator(0));
        assertEquals("46003", handler.getSimOperator(1));

        assertEquals("China Mobile", DualSimUtils.getOperatorName(context, "460001234567890"));
        assertEquals("China Mobile", DualSimUtils.getOperatorName(context, "460021234567890"));
        assertEquals("China Mobile", DualSimUtils.getOperatorName(context, "460071234567890"));
        assertEquals("China Unicom", DualSimUtils.getOperatorName(context, "460011234567890"));
        assertEquals("China Telecom", DualSimUtils.getOperatorName(context, "460031234567890"));
        // An IMSI whose prefix is outside the mapping gives an empty name, and so does null input,
        // rather than an exception.
        assertEquals("", DualSimUtils.getOperatorName(context, "310260123456789"));
        assertEquals("", DualSimUtils.getOperatorName(null, null));

        assertTrue(DualSimUtils.isValidImsi("460001234567890"));
        // Validity needs both length and prefix: 14 digits fail, and 15 digits with an unmapped
        // prefix also fail.
        assertFalse(DualSimUtils.isValidImsi("46000123456789"));
        assertFalse(DualSimUtils.isValidImsi("123456789012345"));
        assertFalse(DualSimUtils.isValidImsi(null));
    }

    @Test
    public void reflectTypesEveryArgumentFindsInheritedMethodsAndRethrowsAMissingOne() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each argument's boxed type is mapped back to its primitive, so append(boolean) and
        // append(long) are found. The text becomes "true7", charAt(1) gives 'r', and insert(0,
        // "x") gives "xtrue7".
        Reflect.invokeMethod(text, "append", true);
        Reflect.invokeMethod(text, "append", 7L);
        assertEquals('r', Reflect.invokeMethod(text, "charAt", 1));
        Reflect.invokeMethod(text, "insert", 0, "x");
        assertEquals("xtrue7", text.toString());
        // The class is named by a string; 255 in hex is "ff".
        assertEquals("ff", Reflect.invokeStaticMethod("java.lang.Integer", "toHexString", 255));
        // Declared on ViewGroup, FrameLayout's superclass.
        assertEquals(0, Reflect.invokeNoArg(new FrameLayout(context), "getChildCount"));
        // A static method declared on ViewGroup is found through FrameLayout's name; a child
        // dimension of 10 gives an EXACTLY spec of 10 whatever the parent spec.
        assertEquals(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                Reflect.invokeStaticMethod("android.widget.FrameLayout", "getChildMeasureSpec", 0, 0, 10));
        try {
            Reflect.invokeMethod(text, "noSuchMethod", 1);
            fail();
        } catch (Exception e) {
            // The missing method's NoSuchMethodException comes out as itself, not wrapped.
            assertSame(NoSuchMethodException.class, e.getClass());
        }
    }

    @Test
    public void cursorUtilsReadARegisteredProvider() {
        Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
        Uri data = Uri.parse("content://com.android.contacts/data");
        ContentValues values = new ContentValues();
        values.put("data1", "2");
        // One row with data1 set to "2" is enough for every lookup below.
        context.getContentResolver().insert(data, values);

        // The result is the position, among the two values, of the one found. "2" is second here
        // and first on the next line, and the result is -1 when neither value exists.
        assertEquals(1, CursorUtils.matchColumnValue(context, data, "data1", "1", "2"));
        assertEquals(0, CursorUtils.matchColumnValue(context, data, "data1", "2", "3"));
        assertEquals(-1, CursorUtils.matchColumnValue(context, data, "data1", "8", "9"));
        // hasColumn gives 0 when the column exists, -1 when it does not, and 1 for a uri with no
        // registered provider.
        assertEquals(0, CursorUtils.hasColumn(context, data, "data1"));
        assertEquals(-1, CursorUtils.hasColumn(context, data, "itemInfoid"));
        assertEquals(1, CursorUtils.hasColumn(context, Uri.parse("content://sms"), "data1"));
        assertTrue(CursorUtils.existsEither(context, data, "data1", "5", "2"));
        assertFalse(CursorUtils.existsEither(context, data, "data1", "5", "6"));
    }

    @Test
    public void providersFallBackToTheStandardManagerWhereTheVendorApiIsMissing() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setSimOperatorName("CMCC");
        shadowOf(manager).setSubscriberId("460001234567890");
        shadowOf(manager).setDeviceId("861234567890123");
        shadowOf(manager).setSimState(TelephonyManager.SIM_STATE_READY);

        // Each provider here answers from the shadowed standard TelephonyManager values set above.
        Slot2DualSim slot2 = new Slot2DualSim();
        assertTrue(slot2.isSimReady(0));
        assertEquals("CMCC", slot2.getSimOperator(0));
        // PhoneIdDualSim reports not ready even though the shadow state is ready.
        assertFalse(new PhoneIdDualSim().isSimReady(0));
        assertEquals("460001234567890", new SingleSimProvider().getImsi(0, context));
        // getDeviceId2 returns the standard device id.
        assertEquals("861234567890123", new SingleSimProvider().getDeviceId2(0));
        TelephonyManagerDetector detector = new TelephonyManagerDetector();
        assertTrue(detector.isSimReady(0));
        shadowOf(manager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The detector follows the shadow state, so switching it to absent turns its answer to
        // false.
        assertFalse(detector.isSimReady(0));
    }

    @Test
    public void htcProviderReturnsWhenThePhoneServiceCannotBeFetched() throws Exception {
        // A null static context keeps the provider from getting the phone service.
        DualSimUtils.appContext = null;
        Thread call = new Thread(() -> new HtcSimProvider().getImsi(0, context));
        // A daemon thread with a bounded join lets a hanging call fail the test instead of
        // blocking the run.
        call.setDaemon(true);
        call.start();
        call.join(20000);
        assertFalse(call.isAlive());
    }
}
