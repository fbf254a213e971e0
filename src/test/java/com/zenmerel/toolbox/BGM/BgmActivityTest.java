/*
 * Robolectric tests of the blood glucose screen, driven through the Sensor helper. The helper
 * offers the Glucose and Battery services and pushes notifications. Each test starts connected.
 * Together they check that a Glucose Measurement and a Context with the same sequence number
 * become one group row with one child row, that contexts with another number add nothing, and how
 * pause, clear and extended flags behave.
 */
package com.zenmerel.toolbox.BGM;

import static com.zenmerel.toolbox.Sensor.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BgmActivityTest {
    // flags 0x06: type and location, mmol/L; sequence 1, 2024-05-06 07:08:09, 0.0072 mol/L (SFLOAT),
    // Finger / Capillary Whole blood
    private static final int[] MEASUREMENT = {0x06, 1, 0, 0xE8, 0x07, 5, 6, 7, 8, 9, 0x48, 0xC0, 0x11};
    // flags 0x5F: carbohydrate (Breakfast, 12.5 g), meal (Preprandial), tester Self / No health
    // issues, exercise 30 s at 50 %, medication (Rapid acting insulin, 2 mg), HbA1c 6.5 %
    private static final int[] CONTEXT = {0x5F, 1, 0, 1, 0x7D, 0xF0, 1, 0x51, 30, 0, 50, 1, 2, 0, 0x41, 0xF0};

    private ActivityController<BgmActivity> controller;
    private BgmActivity screen;
    private Sensor sensor;
    private ExpandableListView list;

    @Before
    public void connect() {
        Sensor.grantBluetoothPermissions();
        // 0x1808 is the Glucose service, with Glucose Measurement 0x2A18 and Measurement Context
        // 0x2A34. 0x180F is Battery, with Battery Level 0x2A19 preset to 80, which the first test
        // expects as " 80%".
        sensor = new Sensor("AA:BB:CC:DD:EE:60", "BGM-1")
                .service(0x1808, 0x2A18, 0x2A34)
                .service(0x180F, 0x2A19).value(0x2A19, 80);
        controller = Robolectric.buildActivity(BgmActivity.class).setup();
        screen = controller.get();
        sensor.connect(screen, R.id.bgm_connect, 0x1808);
        list = screen.findViewById(R.id.bgm_expandablelistview);
    }

    /**
     * Builds a fresh view for group 0 or its first child on each call, since no view is passed in
     * for reuse, and returns the text of the given view id.
     */
    private String row(boolean child, int id) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View view = child ? adapter.getChildView(0, 0, true, null, list) : adapter.getGroupView(0, false, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aMeasurementAndItsContextBecomeOneRow() {
        // Before any data, the placeholder text layout is visible and the list is hidden; one
        // paired row swaps them.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.listLayout).getVisibility());
        sensor.send(0x2A18, MEASUREMENT);
        sensor.send(0x2A34, CONTEXT);
        assertEquals(View.GONE, screen.findViewById(R.id.textLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listLayout).getVisibility());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        // Bytes 0x48, 0xC0 read little-endian are 0xC048. Exponent nibble 0xC is -4 and mantissa
        // 0x048 is 72, so 72 × 10^-4 = 0.0072 mol/L, shown as 7.2 mmol/L.
        assertEquals(7.2f, Float.parseFloat(row(false, R.id.group_bgLevel)), 0.001f);
        // Year bytes 0xE8, 0x07 give 0x07E8 = 2024. Month, day and time fields appear without zero
        // padding.
        assertEquals("2024.5.6  7:8:9", row(false, R.id.group_data));
        assertEquals("Capillary Whole blood", row(false, R.id.group_type));
        assertEquals("mmol/l", row(false, R.id.uint));
        assertEquals(" Finger", row(true, R.id.child_location));
        assertEquals(" Breakfast", row(true, R.id.child_carboType));
        // Bytes 0x7D, 0xF0 give 0xF07D: exponent -1 and mantissa 125, so 12.5.
        assertEquals(" 12.5g", row(true, R.id.child_carboVal));
        assertEquals(" Preprandial", row(true, R.id.child_mealType));
        // Byte 0x51 carries the tester in its low nibble (1) and the health value in its high
        // nibble (5).
        assertEquals(" Self", row(true, R.id.child_tester));
        assertEquals(" No health issues", row(true, R.id.child_health));
        assertEquals(" 30s", row(true, R.id.child_exerciseDuration));
        assertEquals(" 50%", row(true, R.id.child_exerciseIntensity));
        assertEquals(" Rapid acting insulin", row(true, R.id.child_medicationId));
        assertEquals(" 2.0mg", row(true, R.id.child_medicationVal));
        // Bytes 0x41, 0xF0 give 0xF041: mantissa 65 times 10^-1 is 6.5.
        assertEquals(" 6.5%", row(true, R.id.child_HbA1cVal));
        assertEquals(" 80%", text(screen, R.id.bgm_batteryValue));
        assertTrue(sensor.linkClosedWhenDestroyed(controller));
    }

    /**
     * While paused, a measurement and its context add no row. A context sent after resuming then
     * yields one group, so the test expects the paused measurement to stay available for pairing.
     */
    @Test
    public void pauseKeepsPairsOutAndClearEmptiesTheList() {
        screen.findViewById(R.id.stop).performClick();
        assertEquals("继续", text(screen, R.id.stop));
        sensor.send(0x2A18, MEASUREMENT);
        sensor.send(0x2A34, CONTEXT);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());

        screen.findViewById(R.id.stop).performClick();
        assertEquals("暂停", text(screen, R.id.stop));
        sensor.send(0x2A34, CONTEXT);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        screen.findViewById(R.id.clear).performClick();
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void contextFieldsDecodeTheSameWithExtendedFlagsAndPairByNumber() {
        sensor.send(0x2A18, MEASUREMENT);
        // Flags 0x40 mark only HbA1c. Sequence 2 matches no stored measurement, so the list stays
        // empty.
        sensor.send(0x2A34, 0x40, 2, 0, 0x41, 0xF0);                // sequence 2: no row
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        // extended flags byte after the sequence number; HbA1c 5.4 % as SFLOAT
        sensor.send(0x2A34, 0xC2, 1, 0, 0x00, 3, 0x36, 0xF0);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(" Fasting", row(true, R.id.child_mealType));
        assertEquals(" 5.4%", row(true, R.id.child_HbA1cVal));
    }
}
