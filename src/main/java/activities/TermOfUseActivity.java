/*
 * Shows the terms of use screen from its layout, with no further logic.
 */
package activities;

import android.os.Bundle;

import me.axbox.app.R;

public class TermOfUseActivity extends EnhancedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use);
    }
}
