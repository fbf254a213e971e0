/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. Written from
 * the app's own calls; BleManager does the work through android.bluetooth.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans, connects and talks GATT. Every callback to the app runs on the main thread, since the
 * screens change their views from it.
 */
public class BleManager {
    /** Client Characteristic Configuration: enables notifications and indications. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BluetoothLeScanner scanner;
    private ScanCallback leScanCallback;
    private BleScanCallback bleScanCallback;
    private final Map<String, BleDevice> scanned = new LinkedHashMap<>();
    private final Runnable scanTimeout = this::cancelScan;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * Starts a BLE scan on the default adapter and hands each advertiser to onScanning once.
     */
    public void scan(BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        bleScanCallback = callback;
        scanned.clear();
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                        record == null ? null : record.getBytes());
                ScanCallback from = this;
                mainHandler.post(() -> found(from, device));
            }
        };
        scanner.startScan(leScanCallback);
        callback.onScanStarted(true);
        // Only the rule's timeout is used; FastBle's scan also applies the rule's service UUIDs,
        // device names and MAC, while this stub passes every advertiser on to onScanning.
        if (scanRule.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
    }

    private void found(ScanCallback from, BleDevice device) {
        if (from == leScanCallback && !scanned.containsKey(device.getMac())) {
            scanned.put(device.getMac(), device);
            bleScanCallback.onScanning(device);
        }
    }

    /**
     * Stops the running scan, if any, and reports the devices it saw.
     */
    public void cancelScan() {
        if (leScanCallback == null) {
            return;
        }
        mainHandler.removeCallbacks(scanTimeout);
        scanner.stopScan(leScanCallback);
        BleScanCallback callback = bleScanCallback;
        leScanCallback = null;
        bleScanCallback = null;
        callback.onScanFinished(new ArrayList<>(scanned.values()));
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        BluetoothGatt gatt = bleDevice.getDevice().connectGatt(context, false, connection,
                BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            callback.onConnectFail(bleDevice, new BleException(-1, "connectGatt failed"));
            return null;
        }
        connection.gatt = gatt;
        Connection old = connections.put(bleDevice.getMac(), connection);
        if (old != null) {
            old.gatt.close();
        }
        return gatt;
    }

    /**
     * Ends the link; onDisConnected then reports it with isActiveDisConnected true.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection == null ? new ArrayList<>() : connection.gatt.getServices();
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        subscribe(bleDevice, uuidService, uuidNotify, callback, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        subscribe(bleDevice, uuidService, uuidIndicate, callback, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Turns the characteristic's notifications or indications on (callback is a BleNotifyCallback
     * or a BleIndicateCallback); from then on its changed values go to that callback.
     */
    private void subscribe(BleDevice bleDevice, String uuidService, String uuidCharacteristic,
                           Object callback, byte[] enableValue) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, uuidService, uuidCharacteristic);
        BluetoothGattDescriptor config = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (config != null && connection.gatt.setCharacteristicNotification(characteristic, true)) {
            connection.subscribers.put(characteristic, callback);
            connection.pendingSubscriptions.put(characteristic, callback);
            config.setValue(enableValue);
            if (connection.gatt.writeDescriptor(config)) {
                return;
            }
            connection.subscribers.remove(characteristic);
            connection.pendingSubscriptions.remove(characteristic);
        }
        subscribed(callback, -1, "cannot subscribe to " + uuidCharacteristic);
    }

    private void subscribed(Object callback, int status, String failure) {
        mainHandler.post(() -> {
            if (callback instanceof BleNotifyCallback) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ((BleNotifyCallback) callback).onNotifySuccess();
                } else {
                    ((BleNotifyCallback) callback).onNotifyFailure(new BleException(status, failure));
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                ((BleIndicateCallback) callback).onIndicateSuccess();
            } else {
                ((BleIndicateCallback) callback).onIndicateFailure(new BleException(status, failure));
            }
        });
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, uuidService, uuidRead);
        if (characteristic != null) {
            connection.pendingReads.put(characteristic, callback);
            if (connection.gatt.readCharacteristic(characteristic)) {
                return;
            }
            connection.pendingReads.remove(characteristic);
        }
        mainHandler.post(() -> callback.onReadFailure(new BleException(-1, "cannot read " + uuidRead)));
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.rssiCallback = callback;
            if (connection.gatt.readRemoteRssi()) {
                return;
            }
            connection.rssiCallback = null;
        }
        mainHandler.post(() -> callback.onRssiFailure(new BleException(-1, "cannot read rssi")));
    }

    public void removeRssiCallback(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.rssiCallback = null;
        }
    }

    /**
     * Stops the scan and ends and closes every connection.
     */
    public void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            connection.gatt.disconnect();
            connection.gatt.close();
        }
        connections.clear();
    }

    private static BluetoothGattCharacteristic find(Connection connection, String uuidService, String uuidCharacteristic) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    /**
     * One device's GATT link and the app's callbacks waiting on it.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean active;
        volatile BleRssiCallback rssiCallback;
        final Map<BluetoothGattCharacteristic, Object> subscribers = new ConcurrentHashMap<>();
        final Map<BluetoothGattCharacteristic, Object> pendingSubscriptions = new ConcurrentHashMap<>();
        final Map<BluetoothGattCharacteristic, BleReadCallback> pendingReads = new ConcurrentHashMap<>();

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    end(gatt, status);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(gatt, status);
                return;
            }
            connected = true;
            mainHandler.post(() -> callback.onConnectSuccess(bleDevice, gatt, status));
        }

        /** A lost or ended link: a failed connection if it never came up, else a disconnection. */
        private void end(BluetoothGatt gatt, int status) {
            gatt.close();
            if (!connections.remove(bleDevice.getMac(), this)) {
                return;
            }
            boolean wasConnected = connected;
            connected = false;
            mainHandler.post(() -> {
                if (wasConnected) {
                    callback.onDisConnected(active, bleDevice, gatt, status);
                } else {
                    callback.onConnectFail(bleDevice, new BleException(status, "connection failed"));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            Object subscriber = pendingSubscriptions.remove(characteristic);
            if (subscriber != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    subscribers.remove(characteristic);
                }
                subscribed(subscriber, status, "descriptor write failed");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
            Object subscriber = subscribers.get(characteristic);
            if (subscriber == null || value == null) {
                return;
            }
            byte[] data = value.clone();
            mainHandler.post(() -> {
                if (subscriber instanceof BleNotifyCallback) {
                    ((BleNotifyCallback) subscriber).onCharacteristicChanged(data);
                } else {
                    ((BleIndicateCallback) subscriber).onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            readDone(characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            readDone(characteristic, value, status);
        }

        private void readDone(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            BleReadCallback reader = pendingReads.remove(characteristic);
            if (reader == null) {
                return;
            }
            byte[] data = value == null ? null : value.clone();
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && data != null) {
                    reader.onReadSuccess(data);
                } else {
                    reader.onReadFailure(new BleException(status, "read failed"));
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleRssiCallback reader = rssiCallback;
            if (reader == null) {
                return;
            }
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    reader.onRssiSuccess(rssi);
                } else {
                    reader.onRssiFailure(new BleException(status, "rssi read failed"));
                }
            });
        }
    }
}
