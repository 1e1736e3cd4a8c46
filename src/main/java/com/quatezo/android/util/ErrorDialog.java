/*
 * Shows a message in an alert with a single OK button. showDialog packs the message and a finish
 * flag into the fragment arguments so they survive recreation, and onDismiss reads the flag to
 * close the hosting activity.
 */
package com.quatezo.android.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message with an OK button. With finishActivity, the hosting activity is finished once
 * the dialog is dismissed.
 */
public class ErrorDialog extends DialogFragment {

    public static void showDialog(FragmentManager fragmentManager, String message, boolean finishActivity) {
        ErrorDialog f = new ErrorDialog();

        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("finishActivity", finishActivity);
        f.setArguments(args);

        // The class name serves as the fragment tag.
        f.show(fragmentManager, ErrorDialog.class.getName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal by the back button also finishes the activity when the flag is set.
        if (getArguments().getBoolean("finishActivity")) {
            getActivity().finish();
        }
    }
}
