/*
 * Follows the heart rate screen through its whole connect flow: the permission request with its
 * notice, enabling Bluetooth, scanning, picking a row from the scan list, bonding, the link coming
 * up, notifications, disconnecting and leaving. The first three tests drive each step by hand
 * instead of using the sensor's one-call connect. They use Robolectric shadows to answer
 * permission requests and activity results and to fire GATT callbacks directly. shownText and
 * collect gather every TextView's text in the activity window, so a test can see whether the
 * permission notice is on screen. idle() runs after each step that posts work to the main looper,
 * before anything is asserted.
 */
package com.zenmerel.toolbox.HRM;

import static com.zenmerel.toolbox.Sensor.idle;
import static com.zenmerel.toolbox.Sensor.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.data.LineData;
import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Scanner.ScanDialog;
import com.zenmerel.toolbox.Sensor;
import com.zenmerel.toolbox.View.BatteryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HrmActivityTest {

    @Test
    public void heartRateSensorConnectsThroughPermissionsAndShowsItsValues() {
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:01", "HRM-1")
                .service(0x180D, 0x2A37, 0x2A38).value(0x2A38, 1)
                .service(0x180F, 0x2A19).value(0x2A19, 77);
        HrmActivity activity = Robolectric.buildActivity(HrmActivity.class).setup().get();
        Button connect = activity.findViewById(R.id.hrm_connect);
        connect.performClick();

        // Android 12+: the three Bluetooth permissions are asked for under the privacy notice.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        // The notice must be visible while the request is pending.
        assertTrue(shownText(activity).contains(activity.getString(R.string.ble_scan_message)));
        // Permissions are granted in the shadow before the result is delivered, so the activity's
        // own checks agree with the granted result array.
        Sensor.grantBluetoothPermissions();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(shownText(activity).contains(activity.getString(R.string.ble_scan_message)));

        // The advertisement, with RSSI -67, fills the scan dialog's list, and clicking its first
        // row picks the device.
        sensor.advertise(0x180D, -67);
        Sensor.scanList().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Picking a device does not bond by itself; the test bonds and raises the link explicitly.
        assertEquals(android.bluetooth.BluetoothDevice.BOND_NONE, sensor.device.getBondState());
        sensor.bond();
        sensor.linkUp();
        assertEquals("断开连接", connect.getText().toString());

        // With flag bit 0 clear the rate is one byte; with it set the rate is two bytes
        // little-endian, so 0x2C, 0x01 is 0x012C = 300.
        sensor.send(0x2A37, 0x00, 72);            // 8-bit value
        assertEquals("72", text(activity, R.id.hrm_value));
        sensor.send(0x2A37, 0x01, 0x2C, 0x01);    // 16-bit value: 300
        assertEquals("300", text(activity, R.id.hrm_value));
        // The chart data is a private field read by reflection; each notification adds one entry,
        // so two sends give 2.
        LineData chart = ReflectionHelpers.getField(activity, "mlineData");
        assertEquals(2, chart.getEntryCount());
        // The position text comes from the 1 stored on 0x2A38.
        assertEquals("Chest", text(activity, R.id.hrm_position));
        assertEquals(" 77%", text(activity, R.id.hrm_batteryValue));
        BatteryView battery = activity.findViewById(R.id.hrm_battery);
        assertEquals(77, battery.getPower());
        // the outline is drawn first, in the battery's colour
        battery.setColor(Color.BLUE);
        List<Integer> colours = new ArrayList<>();
        // A Canvas subclass records the paint colour of each drawRect call, so the first entry is
        // the colour of the first rectangle drawn.
        battery.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        assertEquals(Color.BLUE, (int) colours.get(0));

        // A second click on the same button disconnects and restores its label.
        connect.performClick();
        idle();
        assertEquals("连接设备", connect.getText().toString());
    }

    @Test
    public void deniedPermissionsOrBluetoothLeftOffEndTheFlowWithAWord() {
        HrmActivity activity = Robolectric.buildActivity(HrmActivity.class).setup().get();
        activity.findViewById(R.id.hrm_connect).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denied permission out of three is enough to stop: a toast, the notice removed and no
        // scan dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("蓝牙权限未授予，不支持服务", ShadowToast.getTextOfLatestToast());
        assertFalse(shownText(activity).contains(activity.getString(R.string.ble_scan_message)));
        assertNull(ShadowDialog.getLatestDialog());

        Sensor.grantBluetoothPermissions();
        // With permissions granted but the adapter off, the click asks for Bluetooth to be enabled
        // through an activity for result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.hrm_connect).performClick();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Cancelling the request ends with a toast and no dialog.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("蓝牙未打开，不支持服务", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.hrm_connect).performClick();
        enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The adapter is switched on before RESULT_OK is delivered, so the scan dialog then opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScanDialog);
    }

    @Test
    public void aFailedLinkResetsTheButtonAndLeavingWhileConnectedAsksFirst() {
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:01", "HRM-1").service(0x180D, 0x2A37);
        Sensor.grantBluetoothPermissions();
        HrmActivity activity = Robolectric.buildActivity(HrmActivity.class).setup().get();
        Button connect = activity.findViewById(R.id.hrm_connect);
        connect.performClick();
        idle();
        sensor.advertise(0x180D, -50);
        Sensor.scanList().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        sensor.bond();
        // The latest dialog is the progress dialog shown while connecting.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        BluetoothGatt gatt = sensor.gatt();
        // Status 133 with a disconnected state is fed straight to the GATT callback; it must
        // produce the failure toast, dismiss the progress dialog and reset the button label.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        assertFalse(connecting.isShowing());
        assertEquals("连接设备", connect.getText().toString());

        // A fresh full connect after the failure.
        sensor.connect(activity, R.id.hrm_connect, 0x180D);
        assertEquals("断开连接", connect.getText().toString());
        // Back while linked shows a confirm dialog instead of finishing; only its positive button
        // disconnects and finishes.
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前已连接设备,是否断开设备并退出?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("连接设备", connect.getText().toString());
    }

    @Test
    public void destroyingTheScreenWhileConnectedEndsTheLink() {
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:01", "HRM-1").service(0x180D, 0x2A37);
        Sensor.grantBluetoothPermissions();
        ActivityController<HrmActivity> screen = Robolectric.buildActivity(HrmActivity.class).setup();
        sensor.connect(screen.get(), R.id.hrm_connect, 0x180D);
        assertTrue(sensor.linkClosedWhenDestroyed(screen));
    }

    /**
     * Joins the text of every TextView under the activity's decor view, one per line.
     */
    private static String shownText(android.app.Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Depth-first walk in child order; Button extends TextView, so button labels are collected
     * too.
     */
    private static void collect(android.view.View view, StringBuilder text) {
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
