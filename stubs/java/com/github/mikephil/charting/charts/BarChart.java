// Stand-in for the chart library (not served by the registries): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public BarChart(Context context) {
        super(context);
    }

    public BarData getBarData() {
        return getData();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setFitBars(boolean enabled) {
    }

    /**
     * Empty here, where the library shifts each group's bars along the x axis.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
    }
}
