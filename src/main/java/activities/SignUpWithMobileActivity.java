/*
 * Collects a first name, family name and mobile number, checks each field as it is typed and again
 * when the get-code button is tapped, and then opens VerifyCodeActivity with the number.
 * FieldWatcher sends each edit to the matching validate method, and every validator reports
 * through showFieldState, which restyles the field and returns whether it passed. A tap on the
 * get-code button checks connectivity, validates all three fields in order, runs them through
 * clearInjection, disables the button and starts SignUpTask. That task's background step posts
 * openVerifyCode back to the UI thread. The terms button opens TermOfUseActivity.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.G;

import libraries.ConnectionDetector;
import libraries.PandaStudioUsefulMethods;

import me.axbox.app.R;

public class SignUpWithMobileActivity extends EnhancedActivity {

    private LinearLayout holderLayout;
    private TextInputLayout nameLayout, familyLayout, mobileLayout;
    private EditText nameEdit, familyEdit, mobileEdit;
    private TextView nameError, familyError, mobileError;
    private Button getCodeButton, termsButton;

    //field paddings in pixels
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    /**
     * Names the step SignUpTask runs. It is set to "signup" just before the task starts, and the
     * task's switch ignores any other value.
     */
    private String action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_with_mobile);

        holderLayout = findViewById(R.id.layHolder);
        nameLayout = findViewById(R.id.inLayName);
        nameEdit = findViewById(R.id.edtName);
        nameError = findViewById(R.id.txtErrorName);
        familyLayout = findViewById(R.id.inLayFamily);
        familyEdit = findViewById(R.id.edtFamily);
        familyError = findViewById(R.id.txtErrorFamily);
        mobileLayout = findViewById(R.id.inLayMobile);
        mobileEdit = findViewById(R.id.edtMobile);
        mobileError = findViewById(R.id.txtErrorMobile);
        getCodeButton = findViewById(R.id.btnGetCode);
        termsButton = findViewById(R.id.btnTermOfUse);

        // showFieldState reads these padding fields, so they are set before the watchers or any
        // other validator runs.
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to the nearest pixel. At density 1.5, left is 12 × 1.5 +
        // 0.5 = 18.5, cast to 18. Top is 5 × 1.5 + 0.5 = 8. Bottom is 10 × 1.5 + 0.5 = 15.5, cast
        // to 15.
        paddingLeft = (int) (12 * scale + 0.5f);
        paddingTop = (int) (5 * scale + 0.5f);
        paddingRight = (int) (12 * scale + 0.5f);
        paddingBottom = (int) (10 * scale + 0.5f);

        addWatchers();

        // Starts with the whole plain terms string; the 0 and length arguments copy all of it.
        SpannableStringBuilder termsHighLightText = new SpannableStringBuilder(
                getString(R.string.activity_signup_btn_termOfUse),
                0, getString(R.string.activity_signup_btn_termOfUse).length());

        // The leading space keeps the highlighted part apart from the plain text. The blue span
        // runs from 0 to the end of clickableText, so it colours the space as well.
        SpannableString clickableText = new SpannableString(" " + getString(R.string.activity_signup_btn_termOfUse_highlight));
        clickableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue)), 0,
                clickableText.length(), 0);

        termsHighLightText.append(clickableText);
        termsButton.setText(termsHighLightText);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both views given this listener below are Buttons, so the cast holds, and the id
                // picks the action.
                switch (((Button) v).getId()) {
                    case R.id.btnGetCode:
                        // Without a connection only a toast is shown; the fields are not
                        // validated.
                        if (!ConnectionDetector.isConnectingToInternet(SignUpWithMobileActivity.this))
                            Toast.makeText(SignUpWithMobileActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        else {
                            // When a check fails, the failing field already shows its error and
                            // holds focus, so nothing more is done here.
                            if (validateInputs()) {
                                // Runs after validation, so the checks see the text as typed.
                                // openVerifyCode later reads mobileEdit as it is after this call.
                                clearInputs();
                                // Disabled to block repeat taps while SignUpTask runs. It is
                                // enabled again once the verify screen is started.
                                getCodeButton.setEnabled(false);
                                action = "signup";
                                new SignUpTask().execute();
                            }
                        }
                        break;
                    case R.id.btnTermOfUse:
                        // Opens the terms screen and leaves the fields and the button state as
                        // they are.
                        Intent intent = new Intent(G.currentActivity, TermOfUseActivity.class);
                        G.currentActivity.startActivity(intent);
                        break;
                }
            }
        };

        getCodeButton.setOnClickListener(onClickListener);
        termsButton.setOnClickListener(onClickListener);
    }


    //open verify code activity
    private void openVerifyCode() {
        //Verify Screen
        Intent intent = new Intent(G.currentActivity, VerifyCodeActivity.class);
        // Reads the mobile field at this moment, after clearInputs has run on it, and passes it
        // under the key EXTRAS_MOBILE.
        intent.putExtra("EXTRAS_MOBILE", mobileEdit.getText().toString());
        G.currentActivity.startActivity(intent);
        // Back from the verify screen, the number may be corrected and sent again.
        getCodeButton.setEnabled(true);
    }


    //add text watcher in field-edittext
    private void addWatchers() {
        // Each watcher keeps its own EditText so afterTextChanged can switch on that view's id.
        // These three ids match the cases there.
        nameEdit.addTextChangedListener(new FieldWatcher(nameEdit));
        familyEdit.addTextChangedListener(new FieldWatcher(familyEdit));
        mobileEdit.addTextChangedListener(new FieldWatcher(mobileEdit));
    }

    //clear field-edittext-anti injection
    private void clearInputs() {
        PandaStudioUsefulMethods.clearInjection(nameEdit);
        PandaStudioUsefulMethods.clearInjection(familyEdit);
        PandaStudioUsefulMethods.clearInjection(mobileEdit);
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure. Only one field at a time
     * gets its error and focus, and later fields keep whatever state their last check left.
     */
    private boolean validateInputs(){
        if (!validateName())
            return false;
        if (!validateFamily())
            return false;
        if (!validateMobile())
            return false;
        return true;
    }

    //validate fields
    private boolean validateName() {
        // Trimming makes a value made only of spaces count as empty.
        if (nameEdit.getText().toString().trim().isEmpty()) {
            return showFieldState(nameLayout, nameEdit, nameError, true, getString(R.string.ctil_name_emptyError));
        } else {
            return showFieldState(nameLayout, nameEdit, nameError, false, "");
        }
    }

    private boolean validateFamily() {
        if (familyEdit.getText().toString().trim().isEmpty()) {
            return showFieldState(familyLayout, familyEdit, familyError, true, getString(R.string.ctil_family_emptyError));
        } else {
            return showFieldState(familyLayout, familyEdit, familyError, false, "");
        }
    }

    private boolean validateMobile() {
        if (mobileEdit.getText().toString().trim().isEmpty()) {
            return showFieldState(mobileLayout, mobileEdit, mobileError, true, getString(R.string.activity_signup_mobile_emptyError));
        } else {
            // Only the length is checked, and it uses the untrimmed text, so spaces around the
            // digits count toward 11. A 10-character entry fails; an 11-character one passes.
            if (mobileEdit.getText().toString().length() < 11)
                return showFieldState(mobileLayout, mobileEdit, mobileError, true, getString(R.string.activity_signup_mobile_invalidError));
            else
                return showFieldState(mobileLayout, mobileEdit, mobileError, false, "");
        }
    }


    /**
     * Applies the error look or the normal look to one field and returns the inverse of isError,
     * so each validator can return its result in one line. On error the bottom padding drops to 0
     * to make room for the visible message, fonts are reset on the layout, and the field takes
     * focus. On success the message is hidden, the full padding and white background come back,
     * and the text turns blue.
     */
    private boolean showFieldState(TextInputLayout inputLayout, EditText editText, TextView textView, boolean isError, String message) {
        if (isError) {
            inputLayout.setBackgroundResource(R.drawable.back_rounded_edt_error);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
            inputLayout.setPadding(paddingLeft, paddingTop, paddingRight, 0);
            G.overrideFonts(this, inputLayout, "iran_sans");
            focusView(editText);
            return false;
        } else {
            textView.setVisibility(View.GONE);
            inputLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            inputLayout.setBackgroundResource(R.drawable.back_rounded_edt_white);
            editText.setTextColor(getResources().getColor(R.color.colorTextBlue));
            return true;
        }
    }

    /**
     * Holds the EditText it watches. Only afterTextChanged does any work, so a field is
     * revalidated after every change, including each keystroke, and an invalid field takes focus
     * again each time.
     */
    private class FieldWatcher implements TextWatcher {
        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {

                case R.id.edtName:
                    validateName();
                    break;
                case R.id.edtFamily:
                    validateFamily();
                    break;
                case R.id.edtMobile:
                    validateMobile();
                    break;

            }
        }
    }

    /**
     * The window's soft input mode is set to keep the keyboard shown only when requestFocus
     * succeeds.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Runs the step named by action. doInBackground only posts openVerifyCode to the UI thread,
     * because that method starts an activity and touches views.
     */
    private class SignUpTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (action.equals("signup")) {
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    switch (action) {
                        case "signup":
                            openVerifyCode();
                            break;
                    }
                }
            });
            return null;
        }
    }
}
