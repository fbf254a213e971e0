/*
 * Plain stand-in for the MPAndroidChart chart view (com.github.mikephil.charting), which no
 * registry here serves. It keeps what HrmActivity sets and holds the data; it draws no chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One line: its entries, its label and how it is drawn.
 */
public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color;
    private int circleColor;
    private float circleRadius;
    private boolean drawCircleHole = true;
    private float valueTextSize;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    void addEntry(Entry entry) {
        entries.add(entry);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setCircleRadius(float radius) {
        this.circleRadius = radius;
    }

    public void setDrawCircleHole(boolean enabled) {
        this.drawCircleHole = enabled;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }
}
