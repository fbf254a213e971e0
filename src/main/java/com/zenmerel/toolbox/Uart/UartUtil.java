package com.zenmerel.toolbox.Uart;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zenmerel.toolbox.ToolBoxApplication;

public class UartUtil {
    private static String pkgName = "cn.wch.wchuart";
    private static String clsName = "cn.wch.wchuart.MainActivity";
    private static String appStorePkgName = "com.huawei.appmarket";

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; the exception is
     * printed and caught, packageInfo stays null, and the method returns false.
     */
    public static boolean isPkgInstalled() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ToolBoxApplication.getContext().getPackageManager()
                    .getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * The parameters shadow the static fields of the same names, so only the passed values are
     * used. If no activity matches, startActivity throws ActivityNotFoundException, which is not
     * caught here.
     */
    public static void startApp(String pkgName, String clsName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(pkgName, clsName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ToolBoxApplication.getContext().startActivity(intent);
    }

    /**
     * An empty package name returns without doing anything. A non-empty marketPkgName restricts
     * the link to that store app. Any exception, including having no app to handle the link, is
     * caught and printed.
     */
    private static void launchAppDetail(String pkgName, String marketPkgName) {
        try {
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + pkgName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkgName)) {
                intent.setPackage(marketPkgName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ToolBoxApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up this app's own package name through PackageManager and returns null if the lookup
     * throws.
     */
    public static String getPackageName() {
        PackageManager manager = ToolBoxApplication.getContext().getPackageManager();
        try {
            return manager.getPackageInfo(ToolBoxApplication.getContext().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getPhoneBrand() {
        return Build.BRAND; //ro.product.brand
    }

    public static void downloadBleUart() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + pkgName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ToolBoxApplication.getContext().startActivity(intent);
    }
}
