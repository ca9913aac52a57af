/*
 * Shows a static help screen from the activity_help layout, with no further logic.
 */
package activities;

import android.os.Bundle;

import me.axbox.app.R;

public class HelpActivity extends EnhancedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

    }

}
