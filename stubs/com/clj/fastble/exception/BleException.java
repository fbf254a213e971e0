/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. Written from
 * the app's own calls; BleManager does the work through android.bluetooth.
 */
package com.clj.fastble.exception;

/**
 * Why a BLE operation failed: the GATT status (or -1 where none applies) and a description.
 */
public class BleException {
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
