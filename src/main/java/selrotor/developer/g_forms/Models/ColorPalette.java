/*
 * Holds a fixed table of fifteen packed colour ints, each built once from an RGB triple, which any
 * class can read through this interface's constant.
 */
package selrotor.developer.g_forms.Models;

import android.graphics.Color;

public interface ColorPalette {
    /**
     * Interface fields are implicitly public static final, but only the array reference is fixed,
     * so its elements can still be overwritten. Color.rgb gives every entry full opacity.
     */
    int[] colors = new int[] {
            Color.rgb(51,102,204),
            Color.rgb(220,57,18),
            Color.rgb(255,153,0),
            Color.rgb(16,150,24),
            Color.rgb(153,0,153),
            Color.rgb(0,153,198),
            Color.rgb(221,68,119),
            Color.rgb(102,170,0),
            Color.rgb(184,46,46),
            Color.rgb(49,99,149),
            Color.rgb(153,68,153),
            Color.rgb(34,170,153),
            Color.rgb(170,170,17),
            Color.rgb(102,51,204),
            Color.rgb(230,115,0)
    };
}
