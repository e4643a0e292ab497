/*
 * Runs device sign-in against a SQL database. On start it works out a device identifier. If
 * AppSettings reports online mode, it hands over to ApiLoginActivity; otherwise, when a network is
 * active, it stores the connection fields in the "SQL" preferences and copies them into AppConfig.
 * Three AsyncTasks then share the ApiClient connector and the deviceId/deviceName fields:
 * CompanyLookupTask checks a typed company code and saves it in "companydet", DeviceRegisterTask
 * inserts a DeviceUser row, and DeviceUserLoadTask reads that row to open the next screen, ask for
 * a device name, or show access denied. Any connection failure shows a dialog that leads to
 * SettingsActivity.
 */
package com.dortaro.ipospricechecker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dortaro.util.ApiClient;
import com.dortaro.util.AppConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the DeviceUUID of the last row that DeviceUserLoadTask read. It stays "none" when no
     * row matched, so the comparison with deviceId in that task's onPostExecute fails and the name
     * prompt is shown instead of the denial.
     */
    String deviceUuid = "none";
    TextView companyNameView;
    EditText companyIdInput, deviceNameInput, ipInput, portInput, dbInput, dbUserInput, dbPassInput, imPathInput;
    Button saveCompanyButton;
    LinearLayout mainLayout, dbLayout, wifiErrorLayout;
    CheckBox costPriceCheckBox;


    /**
     * deviceId comes from the telephony device id before Android N when one exists, and from
     * ANDROID_ID otherwise; it stays null until READ_PHONE_STATE is granted. deviceName is set
     * only after Enter is pressed in the name field with at least three characters.
     */
    String deviceId, deviceName;

    /**
     * One connector serves all three tasks; each doInBackground opens its own Connection through
     * getConnection and closes it with try-with-resources.
     */
    ApiClient dbConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        // requestPermissions returns at once, so the code below runs without waiting for the
        // answer; onRequestPermissionsResult fills in deviceId later, using the same request code
        // 8870.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 8870);
        } else {
            // Before Android N the telephony device id is preferred, with ANDROID_ID as the
            // fallback when it is null; from N on, ANDROID_ID is always used. The same choice is
            // repeated in the name key handler and in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                TelephonyManager telephonyManager = (TelephonyManager) this.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager.getDeviceId() != null) {
                    deviceId = telephonyManager.getDeviceId();
                } else {
                    deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } else {
                deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        // In online mode this activity hands over at once; finish plus return keep
        // checkConnectivity and the SQL flow from running.
        if (AppSettings.isOnline(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), ApiLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        checkConnectivity();
    }


    /**
     * Any active network counts, not only Wi-Fi. With one, the connection fields are saved and
     * restored straight away; without one, the name field is disabled and the error layout stays
     * visible until onRetry calls this method again.
     */
    private void checkConnectivity() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            wifiErrorLayout.setVisibility(View.GONE);
            // The input fields are read as they stand at this moment, so the values saved are
            // whatever they hold when the activity starts or Retry is pressed.
            saveConnectionSettings();
        } else {
            deviceNameInput.setEnabled(false);
            wifiErrorLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Does nothing unless the "connected" flag is true. It copies the stored server settings into
     * the static AppConfig fields, then either loads the device user (company already saved) or
     * shows the company-code form.
     */
    private void restoreConnection() {
        boolean connection = getSharedPreferences("SQL", MODE_PRIVATE).getBoolean("connected", false);

        if (connection) {

            AppConfig.serverIp = AppSettings.getServerIp(getApplicationContext());
            AppConfig.serverPort = AppSettings.getServerPort(getApplicationContext());
            AppConfig.dbName = AppSettings.getDbName(getApplicationContext());
            AppConfig.dbUserName = AppSettings.getDbUserName(getApplicationContext());
            AppConfig.dbPassword = AppSettings.getDbPassword(getApplicationContext());

            boolean isCompany = getSharedPreferences("companydet", MODE_PRIVATE).getBoolean("isCompany", false);
            if (isCompany) {
                // Runs on the thread-pool executor rather than the default serial one, so it is
                // not queued behind other AsyncTasks.
                new DeviceUserLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                // No company has been saved yet, so only the company-code entry is shown. The save
                // button stays hidden until CompanyLookupTask finds the company.
                mainLayout.setVisibility(View.VISIBLE);
                deviceNameInput.setVisibility(View.GONE);
                companyIdInput.setVisibility(View.VISIBLE);
                companyNameView.setVisibility(View.VISIBLE);
                saveCompanyButton.setVisibility(View.GONE);
                dbLayout.setVisibility(View.GONE);
            }


        }

    }

    /**
     * Must run before checkConnectivity and any task, because those use these view fields and the
     * connector created here. It also installs the Enter-key handlers for the two inputs.
     */
    private void initViews() {
        dbConnector = new ApiClient();
        deviceNameInput = (EditText) findViewById(R.id.edtpass);
        costPriceCheckBox = (CheckBox) findViewById(R.id.cost_price_checkBox);
        ipInput = (EditText) findViewById(R.id.edit_ip);
        portInput = (EditText) findViewById(R.id.edit_port);
        dbInput = (EditText) findViewById(R.id.edit_db);
        imPathInput = (EditText) findViewById(R.id.edit_im_path);
        companyIdInput = (EditText) findViewById(R.id.companyId);
        companyNameView = (TextView) findViewById(R.id.CompanyName);
        dbUserInput = (EditText) findViewById(R.id.edit_db_user);
        dbPassInput = (EditText) findViewById(R.id.edit_db_pass);

        // progressBar is declared further down, next to DeviceUserLoadTask, which shows and hides
        // it.
        progressBar = (ProgressBar) findViewById(R.id.pbbar);
        progressBar.setVisibility(View.GONE);
        mainLayout = (LinearLayout) findViewById(R.id.ll_main);
        dbLayout = (LinearLayout) findViewById(R.id.ll_db);
        wifiErrorLayout = (LinearLayout) findViewById(R.id.ll_wifierror);
        saveCompanyButton = (Button) findViewById(R.id.bt_savecomp);

        companyIdInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press triggers the action once rather
                // than again on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            String cc = companyIdInput.getText().toString().trim();
                            // Only a string of digits is accepted: "0042" parses to 42, while ""
                            // or "A12" sets an error on the field instead.
                            if (cc.matches("[0-9]+")) {
                                // The code is stored in static AppConfig.companyCode because
                                // CompanyLookupTask reads it from there, both for the query and
                                // when saving it.
                                AppConfig.companyCode = Integer.parseInt(cc);
                                Toast.makeText(getApplicationContext(), "" + AppConfig.companyCode, Toast.LENGTH_SHORT).show();
                                // Uses plain execute, which is the serial default executor, unlike
                                // the other two tasks.
                                new CompanyLookupTask().execute("");
                            } else {
                                companyIdInput.setError("Enter Id");
                            }
                            // Returning true consumes Enter, so the EditText does not handle the
                            // key itself.
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            return false;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        deviceNameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Names shorter than three characters are rejected: "ab" shows an
                            // error, while "abc" goes on to registration.
                            if (deviceNameInput.getText().length() < 3) {
                                deviceNameInput.setError("Enter Id");
                            } else {
                                deviceName = deviceNameInput.getText().toString();
                                // deviceId is refreshed here. If the permission is still missing,
                                // the request is made again, but registration still starts with
                                // whatever deviceId currently holds.
                                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 8870);
                                } else {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
                                                .getSystemService(Context.TELEPHONY_SERVICE);
                                        if (telephonyManager.getDeviceId() != null) {
                                            deviceId = telephonyManager.getDeviceId();
                                        } else {
                                            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                        }
                                    } else {
                                        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    }

                                }
                                // On success DeviceRegisterTask chains into DeviceUserLoadTask,
                                // which reads back the row just inserted.
                                new DeviceRegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                            }
                            return true;
                        case KeyEvent.KEYCODE_BACK:
                            return false;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Click handler for the company save button. Now that CompanyLookupTask has set isCompany to
     * true, restoreConnection goes on to load the device user.
     */
    public void onCompSave(View view) {
        restoreConnection();
    }

    /**
     * After confirmation the "connected" flag is cleared, so the restoreConnection call that
     * follows does nothing.
     */
    public void onDbChange(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
        alert.setTitle("Change Database...");
        alert.setMessage("Are you sure you want to Logout");
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences sharedPreferences = getSharedPreferences("SQL", MODE_PRIVATE);
                SharedPreferences.Editor sPE = sharedPreferences.edit();
                sPE.putBoolean("connected", false);
                // commit stores the flag before restoreConnection reads it back.
                sPE.commit();
                restoreConnection();
            }
        });
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alert.show();
    }

    public void saveConnectionSettings() {
        SharedPreferences sharedPreferences = getSharedPreferences("SQL", MODE_PRIVATE);

        SharedPreferences.Editor sPE = sharedPreferences.edit();

        sPE.putBoolean("connected", true);
        sPE.putString("serverIp", ipInput.getText().toString().trim());
        sPE.putString("portno", portInput.getText().toString().trim());
        sPE.putString("database", dbInput.getText().toString().trim());
        sPE.putString("user", dbUserInput.getText().toString().trim());
        sPE.putString("pass", dbPassInput.getText().toString().trim());
        sPE.putString("imPath", "http://" + imPathInput.getText().toString().trim() + "/");
        // isCostPrice simply mirrors the checkbox, so it is stored on every save.
        if (costPriceCheckBox.isChecked()) {
            sPE.putBoolean("isCostPrice", true);
        } else {
            sPE.putBoolean("isCostPrice", false);
        }
        sPE.commit();
        restoreConnection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions,
                                           int[] grantResults) {
        // Only request code 8870 is handled, and both permission requests in this class use it.
        switch (requestCode) {
            case 8870: {

                // On denial deviceId is left unchanged, which may mean null.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);

                        // Checked again right before getDeviceId, which needs READ_PHONE_STATE.
                        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (telephonyManager.getDeviceId() != null) {
                            deviceId = telephonyManager.getDeviceId();
                        } else {
                            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        }

                    } else {
                        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }

                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handler for the retry control in the no-network layout.
     */
    public void onRetry(View view) {
        checkConnectivity();
    }

    ///////////////////         COMPANY LOOKUP ASYNTASK          /////////////////////////

    public class CompanyLookupTask extends AsyncTask<String, String, String> {

        /**
         * companyName doubles as the task's result: "Not Found" when no row matched, the Name of
         * the last matching row, or the exception text. connected separates a query that ran from
         * a failure or a null connection.
         */
        String companyName = "";
        Boolean connected = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            // If getConnection returns null, connected stays false and companyName stays "", so
            // the error dialog appears with empty text.
            try (Connection con = dbConnector.getConnection()) {
                if (con != null) {

                    PreparedStatement ps = con.prepareStatement("select * from AcCompany where CCode =?");
                    ps.setInt(1, AppConfig.companyCode);
                    ResultSet rs = ps.executeQuery();
                    companyName = "Not Found";
                    // If several rows share the code, the Name from the last row read wins.
                    while (rs.next()) {
                        companyName = rs.getString("Name");
                    }
                    connected = true;
                }

            } catch (Exception e) {
                companyName = e.toString();
            }
            return companyName;
        }

        @Override
        protected void onPostExecute(String s) {
            if (connected) {
                if (s.equals("Not Found")) {
                    companyIdInput.setError("Invalid Company Code");
                } else {
                    // Saved in "companydet" so that restoreConnection and DeviceUserLoadTask later
                    // see isCompany as true. Showing the save button lets the user continue
                    // through onCompSave.
                    SharedPreferences sPF = getSharedPreferences("companydet", MODE_PRIVATE);
                    SharedPreferences.Editor sPE = sPF.edit();
                    sPE.putBoolean("isCompany", true);
                    sPE.putInt("cCode", AppConfig.companyCode);
                    sPE.putString("companyName", s);
                    sPE.commit();
                    companyNameView.setText(s);
                    companyNameView.setVisibility(View.VISIBLE);
                    saveCompanyButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Confirming the dialog opens SettingsActivity and finishes this activity.
                SweetAlertDialog alert = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                alert.setTitleText("ERROR..!!");
                alert.setContentText(s);
                alert.setConfirmText("GO TO SETTINGS");
                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.show();
            }
        }
    }

    ///////////////////         DEVICE USER REGISTER ASYNTASK          /////////////////////////

    public class DeviceRegisterTask extends AsyncTask<String, String, String> {

        /**
         * Set only after executeUpdate returns. The result string is the exception text on failure
         * and "Not Found" otherwise, so a null connection shows a dialog that reads "Not Found".
         */
        Boolean registered = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            try (Connection con = dbConnector.getConnection()) {
                if (con != null) {

                    // isActive is inserted as true, so the DeviceUserLoadTask chained afterwards
                    // finds the device active.
                    PreparedStatement ps = con.prepareStatement("INSERT INTO DeviceUser(DeviceUUID,DeviceName,isActive) VALUES (?,?,?)");
                    ps.setString(1, deviceId);
                    ps.setString(2, deviceName);
                    ps.setBoolean(3, true);
                    ps.executeUpdate();
                    registered = true;
                }

            } catch (Exception e) {
                return e.toString();
            }
            return "Not Found";
        }

        @Override
        protected void onPostExecute(String s) {
            if (registered) {
                new DeviceUserLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                SweetAlertDialog alert = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                alert.setTitleText("ERROR..!!");
                alert.setContentText(s);
                alert.setConfirmText("GO TO SETTINGS");
                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.show();
            }
        }
    }

    ///////////////////         DEVICE USER LOAD ASYNTASK          /////////////////////////

    ProgressBar progressBar;
    /**
     * deviceActive belongs to the activity, not the task, so a later load that matches no row
     * keeps the value from the previous run.
     */
    Boolean deviceActive = false;

    public class DeviceUserLoadTask extends AsyncTask<String, String, String> {

        /**
         * Stays empty unless an exception is caught; it is only shown in the error dialog.
         */
        String errorMessage = "";
        Boolean connected = false;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread; the bar stays visible until onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try (Connection con = dbConnector.getConnection()) {
                if (con != null) {
                    PreparedStatement stmt = con.prepareStatement("select * from DeviceUser where DeviceUUID = ?");
                    stmt.setString(1, deviceId);
                    ResultSet result = stmt.executeQuery();
                    // If several rows match, the values from the last row read win.
                    while (result.next()) {
                        deviceActive = result.getBoolean("isActive");
                        deviceUuid = result.getString("DeviceUUID");
                        result.getInt("DeviceId");
                    }
                    // Set even when no row matched, so "not registered" is handled as a successful
                    // query with deviceActive false.
                    connected = true;

                }

            } catch (Exception e) {
                errorMessage = e.toString();
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            if (connected) {
                // An active device goes to ItemCheckActivity when a company is saved and online
                // mode is off; otherwise it goes to SettingsActivity.
                if (deviceActive) {
                    boolean isCompany = getSharedPreferences("companydet", MODE_PRIVATE).getBoolean("isCompany", false);
                    Intent intent;
                    if (isCompany && !AppSettings.isOnline(getApplicationContext())) {
                        intent = new Intent(getApplicationContext(), ItemCheckActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    // Telling denied devices from unregistered ones: with deviceId "abc" and a
                    // matching inactive row, deviceUuid equals "abc" and access is denied. With no
                    // row, deviceUuid stays "none", so the name prompt is shown for registration.
                    if (deviceUuid.equals(deviceId)) {
                        deviceNameInput.setText("Device Access Denied \nPlease Contact Administrator");
                        deviceNameInput.setSingleLine(false);
                        deviceNameInput.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.iposRed));
                        deviceNameInput.setEnabled(false);
                        companyIdInput.setVisibility(View.GONE);
                        companyNameView.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        // With a saved company only the name field is shown; without one, the
                        // company-code entry is shown alongside it.
                        boolean isCompany = getSharedPreferences("companydet", MODE_PRIVATE).getBoolean("isCompany", false);
                        if (isCompany) {
                            mainLayout.setVisibility(View.VISIBLE);
                            deviceNameInput.setVisibility(View.VISIBLE);
                            deviceNameInput.setEnabled(true);
                            companyIdInput.setVisibility(View.GONE);
                            companyNameView.setVisibility(View.GONE);
                        } else {
                            mainLayout.setVisibility(View.VISIBLE);
                            deviceNameInput.setVisibility(View.VISIBLE);
                            deviceNameInput.setEnabled(true);
                            companyIdInput.setVisibility(View.VISIBLE);
                            companyNameView.setVisibility(View.VISIBLE);
                        }
                        saveCompanyButton.setVisibility(View.GONE);
                        deviceNameInput.requestFocus();
                    }
                    // The database settings layout is hidden in both inactive cases.
                    dbLayout.setVisibility(View.GONE);
                }
            } else {
                // Reached on an exception or a null connection; s holds the exception text, or ""
                // when no exception occurred.
                SweetAlertDialog alert = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                alert.setTitleText("ERROR..!!");
                alert.setContentText(s);
                alert.setConfirmText("GO TO SETTINGS");
                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.show();
            }
        }
    }

}
