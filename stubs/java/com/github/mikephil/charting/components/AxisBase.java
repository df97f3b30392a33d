// Stand-in for the chart library (not served by the registries): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setAxisMaximum(float max) {
    }
}
