/*
 * Small UI helpers: the progress-dialog pair checks isShowing first, so a repeated show or hide
 * does nothing, and the toast helper shows the message as a long toast.
 */
package com.jalvono.GiSuite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

public class CommonUtils {

    public static void showProgressDialog(ProgressDialog pDialog) {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    public static void hideProgressDialog(ProgressDialog pDialog) {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    public static void showAlertToast(String message, Activity activity, View view) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
