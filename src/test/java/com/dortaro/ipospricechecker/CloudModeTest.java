/*
 * Drives the cloud screens through Robolectric against a WebApiStub that each test starts. Logging
 * in stores a token in the TokenUser preferences, and the price check sends that token with each
 * barcode lookup. Assertions wait through TestSupport.await because Retrofit answers off the main
 * thread. The change-mode and settings menus are checked for the screens they open.
 */
package com.dortaro.ipospricechecker;

import static com.dortaro.ipospricechecker.TestSupport.await;
import static com.dortaro.ipospricechecker.TestSupport.pressPositive;
import static com.dortaro.ipospricechecker.TestSupport.scan;
import static com.dortaro.ipospricechecker.TestSupport.started;
import static com.dortaro.ipospricechecker.TestSupport.sweetContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaro.util.SettingsDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import webapi.WebApiStub;

/** Cloud mode against the web API stand-in of stubs/, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CloudModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiStub api;

    @Before
    public void setUp() throws Exception {
        // The account and the price given here are what the tests log in with and expect to see,
        // 2.5 for barcode 4800001.
        api = new WebApiStub(0, Map.of("cashier", "secret"), Map.of("4800001", 2.5));
        AppSettings.setAppUrl(app, api.url());
        // Both are stored before any activity is built, so every screen in a test starts in cloud
        // mode against this server.
        AppSettings.setOnline(app, true);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that has already stopped the server itself.
        api.stop();
    }

    private ApiLoginActivity logIn(String userName, String password) {
        // setup() runs create, start and resume, so the form is ready to fill; the click starts
        // the login, whose answer arrives later.
        ApiLoginActivity login = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in through the cloud login, then opens the price check and scans the barcode. */
    private ItemCheckActivity checkPrice(String barcode) {
        // Asserting the hand-over first means the token is stored before the new price check reads
        // it for its headers.
        assertEquals(ItemCheckActivity.class.getName(), started(logIn("cashier", "secret")));
        ItemCheckActivity check = Robolectric.buildActivity(ItemCheckActivity.class).setup().get();
        scan(check, barcode);
        return check;
    }

    @Test
    public void aGoodLoginStoresTheTokenAndOpensThePriceCheck() {
        ApiLoginActivity login = logIn("cashier", "secret");
        assertEquals(ItemCheckActivity.class.getName(), started(login));
        SharedPreferences token = app.getSharedPreferences("TokenUser", 0);
        assertEquals("bearer", token.getString("TokenType", null));
        assertFalse(token.getString("Token", "").isEmpty());
        // ShadowLog holds everything the app logged; no line may contain the password or the
        // issued token.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains("secret") || line.msg.contains(token.getString("Token", "")));
        }
    }

    @Test
    public void aWrongPasswordGetsTheTokenError() {
        logIn("cashier", "wrong");
        // The dialog text is matched exactly, so any change to the message breaks this test.
        await(() -> sweetContent().equals("Token Error, try  Login again"));
    }

    @Test
    public void blankFieldsGetTheirErrors() {
        // A user name made only of spaces counts as blank, just like an empty one.
        ApiLoginActivity login = logIn("  ", "secret");
        assertEquals("enter your username", ((EditText) login.findViewById(R.id.userName)).getError().toString());
        login = logIn("cashier", " ");
        assertEquals("enter your password", ((EditText) login.findViewById(R.id.password)).getError().toString());
        // Checks only the second login, the one with a blank password.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aBarcodeShowsItsPrice() {
        ItemCheckActivity check = checkPrice("4800001");
        await(() -> ((TextView) check.findViewById(R.id.et_selling_item)).getText().toString().equals("2.5"));
    }

    @Test
    public void anUnknownBarcodeCantBeLoaded() {
        // A barcode the server has no price for ends in the same message as the rejected token
        // below.
        checkPrice("4800099");
        await(() -> sweetContent().equals("Couldn't load this product"));
    }

    @Test
    public void aRejectedTokenCantLoadTheProduct() {
        // commit() writes synchronously, so the token the server won't accept is in place before
        // the activity builds its headers.
        app.getSharedPreferences("TokenUser", 0).edit().putString("Token", "expired").putString("TokenType", "bearer").commit();
        ItemCheckActivity check = Robolectric.buildActivity(ItemCheckActivity.class).setup().get();
        scan(check, "4800001");
        await(() -> sweetContent().equals("Couldn't load this product"));
    }

    @Test
    public void withoutTheServerThePriceCheckShowsTheError() {
        // With the server down before the scan, the call fails and the dialog text carries the
        // exception's class name.
        api.stop();
        ItemCheckActivity check = Robolectric.buildActivity(ItemCheckActivity.class).setup().get();
        scan(check, "4800001");
        await(() -> sweetContent().contains("ConnectException"));
    }

    /** Answers YES in the SettingsDialogFragment that the activity shows; returns what it opens. */
    private static String answerYesInTheSettingsDialog(Activity activity) {
        // Idling lets the pending fragment transaction run; otherwise findFragmentByTag finds
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment settings = (DialogFragment) activity.getFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        ((AlertDialog) settings.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return started(activity);
    }

    @Test
    public void changeModeOnTheCloudLoginGoesLocalAndOpensTheSettingsDialog() {
        ApiLoginActivity login = Robolectric.buildActivity(ApiLoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.changeMode);
        // The change-mode question is a support-library AlertDialog, unlike the framework one
        // inside SettingsDialogFragment.
        pressPositive((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(AppSettings.isOnline(app));
        assertEquals(SettingsActivity.class.getName(), answerYesInTheSettingsDialog(login));
    }

    @Test
    public void changeModeOnThePriceCheckFlipsTheModeAndOpensTheCloudLogin() {
        ItemCheckActivity check = Robolectric.buildActivity(ItemCheckActivity.class).setup().get();
        shadowOf(check).clickMenuItem(R.id.changeMode);
        pressPositive((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(AppSettings.isOnline(app));
        // Although the mode is now local, the price check starts ApiLoginActivity and finishes
        // itself.
        assertEquals(ApiLoginActivity.class.getName(), started(check));
        assertTrue(check.isFinishing());
    }

    @Test
    public void theSettingsMenuOfThePriceCheckLeadsToTheSettings() {
        ItemCheckActivity check = Robolectric.buildActivity(ItemCheckActivity.class).setup().get();
        shadowOf(check).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), answerYesInTheSettingsDialog(check));
    }
}
