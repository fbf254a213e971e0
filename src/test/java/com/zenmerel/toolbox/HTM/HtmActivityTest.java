/*
 * Checks the thermometer screen by sending raw measurement bytes on 0x2A1C from a simulated sensor
 * with 66 stored on 0x2A19. The single test covers Celsius and Fahrenheit, readings with and
 * without a time stamp and type byte, two exponents, the battery text and closing the link on
 * destroy.
 */
package com.zenmerel.toolbox.HTM;

import static com.zenmerel.toolbox.Sensor.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HtmActivityTest {

    @Test
    public void showsTemperatureUnitTimeAndSiteWithAndWithoutTimeStamp() {
        Sensor.grantBluetoothPermissions();
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:20", "HTM-1")
                .service(0x1809, 0x2A1C)
                .service(0x180F, 0x2A19).value(0x2A19, 66);
        ActivityController<HtmActivity> controller = Robolectric.buildActivity(HtmActivity.class).setup();
        HtmActivity screen = controller.get();
        sensor.connect(screen, R.id.htm_connect, 0x1809);

        // Celsius, time stamp and type: 36.7 (mantissa 367, exponent -1), 2024-05-06 07:08:09, Body
        sensor.send(0x2A1C, 0x06, 0x6F, 0x01, 0x00, 0xFF, 0xE8, 0x07, 5, 6, 7, 8, 9, 2);
        assertEquals("36.7", text(screen, R.id.htm_value));
        assertEquals("℃", text(screen, R.id.htm_unit));
        assertEquals("2024.5.6 — 7:8:9", text(screen, R.id.htm_time));
        assertEquals("Body", text(screen, R.id.htm_position));

        // Fahrenheit and type, no time stamp: 98.6, Ear
        sensor.send(0x2A1C, 0x05, 0xDA, 0x03, 0x00, 0xFF, 3);
        assertEquals("98.6", text(screen, R.id.htm_value));
        assertEquals("℉", text(screen, R.id.htm_unit));
        assertEquals("Ear", text(screen, R.id.htm_position));
        assertEquals("2024.5.6 — 7:8:9", text(screen, R.id.htm_time));
        assertEquals(" 66%", text(screen, R.id.htm_batteryValue));

        // exponent -2: mantissa 3670 gives 36.7
        sensor.send(0x2A1C, 0x00, 0x56, 0x0E, 0x00, 0xFE);
        assertEquals("36.7", text(screen, R.id.htm_value));
        assertTrue(sensor.linkClosedWhenDestroyed(controller));
    }
}
