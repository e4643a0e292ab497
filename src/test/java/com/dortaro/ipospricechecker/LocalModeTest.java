/*
 * Runs the local-mode screens against a real PostgreSQL database. setUp empties the tables and
 * seeds one company and one item, and each test then drives LoginActivity or ItemCheckActivity
 * through Robolectric. TestSupport.await waits for the work the screens do off the main thread.
 */
package com.dortaro.ipospricechecker;

import static com.dortaro.ipospricechecker.TestSupport.await;
import static com.dortaro.ipospricechecker.TestSupport.connections;
import static com.dortaro.ipospricechecker.TestSupport.scan;
import static com.dortaro.ipospricechecker.TestSupport.sql;
import static com.dortaro.ipospricechecker.TestSupport.started;
import static com.dortaro.ipospricechecker.TestSupport.sweetContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Local mode against the PostgreSQL database that .ci/db readies, from LoginActivity on. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // anInactiveDeviceIsDenied inserts this same value as DeviceUUID, which ties that
        // DeviceUser row to this device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        TestSupport.useTestDatabase(app);
        // RESTART IDENTITY resets the id sequences, so the item inserted below always gets ItemId
        // 1, which the price search view test relies on.
        sql("TRUNCATE AcCompany, DeviceUser, Item, ItemPrice RESTART IDENTITY");
        sql("INSERT INTO AcCompany (CCode, Name) VALUES (?, ?)", 7, "Corner Shop");
        // Four decimal places let the tests see the rounding: 2.4567 shows as 2.457 at precision
        // 3.
        sql("INSERT INTO Item (Barcode, Name, SellingPrice) VALUES (?, ?, ?)", "4800001", "Milk 1L", 2.4567);
    }

    /**
     * Sets the text and then sends an Enter key-down, which is what makes the screen act on the
     * field.
     */
    private static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private LoginActivity lookUpCompany(String code) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(login.findViewById(R.id.companyId), code);
        return login;
    }

    /** Looks up company 7, saves it and waits for the device check to answer. */
    private LoginActivity saveCompany() {
        // Waits for the looked-up name before clicking save; the caller awaits the device check
        // that follows.
        LoginActivity login = lookUpCompany("7");
        TextView companyName = login.findViewById(R.id.CompanyName);
        await(() -> companyName.getText().toString().equals("Corner Shop"));
        login.findViewById(R.id.bt_savecomp).performClick();
        return login;
    }

    @Test
    public void aCompanyCodeShowsTheCompanyAndTheSaveButton() {
        LoginActivity login = lookUpCompany("7");
        TextView companyName = login.findViewById(R.id.CompanyName);
        await(() -> companyName.getText().toString().equals("Corner Shop"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_savecomp).getVisibility());
    }

    @Test
    public void unknownAndNonNumericCompanyCodesGetTheirErrors() {
        // 99 is not in AcCompany, so the lookup answers with the error and the save button stays
        // hidden.
        LoginActivity login = lookUpCompany("99");
        EditText companyId = login.findViewById(R.id.companyId);
        await(() -> "Invalid Company Code".equals(String.valueOf(companyId.getError())));
        assertEquals(View.GONE, login.findViewById(R.id.bt_savecomp).getVisibility());

        // No await here: a non-numeric code gets its error at once, on the same field.
        enter(companyId, "7a");
        assertEquals("Enter Id", companyId.getError().toString());
    }

    @Test
    public void aDatabaseThatCantBeReachedGetsTheErrorDialogThatLeadsToSettings() {
        // With the stored port changed to 1, the test expects the lookup to fail with a
        // PSQLException shown in the dialog.
        AppSettings.setServerPort(app, "1");
        LoginActivity login = lookUpCompany("7");
        await(() -> sweetContent().contains("PSQLException"));
        // The dialog's confirm button is what leads to SettingsActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(SettingsActivity.class.getName(), started(login));
    }

    @Test
    public void anUnknownDeviceIsRegisteredByNameAndOpensThePriceCheck() {
        LoginActivity login = saveCompany();
        EditText deviceName = login.findViewById(R.id.edtpass);
        // Waits until the field for the new device's name is both visible and enabled.
        await(() -> deviceName.getVisibility() == View.VISIBLE && deviceName.isEnabled());

        // T1 is refused with Enter Id; Till 1 registers the device and opens the price check.
        enter(deviceName, "T1");
        assertEquals("Enter Id", deviceName.getError().toString());
        enter(deviceName, "Till 1");
        assertEquals(ItemCheckActivity.class.getName(), started(login));
    }

    @Test
    public void anInactiveDeviceIsDenied() throws Exception {
        // isActive is false for this device's id; the denial is written into the name field, the
        // field is disabled and no activity starts.
        sql("INSERT INTO DeviceUser (DeviceUUID, DeviceName, isActive) VALUES (?, ?, ?)", "device-1", "Till 1", false);
        LoginActivity login = saveCompany();
        EditText deviceName = login.findViewById(R.id.edtpass);
        await(() -> deviceName.getText().toString().startsWith("Device Access Denied"));
        assertFalse(deviceName.isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void changeDatabaseMarksTheConnectionAsNotSetUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Called directly with a null view, as a click handler would be; the positive answer
        // clears the connected flag.
        login.onDbChange(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getBoolean defaults to true here, so a missing key fails the wait and only a stored
        // false passes.
        await(() -> !app.getSharedPreferences("SQL", 0).getBoolean("connected", true));
    }

    /** The login's start copies the connection settings into the session, as the app does. */
    private ItemCheckActivity startPriceCheck() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        return Robolectric.buildActivity(ItemCheckActivity.class).setup().get();
    }

    private static String text(ItemCheckActivity check, int id) {
        return ((TextView) check.findViewById(id)).getText().toString();
    }

    @Test
    public void aBarcodeShowsTheItemWithThePriceAtTheChosenPrecision() throws Exception {
        // Stored before the price check starts, so the lookup formats the price with three
        // decimals.
        AppSettings.setRoundOffPrecision(app, 3);
        ItemCheckActivity check = startPriceCheck();
        // Counted before the scan; the sql() connections from setUp are already closed, so they
        // don't inflate the count.
        int open = connections();
        scan(check, "4800001");
        // The barcode echoed into the item view signals that the lookup has filled the form.
        await(() -> text(check, R.id.et_barcode_item_view).equals("4800001"));
        assertEquals("Milk 1L", text(check, R.id.et_itemname_item));
        assertEquals("2.457", text(check, R.id.et_selling_item));
        // The lookup has closed its connection; a leaked one would stay open until a garbage collection.
        Thread.sleep(500);
        // connections() counts its own connection both times, so no increase means the lookup kept
        // nothing open.
        assertTrue(connections() <= open);
    }

    @Test
    public void thePriceSearchViewLooksTheBarcodeUpInThePriceList() throws Exception {
        // ItemId 1 is Milk 1L from setUp; the price list's 13.999 shows as 14.00, the two decimals
        // of the default precision.
        sql("INSERT INTO ItemPrice (Barcode, ItemId, SellingPrice) VALUES (?, ?, ?)", "4800006", 1, 13.999);
        // false selects Price Search View, which reads ItemPrice instead of Item.
        AppSettings.setItemCheckView(app, false);
        ItemCheckActivity check = startPriceCheck();
        scan(check, "4800006");
        await(() -> text(check, R.id.et_barcode_item_view).equals("4800006"));
        assertEquals("Milk 1L", text(check, R.id.et_itemname_item));
        assertEquals("14.00", text(check, R.id.et_selling_item));
    }

    @Test
    public void anUnknownBarcodeIsNotFound() {
        ItemCheckActivity check = startPriceCheck();
        scan(check, "4800099");
        TextView input = check.findViewById(R.id.et_barcode_item);
        // A barcode that isn't found is reported as an error on the barcode input, not in a
        // dialog.
        await(() -> "Item Not Found".equals(String.valueOf(input.getError())));
    }

    @Test
    public void withoutTheDatabaseThePriceCheckSaysSo() {
        AppSettings.setServerPort(app, "1");
        ItemCheckActivity check = startPriceCheck();
        scan(check, "4800001");
        TextView itemName = check.findViewById(R.id.et_itemname_item);
        // Unlike the login, the price check reports a lost database as an error on the item name
        // field.
        await(() -> "Connection Not established".equals(String.valueOf(itemName.getError())));
    }

    @Test
    public void clearEmptiesTheForm() {
        ItemCheckActivity check = startPriceCheck();
        scan(check, "4800001");
        await(() -> text(check, R.id.et_barcode_item_view).equals("4800001"));
        // onClear only asks; the texts are emptied after the positive answer, once the looper has
        // run.
        check.onClear(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The three texts joined give an empty string only if every one of them is empty.
        assertEquals("", text(check, R.id.et_barcode_item_view) + text(check, R.id.et_itemname_item) + text(check, R.id.et_selling_item));
    }

    @Test
    public void thePriceCheckPinsItselfIgnoresBackAndClosesToTheHomeScreen() {
        ItemCheckActivity check = startPriceCheck();
        // The activity pins itself in lock task mode as it starts.
        assertTrue(shadowOf(check).isLockTask());
        check.onBackPressed();
        assertFalse(check.isFinishing());
        check.onClose(null);
        // Closing starts a home-category intent and finishes the activity.
        assertTrue(shadowOf(check).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(check.isFinishing());
    }
}
