package com.ralviren.brucha.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.gamainmodule.R;

/**
 * Says that the server can't be reached, with a button to close it.
 */
public class FragmentDialogConnect extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has a null listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_connection)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
