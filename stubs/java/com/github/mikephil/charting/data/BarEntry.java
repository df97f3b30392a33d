// Stand-in for the chart library (not served by the registries): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
