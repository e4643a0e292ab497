/*
 * Checks how the app starts. The launcher opens LoginActivity, which shows the company-code form
 * when there is a network and a no-network panel with a retry button when there isn't. In cloud
 * mode it hands straight on to ApiLoginActivity. A last test builds each other screen to see that
 * it inflates its layout.
 */
package com.dortaro.ipospricechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLauncherOpensTheLoginAndShowsTheCompanyCodeEntry() {
        // Resolved from the manifest, so this checks that LoginActivity is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Starting in local mode stores connected as true in the SQL preferences.
        assertTrue(app.getSharedPreferences("SQL", 0).getBoolean("connected", false));
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.companyId).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_wifierror).getVisibility());
    }

    @Test
    public void withoutANetworkTheNoNetworkPanelShowsAndRetryChecksAgain() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be given back before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the login shows the no-network panel instead of the form.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_wifierror).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_main).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry checks the network again and swaps the panels back.
        login.findViewById(R.id.bt_retry).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.ll_wifierror).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_main).getVisibility());
    }

    @Test
    public void inCloudModeTheStartHandsOnToTheCloudLogin() {
        AppSettings.setOnline(app, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // In cloud mode the login starts ApiLoginActivity and finishes, without storing the
        // connected flag.
        assertEquals(ApiLoginActivity.class.getName(), TestSupport.started(login));
        assertTrue(login.isFinishing());
        // The finished login goes no further with local mode's connection.
        assertFalse(app.getSharedPreferences("SQL", 0).contains("connected"));
    }

    @Test
    public void everyActivityOpensWithItsLayout() {
        for (Class<? extends Activity> screen : List.of(ApiLoginActivity.class, ItemCheckActivity.class, SettingsActivity.class, MainActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // A screen that set no layout, or more than one view, fails with its own class name as
            // the message.
            assertEquals(screen.getName(), 1, content.getChildCount());
        }
    }
}
