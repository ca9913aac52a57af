/*
 * Base activity for the app's screens: it keeps the shared G state pointing at the screen in front
 * and records display size and orientation. It also initializes the networking library and applies
 * a fade transition on open and close. The helpers it offers subclasses add fragments into
 * layHolder, show or hide the keyboard, and show Toast or snackbar messages.
 */
package activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import application.G;

import com.androidnetworking.AndroidNetworking;

import controllers.CustomSnackbar;

import me.axbox.app.R;

public class EnhancedActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume, not only on create, so G.currentActivity follows whichever screen
		// returns to the front.
		G.currentActivity = this;
		G.currentClassName = this.getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Animation
        overridePendingTransition(R.animator.fade_in_5ms, R.animator.fade_out_5ms);

		G.currentClassName = this.getClass().getSimpleName();

		// ================ Define screen size
		G.displaymetrics = new DisplayMetrics();
		// Fills the shared metrics object; width and height are then copied into G for code that
		// reads them directly.
		getWindowManager().getDefaultDisplay().getMetrics(
				G.displaymetrics);

		G.screenWidth = G.displaymetrics.widthPixels;
		G.screenHeight = G.displaymetrics.heightPixels;

		// ================== Check screen orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// If the orientation is neither portrait nor landscape, G.screenOrientation keeps its
			// earlier value.
			G.screenOrientation = "vertical";
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			G.screenOrientation = "horizontal";
		}
		// ================== /Check screen orientation

		// ================ /Define screen size
		// Initialize networking library
		AndroidNetworking.initialize(getApplicationContext());
	}

	public void selectFragment(Fragment fragment, String tag) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment is added over layHolder, not replaced, and pushed on the back stack under
		// its tag, so Back removes it and shows what lay beneath.
		fragmentManager.beginTransaction()

				.add(R.id.layHolder, fragment, tag).addToBackStack(tag)
				.commit();
	}

	public void closeKeyboard(View view) {

		try {
			InputMethodManager mgr = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Needs a view attached to a window; a NullPointerException from a null view is caught
			// and logged instead of crashing.
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (NullPointerException e) {
			Log.e("Log Tag", e.getMessage());
		}
	}

	public void openKeyboard(View view) {

		try {
			InputMethodManager mgr = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// Forces the keyboard on, then focuses the view so typing goes into it.
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			view.requestFocus();

		} catch (NullPointerException e) {
			Log.e("Log Tag", e.getMessage());
		}
	}

	public void showMessage(String messageBody) {

		// Shown on G.currentActivity, the last resumed screen, not necessarily the caller.
		Toast.makeText(G.currentActivity, messageBody,
				Toast.LENGTH_LONG).show();

	}

	public void showMessage(Context context, ViewGroup layout, String messageBody) {

		new CustomSnackbar()
				.setView(context, layout)
				.setText(messageBody)
				.setDuration(Snackbar.LENGTH_LONG)
				.show();

	}

    public void showMessage(Context context, ViewGroup layout, String messageBody, View.OnClickListener listener) {

        // Shown until dismissed
        new CustomSnackbar()
                .setView(context, layout)
                .setText(messageBody)
                .setActionTitle(R.string.show)
                .setDuration(Snackbar.LENGTH_INDEFINITE)
                .setAction(listener)
                .show();

    }

	@Override
	public void finish() {

		// The transition is set after super.finish so it applies to this closing animation.
		super.finish();

		// Animation

		overridePendingTransition(R.animator.fade_in_5ms, R.animator.fade_out_5ms);
	}

}
