package com.zenmerel.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays a BLE sensor, and the phone's side of Bluetooth, through Robolectric's shadows.
 */
public class Sensor {
    public final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();

    public Sensor(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
        });
    }

    public static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    /** Adds a service whose characteristics can be read and can notify or indicate. */
    public Sensor service(int serviceUuid, int... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(uuid(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int characteristicUuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(characteristicUuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
        return this;
    }

    /** Sets what a read of the characteristic answers. */
    public Sensor value(int characteristicUuid, int... bytes) {
        characteristic(characteristicUuid).setValue(bytes(bytes));
        return this;
    }

    public static void grantBluetoothPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An advertisement whose bytes 5 and 6 carry the 16-bit service UUID, to every running scan. */
    public void advertise(int serviceUuid, int rssi) {
        byte[] record = {2, 1, 6, 3, 3, (byte) serviceUuid, (byte) (serviceUuid >> 8)};
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        ScanResult result = new ScanResult(device, scanRecord, rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The scan dialog that is open now; its list laid out so that its rows exist. */
    public static RecyclerView scanList() {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.scan_recyclerview);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** The system completes the bond the app asked for and broadcasts it. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** The link comes up: the app discovers the services and subscribes. */
    public void linkUp() {
        shadowOf(gatt()).notifyConnection(device.getAddress());
        idle();
        idle();
    }

    /**
     * The whole connect flow of a profile screen whose Bluetooth permissions are held: its connect
     * button, this sensor picked in the scan dialog, the bond and the link.
     */
    public Sensor connect(Activity screen, int connectButton, int advertisedService) {
        screen.findViewById(connectButton).performClick();
        idle();
        advertise(advertisedService, -60);
        scanList().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        bond();
        linkUp();
        return this;
    }

    /** A notification or indication of the characteristic with these bytes. */
    public void send(int characteristicUuid, int... bytes) {
        BluetoothGatt gatt = gatt();
        byte[] value = bytes(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic(characteristicUuid), value);
        idle();
    }

    /** The linked screen is destroyed: true when that ended and closed its link. */
    public boolean linkClosedWhenDestroyed(ActivityController<?> screen) {
        BluetoothGatt gatt = gatt();
        screen.destroy();
        idle();
        return shadowOf(gatt).isClosed();
    }

    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private BluetoothGattCharacteristic characteristic(int characteristicUuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(characteristicUuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("no characteristic " + Integer.toHexString(characteristicUuid));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
