/*
 * Plain stand-in for the MPAndroidChart chart view (com.github.mikephil.charting), which no
 * registry here serves. It keeps what HrmActivity sets and holds the data; it draws no chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a chart.
 */
public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();
    private int valueTextColor;

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * Adds the entry to the line at dataSetIndex; an index with no line is ignored.
     */
    public void addEntry(Entry entry, int dataSetIndex) {
        if (dataSetIndex >= 0 && dataSetIndex < dataSets.size()) {
            dataSets.get(dataSetIndex).addEntry(entry);
        }
    }

    /**
     * The entries of all lines together.
     */
    public int getEntryCount() {
        int count = 0;
        for (LineDataSet dataSet : dataSets) {
            count += dataSet.getEntryCount();
        }
        return count;
    }

    public void notifyDataChanged() {
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }
}
