/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. Written from
 * the app's own calls; BleManager does the work through android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /**
     * Called once for each new advertiser.
     */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
