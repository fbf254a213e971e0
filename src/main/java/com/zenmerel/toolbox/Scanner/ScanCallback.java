/*
 * Lets the dialog's owner receive the BleDevice the user picked.
 */
package com.zenmerel.toolbox.Scanner;

import com.clj.fastble.data.BleDevice;

public interface ScanCallback {
    void connectDevice(BleDevice device);
}
