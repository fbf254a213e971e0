/*
 * Plain stand-in for the MPAndroidChart chart view (com.github.mikephil.charting), which no
 * registry here serves. It keeps what HrmActivity sets and holds the data; it draws no chart.
 */
package com.github.mikephil.charting.components;

/**
 * What every part of a chart has: whether it shows, and its text size and colour.
 */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
