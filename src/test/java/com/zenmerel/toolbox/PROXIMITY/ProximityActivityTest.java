/*
 * Checks the location screen by sending raw notification bytes on 0x2A67 from a simulated sensor
 * with 55 stored on 0x2A19. le and concat build packets from little-endian fields. One test sends
 * every optional field; the other sends a subset to show that present fields are read at shifted
 * offsets and absent ones show a dash.
 */
package com.zenmerel.toolbox.PROXIMITY;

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
public class ProximityActivityTest {
    private ActivityController<ProximityActivity> controller;
    private ProximityActivity screen;
    private Sensor sensor;

    @Before
    public void connect() {
        Sensor.grantBluetoothPermissions();
        sensor = new Sensor("AA:BB:CC:DD:EE:40", "LN-1")
                .service(0x1819, 0x2A67)
                .service(0x180F, 0x2A19).value(0x2A19, 55);
        controller = Robolectric.buildActivity(ProximityActivity.class).setup();
        screen = controller.get();
        sensor.connect(screen, R.id.proximity_connect, 0x1819);
    }

    /**
     * Splits a value into bytes, lowest first: le(250, 2) is {250, 0}, and a negative value keeps
     * its two's-complement low bytes because the shift is arithmetic.
     */
    private static int[] le(long value, int bytes) {
        int[] out = new int[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (int) (value >> (8 * i)) & 0xFF;
        }
        return out;
    }

    /**
     * Flattens the parts, in order, into one array for send.
     */
    private static int[] concat(int[]... parts) {
        return java.util.Arrays.stream(parts).flatMapToInt(java.util.Arrays::stream).toArray();
    }

    @Test
    public void showsEveryFieldOfALocationAndSpeedNotification() {
        // Flags 0x7F set all seven optional fields in order. Speed 250 shows as 25.0, the
        // three-byte distance 12340 as 12.34, latitude and longitude 315000000 and 1215000000 as
        // 31.5° and 121.5°, elevation 5000 as 50.0, heading 90 and rolling time 12 unscaled, then
        // the seven-byte time.
        sensor.send(0x2A67, concat(new int[]{0x7F, 0x00}, le(250, 2), le(12340, 3), le(315000000, 4),
                le(1215000000, 4), le(5000, 3), le(90, 2), new int[]{12}, le(2024, 2), new int[]{5, 6, 7, 8, 9}));
        assertEquals("25.0", text(screen, R.id.proximity_speed));
        assertEquals("12.34", text(screen, R.id.proximity_totalDistance));
        assertEquals("31.5°", text(screen, R.id.proximity_latitude));
        assertEquals("121.5°", text(screen, R.id.proximity_longitude));
        assertEquals("50.0", text(screen, R.id.proximity_elevation));
        assertEquals("90 ", text(screen, R.id.proximity_heading));
        assertEquals("12 ", text(screen, R.id.proximity_rollTime));
        // This screen joins date and time with a plain hyphen.
        assertEquals("2024.5.6-7:8:9", text(screen, R.id.proximity_time));
        assertEquals(" 55%", text(screen, R.id.proximity_batteryValue));
        assertTrue(sensor.linkClosedWhenDestroyed(controller));
    }

    @Test
    public void absentFieldsMoveTheOthersUpAndKeepTheirViews() {
        // Flags 0x14 keep only location and heading, so latitude starts right after the two flag
        // bytes; negative coordinates keep their minus sign.
        sensor.send(0x2A67, concat(new int[]{0x14, 0x00}, le(-300000000L, 4), le(-1000000000L, 4), le(180, 2)));
        assertEquals("-30.0°", text(screen, R.id.proximity_latitude));
        assertEquals("-100.0°", text(screen, R.id.proximity_longitude));
        assertEquals("180 ", text(screen, R.id.proximity_heading));
        assertEquals("—", text(screen, R.id.proximity_speed));
    }
}
