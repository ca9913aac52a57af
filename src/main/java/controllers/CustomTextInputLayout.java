/*
 * Wraps an inner TextInputLayout, an EditText and an error TextView inflated from
 * custom_text_input_layout, set up from hint, input type, background and max-length attributes.
 * Callers set rules with checkEmpty and checkLength, then call checkValidate or
 * checkEmailValidate. These pick a message and call setErrorStyle, which switches the background,
 * padding and error text and returns the new validity. addTextChangedListener attaches a watcher
 * that reruns a lighter check on every edit.
 */
package controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import application.G;

import libraries.PandaStudioUsefulMethods;

import me.axbox.app.R;

@SuppressLint("NewApi")
public class CustomTextInputLayout extends TextInputLayout {

    private TextInputLayout innerLayout;
    private EditText editText;
    private TextView errorView;
    /**
     * Text shown by the next setErrorStyle(true); the check methods copy emptyMessage or
     * lengthMessage into it first.
     */
    private String errorMessage = "";
    private String emptyMessage = "";
    private String lengthMessage = "";
    /**
     * Zero turns the minimum-length check off.
     */
    private int minLength = 0;
    /**
     * The empty-text check runs only while this is false; checkEmpty stores its first argument
     * here.
     */
    private boolean required = true;
    private boolean valid = true;
    /**
     * Pixel paddings derived from dp in init. The error style drops the bottom padding so the
     * error text sits right under the field.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private float density;
    private Context context;

    public CustomTextInputLayout(Context context) {
        super(context);
        this.context = context;
        init(context, null);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.custom_text_input_layout, this, true);
        innerLayout = (TextInputLayout) v.findViewById(R.id.inLay);
        editText = (EditText) v.findViewById(R.id.edt);
        errorView = (TextView) v.findViewById(R.id.txtError);
        G.overrideFonts(context, v, "iran_sans");

        density = context.getResources().getDisplayMetrics().density;
        // dp is rounded to the nearest pixel: 12 dp at density 2.625 gives (int)(31.5 + 0.5) = 32
        // px.
        paddingLeft = (int) (12 * density + 0.5f);
        paddingTop = (int) (5 * density + 0.5f);
        paddingRight = (int) (12 * density + 0.5f);
        paddingBottom = (int) (10 * density + 0.5f);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextInputLayout);
        // The defaults -107, -108 and -109 mark attributes absent from the layout, so only values
        // that are supplied override the inflated ones.
        int stringId = ta.getResourceId(R.styleable.CustomTextInputLayout_ctilHint, -107);
        int inputType = ta.getInt(R.styleable.CustomTextInputLayout_android_inputType, -108);
        int background = ta.getResourceId(R.styleable.CustomTextInputLayout_ctilBackground, -109);
        // The max length defaults to 200 characters and is always applied, replacing any filters
        // already on the EditText.
        int maxLength = ta.getInt(R.styleable.CustomTextInputLayout_ctilMaxLength, 200);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (stringId != -107)
            innerLayout.setHint(context.getString(stringId));
        if (inputType != -108)
            editText.setInputType(inputType);
        if (background != -109)
            innerLayout.setBackground(ContextCompat.getDrawable(context, background));
        ta.recycle();
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public TextView getTextView() {
        return errorView;
    }

    /**
     * Returns the opposite of state so callers can assign the result straight to valid: true draws
     * the error style and returns false.
     */
    public boolean setErrorStyle(boolean state) {
        if (state) {
            innerLayout.setBackgroundResource(R.drawable.back_rounded_edt_error);
            errorView.setVisibility(VISIBLE);
            errorView.setText(errorMessage);
            innerLayout.setPadding(paddingLeft, paddingTop, paddingRight, 0);
            G.overrideFonts(context, innerLayout, "iran_sans");
            requestFocusAndShowKeyboard(editText);
            return false;
        } else {
            errorView.setVisibility(GONE);
            innerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            innerLayout.setBackgroundResource(R.drawable.back_rounded_edt_white);
            editText.setTextColor(getResources().getColor(R.color.colorText));
            return true;
        }
    }

    /**
     * Only when focus is actually taken is the current activity's window set to always show the
     * soft keyboard.
     */
    private void requestFocusAndShowKeyboard(View editText) {
        if (editText.requestFocus()) {
            G.currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // ******************************** ValidationWatcher Implementation******************************** //
    public CustomTextInputLayout addTextChangedListener() {
        editText.addTextChangedListener(new ValidationWatcher(editText));
        return this;
    }

    private class ValidationWatcher implements TextWatcher {

        private View view;

        private ValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        /**
         * With minLength set, an edit only clears the error style and leaves valid as it was. The
         * length rule is enforced only by checkValidate and checkEmailValidate.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (!required && getText().trim().isEmpty()) {
                errorMessage = emptyMessage;
                valid = setErrorStyle(true);
            } else if (minLength != 0) {
                setErrorStyle(false);
            } else {
                valid = setErrorStyle(false);
            }
        }
    }

    // ******************************** Validation Implementation******************************** //
    public CustomTextInputLayout checkEmpty(boolean state, String emptyMessage) {
        this.required = state;
        this.emptyMessage = emptyMessage;
        return this;
    }

    public CustomTextInputLayout checkLength(int minLength, String lengthMessage) {
        this.minLength = minLength;
        this.lengthMessage = lengthMessage;
        return this;
    }

    /**
     * Stops at the first rule that applies: the empty text check (only while required is false),
     * then length when minLength is non-zero. With minLength 6, "abc " trims to 3 characters, so
     * lengthMessage is shown and false is returned.
     */
    public boolean checkValidate() {
        if (!required && getText().trim().isEmpty()) {
            errorMessage = emptyMessage;
            valid = setErrorStyle(true);
        } else if (minLength != 0) {
            if (getText().trim().length() < minLength) {
                errorMessage = lengthMessage;
                valid = setErrorStyle(true);
            } else {
                valid = setErrorStyle(false);
            }
        } else {
            valid = setErrorStyle(false);
        }
        return valid;
    }

    public boolean checkEmailValidate() {
        if (!required && getText().trim().isEmpty()) {
            errorMessage = emptyMessage;
            valid = setErrorStyle(true);
        } else if (minLength != 0) {
            if (getText().trim().length() < minLength) {
                errorMessage = lengthMessage;
                valid = setErrorStyle(true);
            } else {
                // Text that is long enough still fails unless the trimmed value matches
                // Patterns.EMAIL_ADDRESS; errorMessage keeps whatever it last held.
                valid = setErrorStyle(!Patterns.EMAIL_ADDRESS.matcher(getText().trim()).matches());
            }
        } else {
            // The email pattern is tested after the length, if any. errorMessage isn't updated
            // here, so the last message set is shown.
            if (!Patterns.EMAIL_ADDRESS.matcher(getText().trim()).matches()) {
                valid = setErrorStyle(true);

            } else {
                valid = setErrorStyle(false);
            }
        }
        return valid;
    }

    public void clearInjection() {
        PandaStudioUsefulMethods.clearInjection(editText);
    }
}
