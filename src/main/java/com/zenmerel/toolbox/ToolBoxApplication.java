package com.zenmerel.toolbox;

import android.app.Application;
import android.content.Context;

import com.clj.fastble.BleManager;

/**
 * Keeps the application context for code that has no activity at hand, and hands the application
 * to the BLE library.
 */
public class ToolBoxApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        BleManager.getInstance().init(this);
    }

    public static Context getContext() {
        return context;
    }
}
