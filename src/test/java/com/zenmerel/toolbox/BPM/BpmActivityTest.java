/*
 * Drives the blood pressure screen through a simulated sensor under Robolectric, sending raw
 * notification bytes on 0x2A35 and 0x2A36 and reading back the text views. The before-method
 * grants Bluetooth permissions, then builds the sensor with its two services and a stored value of
 * 90 on 0x2A19, then creates the activity and connects through its connect button, so every test
 * starts linked. The first test checks a full measurement, then an intermediate cuff reading, the
 * battery text and teardown. The second checks that field offsets follow the flag bits and that a
 * packet too short for its flags is dropped.
 */
package com.zenmerel.toolbox.BPM;

import static com.zenmerel.toolbox.Sensor.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BpmActivityTest {
    private ActivityController<BpmActivity> controller;
    private BpmActivity screen;
    private Sensor sensor;

    @Before
    public void connect() {
        Sensor.grantBluetoothPermissions();
        sensor = new Sensor("AA:BB:CC:DD:EE:10", "BPM-1")
                .service(0x1810, 0x2A35, 0x2A36)
                .service(0x180F, 0x2A19).value(0x2A19, 90);
        controller = Robolectric.buildActivity(BpmActivity.class).setup();
        screen = controller.get();
        sensor.connect(screen, R.id.bpm_connect, 0x1810);
    }

    @Test
    public void showsMeasurementCuffPressureAndBattery() {
        // flags 0x06: time stamp and pulse rate; 120/80 mmHg, MAP 93, 2024-05-06 07:08:09, pulse 72
        sensor.send(0x2A35, 0x06, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 5, 6, 7, 8, 9, 72, 0);
        assertEquals("120 ", text(screen, R.id.systolic));
        assertEquals("80 ", text(screen, R.id.diastolic));
        assertEquals("93 ", text(screen, R.id.meanAP));
        assertEquals("72 ", text(screen, R.id.pulseRate));
        // Date and time parts are shown without zero padding.
        assertEquals("2024.5.6 — 7:8:9", text(screen, R.id.data));

        // intermediate cuff pressure 140 with pulse 64, no time stamp
        sensor.send(0x2A36, 0x04, 140, 0, 0, 0, 0, 0, 64, 0);
        assertEquals("140 ", text(screen, R.id.systolic));
        // This pulse text has no trailing space, unlike the pulse from a full measurement.
        assertEquals("64", text(screen, R.id.pulseRate));
        // Views the intermediate reading does not fill are reset to a dash instead of keeping the
        // earlier 80, 93 and time.
        assertEquals("—", text(screen, R.id.diastolic));
        assertEquals("—", text(screen, R.id.meanAP));
        assertEquals("—", text(screen, R.id.data));
        // The 90 stored on the sensor at setup is read after connecting and shown as a percentage.
        assertEquals(" 90%", text(screen, R.id.bpm_batteryValue));
        // The helper destroys the activity and reports whether the GATT link was closed.
        assertTrue(sensor.linkClosedWhenDestroyed(controller));
    }

    @Test
    public void fieldsFollowTheFlagsAndShortPacketsAreDropped() {
        // pulse rate without a time stamp sits right after the pressures
        sensor.send(0x2A35, 0x04, 118, 0, 76, 0, 90, 0, 70, 0);
        assertEquals("70 ", text(screen, R.id.pulseRate));
        assertEquals("—", text(screen, R.id.data));
        // a time stamp is announced but missing: nothing changes
        sensor.send(0x2A35, 0x06, 130, 0, 85, 0, 100, 0, 66, 0);
        assertEquals("118 ", text(screen, R.id.systolic));
        // a cuff pressure with time stamp keeps its pulse after the time stamp
        sensor.send(0x2A36, 0x06, 150, 0, 0, 0, 0, 0, 0xE8, 0x07, 5, 6, 7, 8, 9, 61, 0);
        assertEquals("61", text(screen, R.id.pulseRate));
    }
}
