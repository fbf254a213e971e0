/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. Written from
 * the app's own calls; BleManager does the work through android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
