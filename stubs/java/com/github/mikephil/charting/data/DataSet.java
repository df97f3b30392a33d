// Stand-in for the chart library (not served by the registries): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    private List<E> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>();

    public DataSet(List<E> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setValues(List<E> values) {
        this.values = values;
    }

    public E getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public void setDrawIcons(boolean enabled) {
    }
}
