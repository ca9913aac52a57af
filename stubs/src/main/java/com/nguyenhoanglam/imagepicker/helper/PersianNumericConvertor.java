package com.nguyenhoanglam.imagepicker.helper;

import android.content.Context;

/**
 * Stand-in for ImagePicker's number converter, which no registry serves: writes the Latin digits
 * of a text as Persian digits.
 */
public class PersianNumericConvertor {

    public static String engToPersian(String text, Context context) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return result.toString();
    }
}
