/*
 * Builds a dark-styled, indeterminate progress dialog with the given message that the user cannot
 * cancel; the caller must show and dismiss it.
 */
package ru.lorvator.coreapp.util;

import android.app.ProgressDialog;
import android.content.Context;

import ru.lorvator.coreapp.R;

public class ProgressDialogHelper {

    public static ProgressDialog getDialog(Context context, String msg) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.DarkDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
