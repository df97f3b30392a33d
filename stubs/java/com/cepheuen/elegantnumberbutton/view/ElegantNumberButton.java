// Stand-in for the number-button library (not served by the registries): a number between - and + buttons.
package com.cepheuen.elegantnumberbutton.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ElegantNumberButton extends LinearLayout {
    private final TextView number;

    public ElegantNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        number = new TextView(context);
        number.setText("0");
        addView(step(context, "-", -1));
        addView(number);
        addView(step(context, "+", 1));
    }

    private Button step(Context context, String label, final int delta) {
        Button button = new Button(context);
        button.setText(label);
        // Unlike the library, which keeps the number within a settable range, each click here
        // steps by one with no bound.
        button.setOnClickListener(v -> setNumber(String.valueOf(Integer.parseInt(getNumber()) + delta)));
        return button;
    }

    public String getNumber() {
        return number.getText().toString();
    }

    public void setNumber(String value) {
        number.setText(value);
    }
}
