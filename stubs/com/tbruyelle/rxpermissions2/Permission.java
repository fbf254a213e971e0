/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves; RxJava
 * itself is served and used. Written from the screens' calls.
 */
package com.tbruyelle.rxpermissions2;

/**
 * The answer to a permission request; for requestEachCombined, the answer for all of them.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
