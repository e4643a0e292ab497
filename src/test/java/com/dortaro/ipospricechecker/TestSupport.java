/*
 * Helpers shared by the tests. useTestDatabase stores the connection values through AppSettings,
 * while sql and connections reach the same database directly over JDBC. await, started,
 * pressPositive, sweetContent and scan drive or read the Robolectric main looper and UI, and every
 * check on background results goes through await.
 */
package com.dortaro.ipospricechecker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the database that .ci/db readies on this machine, and a wait for the work
 * that AsyncTasks and Retrofit do off the main thread.
 */
final class TestSupport {

    /** Points the app at the test database the way the Settings screen stores it. */
    static void useTestDatabase(Context context) {
        // Stored through AppSettings, so the app reads them as it would after the Settings screen;
        // LoginActivity then copies them into AppConfig.
        AppSettings.setServerIp(context, "127.0.0.1");
        AppSettings.setServerPort(context, "5432");
        AppSettings.setDbName(context, "posmulti1");
        AppSettings.setDbUserName(context, "pricecheck");
        AppSettings.setDbPassword(context, "pricecheck");
    }

    private static Connection testDatabase() throws SQLException {
        // Opened directly rather than through the app, for seeding tables and counting
        // connections.
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/posmulti1", "pricecheck", "pricecheck");
    }

    static void sql(String statement, Object... values) throws SQLException {
        try (Connection con = testDatabase();
             PreparedStatement ps = con.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based: in sql("... VALUES (?, ?)", 7, "Corner Shop") the 7
                // binds to the first placeholder and the name to the second.
                ps.setObject(i + 1, values[i]);
            }
            // execute() accepts statements whether or not they return rows, so TRUNCATE and INSERT
            // use the same call; try-with-resources closes the connection, so it never adds to
            // connections().
            ps.execute();
        }
    }

    /** How many connections the app's database user has open, this count's own among them. */
    static int connections() throws SQLException {
        try (Connection con = testDatabase();
             ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE usename = 'pricecheck'")) {
            // count(*) always yields exactly one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier condition) {
        // A 15-second deadline; once it passes, the assertion below fails the test with timed out.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks that background work has posted to the main thread, and
            // the short sleep gives that work time to get further.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // await declares no checked exceptions, so an interruption is rethrown as a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The class name of the next activity that the given one starts. */
    static String started(Activity activity) {
        // peek waits without consuming the intent; getNext then consumes it, so a later call sees
        // the next activity started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    /** Presses the dialog's positive button and lets the main looper run what it starts. */
    static void pressPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content text of the SweetAlertDialog shown last, or "" if none shows. */
    static String sweetContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has no content_text view also yields the empty string.
        TextView content = dialog == null ? null : (TextView) dialog.findViewById(R.id.content_text);
        return content == null ? "" : content.getText().toString();
    }

    /** Types a barcode and moves the focus on, which starts the lookup. */
    static void scan(ItemCheckActivity check, String barcode) {
        ((TextView) check.findViewById(R.id.et_barcode_item)).setText(barcode);
        View next = check.findViewById(R.id.et_barcode_item_view);
        // Robolectric answers getCurrentFocus() only with what the test tells it.
        shadowOf(check).setCurrentFocus(next);
        next.requestFocus();
    }
}
