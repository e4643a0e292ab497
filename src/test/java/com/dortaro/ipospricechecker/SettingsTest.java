/*
 * Exercises the rows of SettingsActivity. Each row opens a support AlertDialog whose positive
 * button stores the entry through AppSettings and shows it on the screen. A blank entry keeps the
 * dialog open, and the switch, restart and logout controls act at once.
 */
package com.dortaro.ipospricechecker;

import static com.dortaro.ipospricechecker.TestSupport.pressPositive;
import static com.dortaro.ipospricechecker.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaro.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // Each test gets a freshly resumed screen, and Robolectric gives each test empty
        // preferences.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Clicks a row and returns the dialog that the click just showed.
     */
    private AlertDialog open(int row) {
        settings.findViewById(row).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Every text dialog uses the same enterData field.
     */
    private static EditText input(AlertDialog dialog) {
        return dialog.findViewById(R.id.enterData);
    }

    private String shown(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void anEditedValueIsStoredAndShown() {
        AlertDialog dialog = open(R.id.serverIp);
        assertEquals("Enter Server Ip", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
        input(dialog).setText("127.0.0.1");
        pressPositive(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.1", AppSettings.getServerIp(app));
        assertEquals("127.0.0.1", shown(R.id.enterIp));
    }

    @Test
    public void aBlankValueKeepsTheDialogOpenWithItsError() {
        // Read first, so the test can show that a refused entry leaves the stored URL unchanged.
        String url = AppSettings.getAppUrl(app);
        AlertDialog dialog = open(R.id.url);
        input(dialog).setText("   ");
        pressPositive(dialog);
        // The positive button doesn't dismiss on blank input, and spaces count as blank.
        assertTrue(dialog.isShowing());
        assertEquals("Enter a URL", input(dialog).getError().toString());
        assertEquals(url, AppSettings.getAppUrl(app));
    }

    @Test
    public void thePrecisionAndTheSearchViewAreStored() {
        AlertDialog dialog = open(R.id.roundoff);
        // The second choice is precision 3 in the round-off list, and Price Search View in the
        // view list below.
        dialog.getListView().setItemChecked(1, true);
        pressPositive(dialog);
        assertEquals(3, AppSettings.getRoundOffPrecision(app));
        assertEquals("3", shown(R.id.viewRoundoff));

        dialog = open(R.id.viewChange);
        dialog.getListView().setItemChecked(1, true);
        pressPositive(dialog);
        assertFalse(AppSettings.isItemCheckView(app));
        assertEquals("Price Search View", shown(R.id.selectedView));
    }

    @Test
    public void theOnlineSwitchStoresTheModeAndHidesTheServerCard() {
        // One click turns cloud mode on, so the screen starts with it off; the server card is then
        // hidden.
        settings.findViewById(R.id.isOnline).performClick();
        assertTrue(AppSettings.isOnline(app));
        assertEquals(View.GONE, settings.findViewById(R.id.serverDetailView).getVisibility());
    }

    @Test
    public void restartOpensTheLogin() {
        settings.findViewById(R.id.restartBt).performClick();
        assertEquals(LoginActivity.class.getName(), started(settings));
    }

    @Test
    public void logoutForgetsTheSessionAndClosesTheApp() {
        // Filled in by hand so that the logout has something to clear.
        AppConfig.serverIp = "127.0.0.1";
        AppConfig.companyCode = 7;
        settings.findViewById(R.id.logout).performClick();
        assertNull(AppConfig.serverIp);
        assertEquals(0, AppConfig.companyCode);
        // Logout also finishes the settings screen.
        assertTrue(settings.isFinishing());
    }
}
