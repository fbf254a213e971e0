/*
 * Checks the cycling screen by sending raw measurement bytes on 0x2A5B from a simulated sensor and
 * reading the distance, speed, cadence and position views. The before-method grants permissions,
 * stores 12 on 0x2A5D and connects through the connect button, so both tests start linked. The
 * second test covers 16-bit event times that wrap past 65535 and a repeated event time.
 */
package com.zenmerel.toolbox.CSC;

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
public class CscActivityTest {
    private ActivityController<CscActivity> controller;
    private CscActivity screen;
    private Sensor sensor;

    @Before
    public void connect() {
        Sensor.grantBluetoothPermissions();
        sensor = new Sensor("AA:BB:CC:DD:EE:50", "CSC-1").service(0x1816, 0x2A5B, 0x2A5D).value(0x2A5D, 12);
        controller = Robolectric.buildActivity(CscActivity.class).setup();
        screen = controller.get();
        sensor.connect(screen, R.id.csc_connect, 0x1816);
    }

    @Test
    public void showsDistanceSpeedCadenceAndLocation() {
        // The action bar title is set by the screen itself.
        assertEquals("骑行", screen.getSupportActionBar().getTitle().toString());
        // wheel 100 revolutions at 1 s, crank 50 at 1 s (event times in 1/1024 s)
        sensor.send(0x2A5B, 0x03, 100, 0, 0, 0, 0x00, 0x04, 50, 0, 0x00, 0x04);
        // Distance is the wheel count times 2.1, so 100 revolutions show as 210.0; speed needs two
        // readings, hence the dash.
        assertEquals("210.0 ", text(screen, R.id.csc_distance));
        assertEquals("—", text(screen, R.id.csc_speed));
        // one second later: 4 more wheel revolutions, 2 more crank revolutions
        sensor.send(0x2A5B, 0x03, 104, 0, 0, 0, 0x00, 0x08, 52, 0, 0x00, 0x08);
        assertEquals("218.4 ", text(screen, R.id.csc_distance));
        // 4 revolutions × 2.1 over 1024/1024 s gives 8.4; cadence is 2 crank revolutions in one
        // second × 60 = 120.
        assertEquals("8.4 ", text(screen, R.id.csc_speed));
        assertEquals("120 ", text(screen, R.id.csc_cadence));
        // The position text comes from the 12 stored at setup.
        assertEquals("Rear Wheel", text(screen, R.id.csc_position));
        assertTrue(sensor.linkClosedWhenDestroyed(controller));
    }

    @Test
    public void eventTimesWrapAndAnUnchangedTimeKeepsTheValue() {
        sensor.send(0x2A5B, 0x02, 10, 0, 0x00, 0xFE);          // crank only: 65024/1024 s
        // Time goes from 0xFE00 = 65024 to 0: the difference modulo 65536 is 512 ticks = 0.5 s, so
        // 1 revolution gives 60 / 0.5 = 120 per minute.
        sensor.send(0x2A5B, 0x02, 11, 0, 0x00, 0x00);          // 1 revolution in 512/1024 s, across the wrap
        assertEquals("120 ", text(screen, R.id.csc_cadence));
        // A zero time difference must keep the last cadence rather than divide by zero.
        sensor.send(0x2A5B, 0x02, 11, 0, 0x00, 0x00);          // time unchanged
        assertEquals("120 ", text(screen, R.id.csc_cadence));
        sensor.send(0x2A5B, 0x01, 1, 0, 0, 0, 0x00, 0xFC);
        // Time goes from 0xFC00 = 64512 to 0x0200 = 512, which is 1536 ticks = 1.5 s modulo 65536;
        // 2 × 2.1 / 1.5 = 2.8.
        sensor.send(0x2A5B, 0x01, 3, 0, 0, 0, 0x00, 0x02);     // 2 revolutions in 1536/1024 s, across the wrap
        assertEquals("2.8 ", text(screen, R.id.csc_speed));
    }
}
