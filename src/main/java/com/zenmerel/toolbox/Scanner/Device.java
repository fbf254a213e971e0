/*
 * Holds one scan result for the device list: the name, address and signal strength shown in a row,
 * plus the library's BleDevice handed on when that row is picked. Only the strength can change
 * after construction.
 */
package com.zenmerel.toolbox.Scanner;

import com.clj.fastble.data.BleDevice;

public class Device {
    private String deviceName;
    private String deviceAddr;
    private int deviceRssi;
    private BleDevice device;

    Device(String deviceName, String deviceAddr, int deviceRssi, BleDevice device) {
        this.deviceName = deviceName;
        this.deviceAddr = deviceAddr;
        this.deviceRssi = deviceRssi;
        this.device = device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }

    public void modifyDeviceRssi(int rssi) {
        this.deviceRssi = rssi;
    }

    public BleDevice getDevice() {
        return device;
    }
}
