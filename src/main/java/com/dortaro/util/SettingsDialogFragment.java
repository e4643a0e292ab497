/*
 * A framework DialogFragment wraps a YES/NO AlertDialog. Because the dialog comes from
 * onCreateDialog, the fragment manager can rebuild it when the activity is recreated.
 */
package com.dortaro.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dortaro.ipospricechecker.SettingsActivity;

/**
 * Asks before it leads to SettingsActivity; both options menus show it.
 */
public class SettingsDialogFragment extends DialogFragment {
    /**
     * The tests look the shown fragment up by this tag.
     */
    public static final String TAG = "SettingsDialogFragment";

    /**
     * No arguments are set, so the fragment carries no state of its own.
     */
    public static SettingsDialogFragment newInstance() {
        return new SettingsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Settings");
        builder.setMessage("Do you want to open the Settings");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Started through the fragment, with its activity as the context; the NO button
                // has no listener and only dismisses the dialog.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });
        builder.setNegativeButton("NO", null);
        return builder.create();
    }
}
