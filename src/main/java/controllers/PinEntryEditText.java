/*
 * The input type and the length filter are set in both constructors through init, so fields made
 * from XML and in code behave alike. setFilters replaces any filters set before, such as a
 * maxLength from XML, so CODE_LENGTH is the limit in force.
 */
package controllers;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * The verification code field: digits only, at most CODE_LENGTH of them.
 */
public class PinEntryEditText extends AppCompatEditText {
    public static final int CODE_LENGTH = 4;

    public PinEntryEditText(Context context) {
        super(context);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The length filter cuts a pasted six-digit code to its first four digits.
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
    }
}
