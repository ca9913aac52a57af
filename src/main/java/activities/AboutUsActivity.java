/*
 * Displays a fixed screen by inflating the activity_about_us layout after the base activity's own
 * setup.
 */
package activities;

import android.os.Bundle;

import me.axbox.app.R;

public class AboutUsActivity extends EnhancedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
