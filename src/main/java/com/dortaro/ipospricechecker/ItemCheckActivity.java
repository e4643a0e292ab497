/*
 * Looks up an item by barcode and shows its name, barcode and selling price on a screen pinned in
 * lock task mode. When the barcode field loses focus, the lookup takes one of two paths. In online
 * mode, loadItem posts a request to the REST API. In local mode, FetchItemTask runs an SQL query
 * on a pool thread against a direct database connection. The task and the screen share the
 * barcode, itemName and sellingPrice fields: the background step writes them and onPostExecute
 * reads them. Back is ignored, onClose goes to the home screen, and changing mode returns the user
 * to ApiLoginActivity.
 */
package com.dortaro.ipospricechecker;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import app.api.model.ItemInfo;
import app.api.model.ItemRequest;
import app.api.model.ItemResponse;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dortaro.util.ApiClient;
import com.dortaro.util.ApiService;
import com.dortaro.util.AppConfig;
import com.dortaro.util.RequestHeaders;
import com.dortaro.util.SettingsDialogFragment;
import com.dortaro.util.SqlQueries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemCheckActivity extends AppCompatActivity {

    /**
     * Written by FetchItemTask on a pool thread and read in onPostExecute on the main thread.
     */
    String sellingPrice;
    /**
     * The barcode of the current lookup, taken trimmed from the input when the field loses focus;
     * both lookup paths read it.
     */
    String barcode = "";
    String itemName = "" ;
    TextView barcodeInput;
    TextView itemNameView;
    TextView barcodeView;
    TextView sellingPriceView;

    //API Service
    private ApiService apiService;

    /**
     * Online lookup. The request carries the shared barcode plus location, branch and price level
     * from the "LocationSelector" preferences, and each of these defaults to 1 when it was never
     * saved.
     */
    private void loadItem(){
        // Show progress bar
        final SweetAlertDialog progressDialog = new SweetAlertDialog(ItemCheckActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("Loading..!!");
        progressDialog.show();

        SharedPreferences LocationSelectPrefs = getSharedPreferences("LocationSelector", MODE_PRIVATE);

        ItemRequest itemRequest = new ItemRequest();
        itemRequest.setBarcode(barcode);
        itemRequest.setLocId(LocationSelectPrefs.getInt("LocId", 1));
        itemRequest.setBranchId(LocationSelectPrefs.getInt("BranchId", 1));
        itemRequest.setSellingPriceLevel(LocationSelectPrefs.getInt("SellingPriceLevel", 1));

        //get generated header
        Map<String,String> headers = new RequestHeaders(this.getApplicationContext()).getHeaders();
        //build apiservice
        apiService = ApiClientFactory.buildApiClient(this.getApplicationContext()).create(ApiService.class);
        Call<ItemResponse> itemResponseCall = apiService.getItem(headers,itemRequest);
        itemResponseCall.enqueue(new Callback<ItemResponse>() {
            @Override
            public void onResponse(Call<ItemResponse> call, Response<ItemResponse> response) {
                ItemResponse itemResponse = response.body();
                if(itemResponse != null && itemResponse.isSuccess()) {
                    progressDialog.dismiss();
                    ItemInfo itemInfo = itemResponse.getItemInfo();
                    // When a successful response carries item info, only the price view is set.
                    // The name and barcode views keep whatever text they already hold.
                    if(itemInfo != null){
                        sellingPriceView.setText(""+itemInfo.getSellingPrice());
                    }else{
                        itemNameView.setText("");
                        barcodeView.setText("");
                        sellingPriceView.setText("");

                        // On any failure the input text is reselected and refocused, so the next
                        // scan replaces it.
                        barcodeInput.setSelectAllOnFocus(true);
                        barcodeInput.requestFocus();

                        progressDialog.dismiss();

                        SweetAlertDialog pDialog = new SweetAlertDialog(ItemCheckActivity.this, SweetAlertDialog.ERROR_TYPE);
                        pDialog.setTitleText("Oops..!!");
                        pDialog.setContentText("Couldn't load this product");
                        pDialog.show();
                        Button confirmButton = (Button) pDialog.findViewById(R.id.confirm_button);
                        confirmButton.setBackgroundColor(ContextCompat.getColor(ItemCheckActivity.this, R.color.sDialog));
                    }
                }else{
                    // Covers both a null body, as for non-2xx responses, and a body whose success
                    // flag is false.
                    barcodeView.setText("");
                    itemNameView.setText("");
                    sellingPriceView.setText("");

                    barcodeInput.setSelectAllOnFocus(true);
                    barcodeInput.requestFocus();

                    progressDialog.dismiss();

                    SweetAlertDialog pDialog = new SweetAlertDialog(ItemCheckActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Oops..!!");
                    pDialog.setContentText("Couldn't load this product");
                    pDialog.show();
                    Button confirmButton = (Button) pDialog.findViewById(R.id.confirm_button);
                    confirmButton.setBackgroundColor(ContextCompat.getColor(ItemCheckActivity.this, R.color.sDialog));
                }
            }

            @Override
            public void onFailure(Call<ItemResponse> call, Throwable t) {
                progressDialog.dismiss();
                SweetAlertDialog pDialog = new SweetAlertDialog(ItemCheckActivity.this, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText("Oops..!!");
                // The content shown is the throwable's toString, which holds the exception class
                // and its message.
                pDialog.setContentText("" + t);
                pDialog.show();
                Button confirmButton = (Button) pDialog.findViewById(R.id.confirm_button);
                confirmButton.setBackgroundColor(ContextCompat.getColor(ItemCheckActivity.this, R.color.sDialog));

            }
        });
    }


    /**
     * Local-mode lookup. onPreExecute shows a progress dialog, doInBackground queries the database
     * off the main thread, and onPostExecute fills or clears the views on the main thread.
     */
    public class FetchItemTask extends AsyncTask<String,String,String> {
        SweetAlertDialog progressDialog;
        String foundBarcode = "";
        /**
         * Set to true only when a connection was obtained and the query finished without throwing,
         * so onPostExecute can tell an absent item from a connection problem.
         */
        Boolean connected = false;
        @Override
        protected String doInBackground(String... strings) {
            ApiClient apiClient = new ApiClient();
            // try-with-resources closes the connection on both the normal and the exception path.
            try (Connection con = apiClient.connect()) {
                if (con != null) {
                    // The SQL text depends on the item-check-view setting; either query takes the
                    // barcode as its single parameter.
                    String query = AppSettings.isItemCheckView(getApplicationContext()) ? SqlQueries.itemQueryItemCheck : SqlQueries.itemQueryDefault;
                    PreparedStatement preparedStatement = con.prepareStatement(query);
                    preparedStatement.setString(1, barcode);
                    ResultSet rs = preparedStatement.executeQuery();

                    // Each row overwrites the three values, so with several matches the last row
                    // is shown. With no rows, foundBarcode stays "".
                    while (rs.next()) {
                        itemName = rs.getString("Name");
                        // The price is rounded and padded by formatPrice at the configured
                        // round-off precision.
                        sellingPrice = ""+formatPrice(rs.getDouble("SellingPrice"), AppSettings.getRoundOffPrecision(getApplicationContext()));
                        foundBarcode = rs.getString("Barcode");
                    }
                    connected = true;
                }

            }catch (Exception ex){
                // On an exception the returned value is the exception text, and connected stays
                // false.
                foundBarcode  = ex.toString();
            }
            return foundBarcode;
        }

        @Override
        protected void onPostExecute(String lstFoundBarcode) {
            progressDialog.dismiss();
            if(connected) {
                // The item counts as found only if the returned barcode exactly equals the
                // searched one. Local lookups start only for non-empty barcodes, so the "" left by
                // an empty result never matches.
                if (lstFoundBarcode.equals(barcode)) {
                    barcodeView.setText(barcode);
                    barcodeView.setEnabled(false);
                    itemNameView.setText(itemName);
                    itemNameView.setEnabled(false);
                    sellingPriceView.setText(sellingPrice);
                    sellingPriceView.setEnabled(false);

                    // After a hit the input is emptied so the next scan starts clean, and the
                    // shown barcode stays in barcodeView.
                    hideKeyboard();
                    barcodeInput.setText("");
                } else {
                    barcodeView.setText("");
                    itemNameView.setText("");
                    sellingPriceView.setText("");
                    barcodeInput.setError("Item Not Found");
                    barcodeInput.setSelectAllOnFocus(true);
                }
                barcodeInput.requestFocus();

            } else {
                itemNameView.setError("Connection Not established");
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new SweetAlertDialog(ItemCheckActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.setTitleText("Loading..!!");
            progressDialog.show();
        }
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view currently has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
       // Back is swallowed, so together with lock task mode the user leaves only through onClose
       // or a mode change.
       return;
    }

    public void onClear(View view) {
        // A confirmation is asked only if the input, barcode view or price view holds text; the
        // name view alone does not trigger it.
        if(barcodeInput.getText().length() > 0 || barcodeView.getText().length() > 0 || sellingPriceView.getText().length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Clear Form");
            builder.setMessage("Are you sure you want to clear all");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    barcodeInput.setText("");
                    barcodeView.setText("");
                    itemNameView.setText("");
                    sellingPriceView.setText("");
                    barcodeInput.requestFocus();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            builder.show();
        }
    }

    public void onClose(View view) {
        // Starts the home screen as a new task, clearing the task and its history, then finishes
        // this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_check);


        barcodeInput = (TextView) findViewById(R.id.et_barcode_item);
        barcodeView = (TextView) findViewById(R.id.et_barcode_item_view);
        itemNameView = (TextView) findViewById(R.id.et_itemname_item);
        sellingPriceView = (TextView) findViewById(R.id.et_selling_item);


        barcodeInput.requestFocus();

        SharedPreferences companyPrefs = getSharedPreferences("companydet", MODE_PRIVATE);
        // Only when a company was saved is the static AppConfig.companyCode overwritten, falling
        // back to 1 if "cCode" is absent.
        if(companyPrefs.getBoolean("isCompany", false)){
            AppConfig.companyCode = companyPrefs.getInt("cCode", 1);
        }

        barcodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The lookup fires when focus leaves the barcode field, such as after a scanner's
                // enter moves focus on.
                if(!hasFocus) {
                    if (AppSettings.isOnline(getApplicationContext())) {
                        barcode = barcodeInput.getText().toString().trim();
                        // Unlike the local branch, the online branch has no length check, so an
                        // empty barcode is also sent to the API.
                        loadItem();
                    } else {
                        String lstBarcode = barcodeInput.getText().toString().trim();
                        if (lstBarcode.length() > 0) {
                            barcode = lstBarcode;
                            FetchItemTask itemTask = new FetchItemTask();
                            // The pool executor lets this task run in parallel with other
                            // AsyncTasks instead of waiting in the default serial queue.
                            itemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        }
                    }
                }
            }
        });
    }


    //create options menu to use local and cloud database switch options in the application
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lock task mode exists from API 21, so the call is skipped on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)stopLockTask();
    }

    //setup select option in the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                //Show dialog if Settings was selected...
                SettingsDialogFragment.newInstance().show(getFragmentManager(), SettingsDialogFragment.TAG);
                break;
            case R.id.changeMode:
                //Show dialog if Change Mode was selected...
                showModeChangeDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rounds to the given number of decimals and formats the result with a fixed count of trailing
     * zeros. For example, 12.3456 at precision 2 becomes 1234.56, rounds to 1235 and divides back
     * to 12.35; the pattern "%02d" of 0 gives "00", so the format is "0.00" and the output is
     * "12.35". A negative precision throws.
     */
    public String formatPrice(double value, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }
        long factor =(long) Math.pow(10, precision);
        value = value * factor;
        double tmp = Math.round(value);
        double fPrice = tmp / factor;

        // Format to use precise size in zeros
        int finalPrecision = 6;
        // Precision 0, or any value above 6, still uses two decimal places in the output. At 0,
        // 12.6 rounds to 13 and prints "13.00"; at 3 the pattern becomes "0.000".
        String precisionStr = "%0"+(precision == 0 ? 2 : (precision > finalPrecision) ? 2 : precision )+"d";
        DecimalFormat df = new DecimalFormat("0."+String.format(precisionStr, 0));
        return df.format(fPrice);
    }


    /**
     * Unlike the login screen's version, YES here flips the stored mode and then always returns to
     * ApiLoginActivity, finishing this screen.
     */
    public void showModeChangeDialog() {
        DialogInterface.OnClickListener dialogClickListener;
        String message;

        final boolean online = AppSettings.isOnline(getApplicationContext());
        if(online) message = "Do you want to Change to Local App";
        else message = "Do you want to Change to Cloud App";
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Change App Mode");
        builder.setMessage(message);
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent loginIntent;
                if (!online) {
                    AppSettings.setOnline(getApplicationContext(), true);
                    loginIntent = new Intent(ItemCheckActivity.this, ApiLoginActivity.class);
                } else {
                    AppSettings.setOnline(getApplicationContext(), false);
                    loginIntent = new Intent(ItemCheckActivity.this, ApiLoginActivity.class);
                }
                startActivity(loginIntent);
                finish();
            }
        };

        builder.setPositiveButton("YES", dialogClickListener);
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    @Override
    protected void onStart(){
        super.onStart();
        ActivityManager aManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Before API 23 the lock state comes from isInLockTaskMode; from API 23 it comes from
        // getLockTaskModeState. Either way, startLockTask is called only when the task is not
        // already locked, and never below API 21.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!aManager.isInLockTaskMode()) startLockTask();
            }
        }else{
            if (aManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE)
                startLockTask();
        }
    }
}
