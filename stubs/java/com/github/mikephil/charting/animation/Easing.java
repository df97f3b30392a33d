// Stand-in for the chart library (not served by the registries): keeps the data it is given, draws nothing.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
