/*
 * Writes debug log lines under one shared tag and shows short toasts in the context the caller
 * passes.
 */
package com.zenmerel.toolbox.Utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {
    private static final String TAG = "ToolBox";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
