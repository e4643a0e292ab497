/*
 * Shows the values held in AppSettings and lets the user edit them, log out, or open the login
 * screen. onCreate inflates the layout, bindViews looks up each row and makes this activity their
 * click listener, and refreshViews copies every stored value onto the screen. onClick dispatches
 * by view id to one dialog per setting; each dialog saves through AppSettings and then calls
 * refreshViews so the rows match the stored state. The six text dialogs share one layout and
 * replace the OK handler after show() so blank input keeps them open, while the two choice dialogs
 * map a list position to a stored value.
 */
package com.dortaro.ipospricechecker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dortaro.util.SessionManager;

/**
 * Acts as the single click listener for every row, the restart button and the online switch, so
 * onClick must tell them apart by id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    TextView urlValue;
    TextView ipValue;
    TextView portValue;
    TextView dbNameValue;
    TextView userValue;
    TextView passValue;
    /**
     * Clickable rows; each one's id selects a dialog or action in onClick.
     */
    LinearLayout viewChangeLayout,urlLayout,logoutLayout,serverIpLayout,portLayout,dbNameLayout,userLayout,passLayout;
    /**
     * Hidden while online and shown while offline; refreshViews sets this.
     */
    CardView serverDetailCard;
    Button restartButton;
    Switch onlineSwitch;
    TextView selectedViewText;
    private LinearLayout roundoffLayout;
    private TextView roundoffValue;
    /**
     * Created in onCreate and used only when the logout row is tapped.
     */
    private SessionManager sessionManager;


    /**
     * Edits the database name: the field is prefilled with the stored value, OK saves it only if
     * it is not blank, and Cancel closes without saving.
     */
    private void showDbNameDialog() {
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        View dbDialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        dbDialog.setView(dbDialogLayout);
        // Not cancelable, so Back and taps outside do not close it; only a valid OK or Cancel ends
        // the dialog.
        dbDialog.setCancelable(false);
        final EditText input = (EditText) dbDialogLayout.findViewById(R.id.enterData);
        TextView titleText = (TextView) dbDialogLayout.findViewById(R.id.titleText);
        titleText.setText("Enter Database Name");
        input.setText(AppSettings.getDbName(getApplicationContext()));
        // This empty handler only makes the builder add an OK button; the real handler is
        // installed after show(), because a builder listener would close the dialog even on
        // invalid input.
        dbDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Dialog buttons dismiss the dialog after their listener runs, so Cancel closes it with
        // nothing saved.
        dbDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = dbDialog.create();
        // show() must come first: the dialog creates its buttons when shown, and getButton returns
        // null before that.
        dialog.show();
        // Override the positive button so the dialog stays open on invalid input
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects empty and whitespace-only text, e.g. "   " trims to "" and gets the
                // error, but a valid entry is saved untrimmed, so " sales " keeps its spaces.
                if (input.getText().toString().isEmpty() || input.getText().toString().trim().equals("")) {
                    input.setError("Enter a database name");
                } else {
                    String dbNameString = input.getText().toString();
                    AppSettings.setDbName(getApplicationContext(), dbNameString);
                    // Refreshing before dismissing means the row already shows the new name when
                    // the dialog closes.
                    refreshViews();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Same flow as showDbNameDialog, for the database password; the stored password is prefilled
     * and saved as typed.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        View dbDialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        dbDialog.setView(dbDialogLayout);
        dbDialog.setCancelable(false);
        final EditText input = (EditText) dbDialogLayout.findViewById(R.id.enterData);
        TextView titleText = (TextView) dbDialogLayout.findViewById(R.id.titleText);
        titleText.setText("Enter Database Password");
        input.setText(AppSettings.getDbPassword(getApplicationContext()));

        dbDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dbDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = dbDialog.create();
        dialog.show();
        // Replaces the OK behaviour after show(), as in showDbNameDialog, so blank input keeps the
        // dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty() || input.getText().toString().trim().equals("")) {
                    input.setError("Enter a password");
                } else {
                    String passwordString = input.getText().toString();
                    AppSettings.setDbPassword(getApplicationContext(), passwordString);
                    refreshViews();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Same flow, for the database user name.
     */
    private void showUsernameDialog() {
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        View dbDialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        dbDialog.setView(dbDialogLayout);
        dbDialog.setCancelable(false);
        final EditText input = (EditText) dbDialogLayout.findViewById(R.id.enterData);
        TextView titleText = (TextView) dbDialogLayout.findViewById(R.id.titleText);
        titleText.setText("Enter Database Username");
        input.setText(AppSettings.getDbUserName(getApplicationContext()));
        dbDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dbDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = dbDialog.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty() || input.getText().toString().trim().equals("")) {
                    input.setError("Enter a username");
                } else {
                    String userNameString = input.getText().toString();
                    AppSettings.setDbUserName(getApplicationContext(), userNameString);
                    refreshViews();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Same flow, for the server address; the text is checked only for blankness before it is
     * stored as the IP.
     */
    private void showServerIpDialog() {
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        View dbDialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        dbDialog.setView(dbDialogLayout);
        dbDialog.setCancelable(false);
        final EditText input = (EditText) dbDialogLayout.findViewById(R.id.enterData);
        TextView titleText = (TextView) dbDialogLayout.findViewById(R.id.titleText);
        titleText.setText("Enter Server Ip");
        input.setText(AppSettings.getServerIp(getApplicationContext()));
        dbDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dbDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = dbDialog.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty() || input.getText().toString().trim().equals("")) {
                    input.setError("Enter a ip address");
                } else {
                    String serverIpString = input.getText().toString();
                    // Only ServerIp changes; the stored appUrl that ApiClientFactory uses keeps
                    // its old host.
                    AppSettings.setServerIp(getApplicationContext(), serverIpString);
                    refreshViews();
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Same flow, for the port, which is stored as text and checked only for blankness.
     */
    private void showServerPortDialog() {
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        View dbDialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        dbDialog.setView(dbDialogLayout);
        dbDialog.setCancelable(false);
        final EditText input = (EditText) dbDialogLayout.findViewById(R.id.enterData);
        TextView titleText = (TextView) dbDialogLayout.findViewById(R.id.titleText);
        titleText.setText("Enter Server Port");
        input.setText(AppSettings.getServerPort(getApplicationContext()));
        dbDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dbDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = dbDialog.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty() || input.getText().toString().trim().equals("")) {
                    input.setError("Enter a port address");
                } else {
                    String serverPortString = input.getText().toString();
                    AppSettings.setServerPort(getApplicationContext(), serverPortString);
                    refreshViews();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Edits the base URL that ApiClientFactory hands to Retrofit; a new value is used only when a
     * client is next built, and Retrofit requires a base URL that ends with a slash.
     */
    private void showUrlDialog() {
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        View dbDialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        dbDialog.setView(dbDialogLayout);
        dbDialog.setCancelable(false);
        final EditText input = (EditText) dbDialogLayout.findViewById(R.id.enterData);
        TextView titleText = (TextView) dbDialogLayout.findViewById(R.id.titleText);
        titleText.setText("Enter URL");
        input.setText(AppSettings.getAppUrl(getApplicationContext()));
        dbDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dbDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = dbDialog.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty() || input.getText().toString().trim().equals("")) {
                    input.setError("Enter a URL");
                } else {
                    String urlString = input.getText().toString();
                    // Saving the URL leaves ServerIp and ServerPort as they were.
                    AppSettings.setAppUrl(getApplicationContext(), urlString);
                    refreshViews();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Must run after setContentView, since findViewById searches the inflated layout, and before
     * refreshViews, which writes into these fields; an id missing from the layout yields null and
     * the setOnClickListener calls below would throw.
     */
    private void bindViews() {
        viewChangeLayout = (LinearLayout) findViewById(R.id.viewChange);
        urlLayout = (LinearLayout) findViewById(R.id.url);
        urlValue = (TextView) findViewById(R.id.enterUrl);
        selectedViewText = (TextView) findViewById(R.id.selectedView);
        roundoffValue = (TextView) findViewById(R.id.viewRoundoff);
        roundoffLayout = (LinearLayout) findViewById(R.id.roundoff);
        logoutLayout = (LinearLayout) findViewById(R.id.logout);
        onlineSwitch = (Switch) findViewById(R.id.isOnline);
        ipValue = (TextView) findViewById(R.id.enterIp);
        portValue = (TextView) findViewById(R.id.enterPort);
        dbNameValue = (TextView) findViewById(R.id.enterDbName);
        userValue = (TextView) findViewById(R.id.enterUser);
        passValue = (TextView) findViewById(R.id.enterPass);
        serverIpLayout = (LinearLayout) findViewById(R.id.serverIp);
        portLayout = (LinearLayout) findViewById(R.id.port);
        dbNameLayout = (LinearLayout) findViewById(R.id.dbName);
        passLayout = (LinearLayout) findViewById(R.id.pass);
        userLayout = (LinearLayout) findViewById(R.id.user);

        serverDetailCard = (CardView) findViewById(R.id.serverDetailView);
        restartButton = (Button) findViewById(R.id.restartBt);

        // Every row reports to this activity's onClick.
        viewChangeLayout.setOnClickListener(this);
        urlLayout.setOnClickListener(this);
        roundoffLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        serverIpLayout.setOnClickListener(this);
        portLayout.setOnClickListener(this);
        dbNameLayout.setOnClickListener(this);
        passLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        // A click listener rather than a checked-change listener: refreshViews calls setChecked,
        // which fires no click, so refreshing never triggers another save.
        onlineSwitch.setOnClickListener(this);
    }

    /**
     * Offers precision 2 or 3; list index 0 stands for 2 and index 1 for 3, both when preselecting
     * and when saving.
     */
    private void showRoundoffDialog() {
        String[] items = {"2", "3"};
        int viewPos = 0;
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        int roundPercision = AppSettings.getRoundOffPrecision(getApplicationContext());
        // A stored value other than 2 or 3 matches no case and leaves viewPos at 0, so "2" is
        // preselected.
        switch (roundPercision) {
            case 2:
                viewPos = 0;
                break;
            case 3:
                viewPos = 1;
                break;
        }
        dbDialog.setTitle("Select Currency Precision");
        // No item listener: a tap only moves the check mark, and the choice is read when Done is
        // pressed.
        dbDialog.setSingleChoiceItems(items, viewPos, null);
        dbDialog.setPositiveButton("Done!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // E.g. picking "3" gives position 1, which stores 3; a row is always preselected,
                // and any position other than 0 or 1 matches no case and saves nothing.
                int position = alertDialog.getListView().getCheckedItemPosition(); // Get selected option.

                switch (position) {
                    case 0:
                        AppSettings.setRoundOffPrecision(getApplicationContext(), 2);
                        refreshViews();
                        break;
                    case 1:
                        AppSettings.setRoundOffPrecision(getApplicationContext(), 3);
                        refreshViews();
                        break;
                }
            }
        });
        dbDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dbDialog.create().show();

    }

    /**
     * Copies every setting from AppSettings onto the screen; it runs once in onCreate and again
     * after each save so the rows match the stored values.
     */
    private void refreshViews() {
        if (AppSettings.isItemCheckView(getApplicationContext())) {
            // The row text follows isItemCheckView: true shows the item view, false the price
            // view.
            selectedViewText.setText("Item Search View");
        } else {
            selectedViewText.setText("Price Search View");

        }

        urlValue.setText(AppSettings.getAppUrl(getApplicationContext()));
        roundoffValue.setText(String.valueOf(AppSettings.getRoundOffPrecision(getApplicationContext())));
        passValue.setText(AppSettings.getDbPassword(getApplicationContext()));
        userValue.setText(AppSettings.getDbUserName(getApplicationContext()));
        dbNameValue.setText(AppSettings.getDbName(getApplicationContext()));
        ipValue.setText(AppSettings.getServerIp(getApplicationContext()));
        portValue.setText(AppSettings.getServerPort(getApplicationContext()));
        onlineSwitch.setChecked(AppSettings.isOnline(getApplicationContext()));
        // The switch was just set from isOnline, so this tests the stored flag: online hides the
        // server details, offline shows them.
        if (onlineSwitch.isChecked()) {
            serverDetailCard.setVisibility(View.GONE);
        } else {
            serverDetailCard.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Lets the user pick between the two search views; index 0 stores isItemCheckView as true and
     * index 1 stores false.
     */
    public void showSearchViewDialog() {
        String[] items = {"Item Search View", "Price Search View"};
        int viewPos = 0;
        AlertDialog.Builder dbDialog = new AlertDialog.Builder(SettingsActivity.this);
        boolean isItemView = AppSettings.isItemCheckView(getApplicationContext());
        // Maps the stored flag to a list index, e.g. false gives 1, which preselects "Price Search
        // View".
        viewPos = !isItemView ? 1 : 0;
        dbDialog.setTitle("Select Search View");
        dbDialog.setSingleChoiceItems(items, viewPos, null);
        dbDialog.setPositiveButton("Done!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                int position = alertDialog.getListView().getCheckedItemPosition(); // Get selected option.

                switch (position) {
                    case 0:
                        AppSettings.setItemCheckView(getApplicationContext(), true);
                        refreshViews();
                        break;
                    case 1:
                        AppSettings.setItemCheckView(getApplicationContext(), false);
                        refreshViews();
                        break;
                }
            }
        });
        dbDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dbDialog.create().show();
    }

    /**
     * Dispatches on the clicked view's id; the ids match the views registered in bindViews.
     */
    @Override
    public void onClick(View v) {
        if (R.id.viewChange == v.getId()) {
            showSearchViewDialog();
        } else if (R.id.url == v.getId()) {
            showUrlDialog();
        } else if (R.id.roundoff == v.getId()) {
            showRoundoffDialog();
        } else if (R.id.logout == v.getId()) {
            // Logout calls SessionManager.logout, leaves lock task mode, then finishAffinity
            // finishes this activity and every activity below it in the same task.
            sessionManager.logout();
            // stopLockTask exists only from API 21, so older devices skip it to avoid a
            // NoSuchMethodError.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                stopLockTask();
            }
            finishAffinity();
        } else if (R.id.serverIp == v.getId()) {
            showServerIpDialog();
        } else if (R.id.port == v.getId()) {
            showServerPortDialog();
        } else if (R.id.dbName == v.getId()) {
            showDbNameDialog();
        } else if (R.id.user == v.getId()) {
            showUsernameDialog();
        } else if (R.id.pass == v.getId()) {
            showPasswordDialog();
        } else if (R.id.restartBt == v.getId()) {
            // Opens the login screen without finishing this activity.
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        } else if (R.id.isOnline == v.getId()) {
            // A Switch toggles itself before its click listener runs, so isChecked already holds
            // the new state to save.
            AppSettings.setOnline(getApplicationContext(), onlineSwitch.isChecked());
            refreshViews();
        }
    }


    /**
     * Order matters: the layout must be set before bindViews can find views, sessionManager must
     * exist before the logout row can be tapped, and refreshViews needs the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sessionManager = new SessionManager();
        bindViews();
        refreshViews();
    }

}
