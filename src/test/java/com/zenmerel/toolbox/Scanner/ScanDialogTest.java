/*
 * Tests the heart-rate screen's scan dialog under Robolectric. Each test starts from that screen
 * with Bluetooth permissions granted and its connect button clicked, so a ScanDialog is showing
 * and a BLE scan is running. Sensor feeds fake advertisements to every registered scan callback
 * and lays out the dialog's list so its rows exist. The tests check which advertisers are listed,
 * what a row shows and which of the five RSSI icons it picks. They also check that tapping a row,
 * the close button, or cancelling the dialog or a ScanFragment removes the scan callback.
 */
package com.zenmerel.toolbox.Scanner;

import static com.zenmerel.toolbox.Sensor.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.toolbox.HRM.HrmActivity;
import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanDialogTest {
    private Sensor heartRate;
    private Sensor thermometer;
    private HrmActivity screen;

    @Before
    public void openTheHeartRateScan() {
        heartRate = new Sensor("AA:BB:CC:DD:EE:01", "HRM-1");
        thermometer = new Sensor("AA:BB:CC:DD:EE:02", "HTM-1");
        Sensor.grantBluetoothPermissions();
        screen = Robolectric.buildActivity(HrmActivity.class).setup().get();
        screen.findViewById(R.id.hrm_connect).performClick();
        // Runs the main looper so that the click's posted work has finished and the dialog is on
        // screen before any test starts.
        idle();
    }

    /**
     * True while the shadow LE scanner still holds a registered callback, which it loses when
     * stopScan is called with it.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void listsOnlyTheRolesAdvertisersAndHandsTheTappedOneOn() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScanDialog && dialog.isShowing() && scanning());
        heartRate.advertise(0x180D, -67);
        thermometer.advertise(0x1809, -50);
        // The thermometer's service differs from the heart-rate one, and HRM-1 is sent a second
        // time with a stronger signal.
        heartRate.advertise(0x180D, -66);     // seen again: listed once

        RecyclerView list = Sensor.scanList();
        // Exactly one row: the thermometer is left out and the repeat of HRM-1 adds none, so the
        // row keeps the first RSSI, -67 and not -66.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("HRM-1", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(R.id.device_address)).getText().toString());
        assertEquals("-67dBm", ((TextView) row.findViewById(R.id.rssi_value)).getText().toString());
        // -67 gets rssi2, the same icon that -61 gets in rssiPicksOneOfFiveIcons.
        assertEquals(R.drawable.rssi2, shadowOf(((ImageView) row.findViewById(R.id.rssi_image)).getDrawable()).getCreatedFromResId());

        row.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(scanning());
        // The private field is read by reflection; assertSame demands the very BluetoothDevice
        // object that the sensor advertised.
        assertSame(heartRate.device, ReflectionHelpers.getField(screen, "mBluetoothDevice"));
    }

    @Test
    public void closeStopsTheScan() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.scan_close).performClick();
        assertEquals("关闭", ((TextView) dialog.findViewById(R.id.scan_close)).getText().toString());
        assertFalse(dialog.isShowing());
        assertFalse(scanning());
    }

    @Test
    public void cancellingTheDialogOrStoppingTheFragmentStopsTheScan() {
        // Cancelling stands for a back press or a tap outside, which do not go through the close
        // button.
        ShadowDialog.getLatestDialog().cancel();     // back or a tap outside
        idle();
        assertFalse(scanning());

        // A ScanFragment shown on its own must start a scan of its own and stop it when its dialog
        // is cancelled.
        ScanFragment fragment = ScanFragment.newInstance("HRM");
        fragment.show(screen.getSupportFragmentManager(), "scan");
        idle();
        assertTrue(scanning());
        fragment.getDialog().cancel();
        idle();
        assertFalse(scanning());
    }

    @Test
    public void rssiPicksOneOfFiveIcons() {
        ScanAdapter adapter = (ScanAdapter) Sensor.scanList().getAdapter();
        // One sample per expected icon, from weakest to strongest; the thresholds are not shown
        // here, so each sample pins only its own value to its icon.
        int[] rssi = {-95, -81, -61, -41, -1};
        int[] icons = {R.drawable.rssi0, R.drawable.rssi1, R.drawable.rssi2, R.drawable.rssi3, R.drawable.rssi4};
        RecyclerView parent = Sensor.scanList();
        for (int i = 0; i < rssi.length; i++) {
            // Each holder is made straight from the adapter, with the laid-out list as its parent,
            // and gets only an RSSI, with no device bound to it.
            ScanAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.setDeviceRssiChange(holder, rssi[i]);
            assertEquals(icons[i], shadowOf(holder.RssiImage.getDrawable()).getCreatedFromResId());
        }
    }
}
