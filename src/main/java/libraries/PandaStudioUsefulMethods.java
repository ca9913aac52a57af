/*
 * Holds one static helper that filters an EditText's content in place.
 */
package libraries;

import android.widget.EditText;

public class PandaStudioUsefulMethods {

    /**
     * Removes from the field's text the characters that could break out of a query or markup:
     * quotes, backquote, semicolon, backslash and angle brackets.
     */
    public static void clearInjection(EditText editText) {
        String text = editText.getText().toString();
        String clean = text.replaceAll("[\"'`;<>\\\\]", "");
        // Text is set only when something was removed; e.g. "it's" becomes "its", and unchanged
        // text is left alone.
        if (!clean.equals(text))
            editText.setText(clean);
    }
}
