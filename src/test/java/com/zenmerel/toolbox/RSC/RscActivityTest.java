/*
 * Checks the running screen by sending raw measurement bytes on 0x2A53 from a simulated sensor
 * with 3 stored on 0x2A5D. The before-method connects through the connect button. The after-method
 * clicks it again and idles, so each test ends unlinked. The tests cover every optional field,
 * then how flags move fields and choose the walking, running or standing status.
 */
package com.zenmerel.toolbox.RSC;

import static com.zenmerel.toolbox.Sensor.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Sensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RscActivityTest {
    private ActivityController<RscActivity> controller;
    private RscActivity screen;
    private Sensor sensor;

    @Before
    public void connect() {
        Sensor.grantBluetoothPermissions();
        sensor = new Sensor("AA:BB:CC:DD:EE:30", "RSC-1").service(0x1814, 0x2A53, 0x2A5D).value(0x2A5D, 3);
        controller = Robolectric.buildActivity(RscActivity.class).setup();
        screen = controller.get();
        sensor.connect(screen, R.id.rsc_connect, 0x1814);
    }

    @After
    public void disconnect() {
        // The same button toggles, so a click while linked disconnects.
        screen.findViewById(R.id.rsc_connect).performClick();
        Sensor.idle();
    }

    @Test
    public void showsSpeedCadenceStrideDistanceStatusAndLocation() {
        // stride, distance, running: 640/256 m/s, 180 steps/min, stride 120, distance 5000
        sensor.send(0x2A53, 0x07, 0x80, 0x02, 180, 120, 0, 0x88, 0x13, 0, 0);
        assertEquals("2.5 ", text(screen, R.id.speed));
        assertEquals("180 ", text(screen, R.id.cadence));
        assertEquals("120 ", text(screen, R.id.length));
        assertEquals("5000 ", text(screen, R.id.totalDistance));
        assertEquals("RUNNING", text(screen, R.id.status));
        // The position text comes from the 3 stored at setup.
        assertEquals("Hip", text(screen, R.id.position));
        assertTrue(sensor.linkClosedWhenDestroyed(controller));
    }

    @Test
    public void statusIsWalkingRunningOrStanding() {
        // With flags 0, status is walking and only speed and cadence follow.
        sensor.send(0x2A53, 0x00, 0x00, 0x01, 100);            // walking, no optional fields
        assertEquals("WALKING", text(screen, R.id.status));
        // Flags 0x02 put the distance directly after cadence: 0x10 = 16.
        sensor.send(0x2A53, 0x02, 0x00, 0x01, 100, 0x10, 0, 0, 0);   // distance right after cadence
        assertEquals("16 ", text(screen, R.id.totalDistance));
        // Flags 0x05 set the running bit, yet zero speed, cadence and stride show standing, so the
        // values, not only the bit, decide the status.
        sensor.send(0x2A53, 0x05, 0, 0, 0, 0, 0);             // all zero with a stride: standing
        assertEquals("STANDING", text(screen, R.id.status));
    }
}
