/*
 * Shows an alert that cannot be cancelled. It always has a confirm button, and a cancel button
 * only when showCancelButton is true, and it reports the chosen button through
 * MessageDialogCallback. Each call to show builds a new AlertDialog, and the instance holds no
 * state.
 */
package com.zenmerel.toolbox.Utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class MessageDialog{
    public static MessageDialog newInstance() {
        return new MessageDialog();
    }
    public interface MessageDialogCallback {
        void onConfirmClick();
        void onCancelClick();
    }
    public void show(Context context, String title, String message, boolean showCancelButton, MessageDialogCallback messageDialogCallback) {
        final AlertDialog alertDialog  = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the callback runs, and a null callback just
                // closes it.
                alertDialog.dismiss();
                if (messageDialogCallback != null) {
                    messageDialogCallback.onConfirmClick();
                }
            }
        });
        if(showCancelButton) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "算了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    if (messageDialogCallback != null) {
                        messageDialogCallback.onCancelClick();
                    }
                }
            });
        }
        // With cancelling turned off, the back key and taps outside the dialog do not close it, so
        // only a button ends it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
