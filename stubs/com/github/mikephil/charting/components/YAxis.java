/*
 * Plain stand-in for the MPAndroidChart chart view (com.github.mikephil.charting), which no
 * registry here serves. It keeps what HrmActivity sets and holds the data; it draws no chart.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawZeroLine;
    private float axisMinimum;
    private float axisMaximum;

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }
}
