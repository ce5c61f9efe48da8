/*
 * Builds and shows styled alert dialogs from plain strings or string resource ids. The show
 * overloads turn resource ids into text and then call the getAlertDialog builders, which all apply
 * the same dialog style. Callers that want to show the dialog later, or keep a handle to it, call
 * getAlertDialog directly. The single-button builders give an "Ok" button, and the two-button
 * builder gives localized yes and no buttons.
 */
package ru.lorvator.coreapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ru.lorvator.coreapp.R;

public class AlertUtility {
    public static void showAlertDialog(Context context, String title, String message) {
        getAlertDialog(context, title, message).show();
    }

    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener okActionListener) {
        getAlertDialog(context, title, message, okActionListener).show();
    }

    /**
     * Resource ids are resolved through the context's resources before delegating, so an id that
     * is not a string resource throws here.
     */
    public static void showAlertDialog(Context context, int title, int message) {
        getAlertDialog(context, context.getResources().getString(title), context.getResources().getString(message)).show();
    }

    public static void showAlertDialog(Context context, int title, int message, DialogInterface.OnClickListener okActionListener) {
        getAlertDialog(context, context.getResources().getString(title), context.getResources().getString(message), okActionListener).show();
    }

    public static AlertDialog getAlertDialog(Context context, String title, String message) {
        return getAlertDialog(context, title, message, null);
    }

    /**
     * With a listener the dialog cannot be dismissed by back or outside taps, so the user has to
     * press Ok. With a null listener it stays cancelable, and Ok simply closes it.
     */
    public static AlertDialog getAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener okActionListener) {
        if (okActionListener != null) {
            return new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", okActionListener)
                    .setCancelable(false)
                    .create();
        } else {
            return new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", okActionListener)
                    .create();
        }
    }

    /**
     * Both button labels come from string resources, and the dialog is never cancelable, so it
     * closes only through yes or no.
     */
    public static AlertDialog getAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.yes), positiveListener)
                .setNegativeButton(context.getString(R.string.no), negativeListener)
                .setCancelable(false)
                .create();
    }
}
