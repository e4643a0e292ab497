/*
 * Signs a user in with a username and password and then opens the item-check screen. A click on
 * the login button checks both fields and calls login, which sends an asynchronous token request
 * through the API client. On a body-bearing response it stores the access token and token type in
 * the "TokenUser" preferences before starting ItemCheckActivity. An options menu lets the user
 * open the settings dialog or switch between the local and cloud modes kept in AppSettings.
 */
package com.dortaro.ipospricechecker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.api.model.TokenResponse;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dortaro.util.ApiService;
import com.dortaro.util.SettingsDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiLoginActivity extends AppCompatActivity {

    /**
     * Rebuilt on every login call, so a change of settings between attempts is picked up by the
     * next request.
     */
    private ApiService apiService;

    EditText userNameInput;
    EditText passwordInput;
    Button loginButton;

    /**
     * The progress dialog is shown before the call is enqueued and is dismissed on each path the
     * callback takes.
     */
    private void login(String userName, String password){
        final SweetAlertDialog progressDialog = new SweetAlertDialog(ApiLoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("Please wait..!!");
        progressDialog.show();
        apiService = ApiClientFactory.buildApiClient(getApplicationContext()).create(ApiService.class);
        // The first argument is the fixed string "password"; the trimmed user input fills the
        // other two.
        Call<TokenResponse> tokenResponseCall = apiService.getToken("password",userName,password);
        tokenResponseCall.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                // Retrofit yields a null body for unsuccessful HTTP responses, so a rejected login
                // falls into the else branch below rather than into onFailure.
                TokenResponse tokenResponse = response.body();
                if(tokenResponse!= null){
                    SharedPreferences tokenPref = getSharedPreferences("TokenUser", MODE_PRIVATE);
                    SharedPreferences.Editor editor = tokenPref.edit();
                    editor.putString("Token", tokenResponse.getAccessToken());
                    editor.putString("TokenType", tokenResponse.getTokenType());

                    // commit writes synchronously, so the token is on disk before
                    // ItemCheckActivity starts and reads it.
                    editor.commit();

                    progressDialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), ItemCheckActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so Back in the next
                    // screen cannot return here.
                    finish();
                }else{
                    progressDialog.dismiss();
                    call.cancel();
                    SweetAlertDialog pDialog = new SweetAlertDialog(ApiLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText("Oops..!!");
                    pDialog.setContentText("Token Error, try  Login again");
                    pDialog.show();
                    // The confirm button is looked up only after show(), once the dialog has built
                    // its layout, and is then recoloured with the app colour.
                    Button confirmButton = (Button) pDialog.findViewById(R.id.confirm_button);
                    confirmButton.setBackgroundColor(ContextCompat.getColor(ApiLoginActivity.this, R.color.sDialog));
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                // Reached when no HTTP response arrives at all, such as on a network error; the
                // user sees the same message as for a rejected login.
                progressDialog.dismiss();
                call.cancel();
                SweetAlertDialog pDialog = new SweetAlertDialog(ApiLoginActivity.this, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText("Oops..!!");
                pDialog.setContentText("Token Error, try  Login again");
                pDialog.show();
                Button confirmButton = (Button) pDialog.findViewById(R.id.confirm_button);
                confirmButton.setBackgroundColor(ContextCompat.getColor(ApiLoginActivity.this, R.color.sDialog));
            }
        });
    }

    private void bindViews(){
        userNameInput = (EditText)findViewById(R.id.userName);
        passwordInput = (EditText)findViewById(R.id.password);
        loginButton = (Button)findViewById(R.id.login);
    }

    public void showModeChangeDialog() {
        DialogInterface.OnClickListener dialogClickListener;
        String message;

        // The mode is read once when the dialog is built and captured as final, so YES flips
        // whatever mode was current at that moment.
        final boolean online = AppSettings.isOnline(getApplicationContext());
        if(online) message = "Do you want to Change to Local App";
        else message = "Do you want to Change to Cloud App";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change App Mode");
        builder.setMessage(message);
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!online){
                    AppSettings.setOnline(getApplicationContext(), true);
                }else{
                    // Switching to local mode also opens the settings dialog, where the local
                    // database details can be entered.
                    AppSettings.setOnline(getApplicationContext(), false);
                    SettingsDialogFragment.newInstance().show(getFragmentManager(), SettingsDialogFragment.TAG);

                }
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_login);

        bindViews();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A username that is empty or only whitespace gets an inline error and stops the
                // click; the password is checked only after the username passes, and both are
                // trimmed before being sent.
                if (userNameInput.getText().toString().trim().equals("") || userNameInput.getText().toString().trim().isEmpty()) {
                    userNameInput.setError("enter your username");
                } else if (passwordInput.getText().toString().trim().equals("") || passwordInput.getText().toString().trim().isEmpty()) {
                    passwordInput.setError("enter your password");
                } else {
                    login(userNameInput.getText().toString().trim(), passwordInput.getText().toString().trim());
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

    //setup select option in the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Both menu items still fall through to the superclass call below once handled.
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
}
