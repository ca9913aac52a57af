/*
 * Shows the launch screen, then decides where the app goes next. onCreate picks a background by
 * screen height, shows the installed version, and either starts the version check at once or waits
 * behind a connection dialog until the device is online. VersionCheckTask reads the shared
 * pendingAction field and posts checkVersionAxbox to the UI thread. That method sends the auth id
 * to the server and, from the reply, either shows an update dialog or, after a short delay, opens
 * the intro, sign-in or home screen and finishes this one.
 */
package activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import dialogs.ConnectionDialog;
import dialogs.UpdateDialog;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.AppVersion;
import models.AppVersionResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends EnhancedActivity {
    private TextView versionText;
    private ImageView backgroundImage;
    private ImageView logoTopImage;
    private ImageView logoLeftImage;
    private ImageView logoRightImage;
    /**
     * Kept as a field so the click listener can cancel the very dialog it was passed to; a local
     * variable could not be referred to from inside its own initializer.
     */
    private ConnectionDialog connectionDialog;
    /**
     * Names the job VersionCheckTask should run; it is read later on the UI thread, and a value
     * with no matching case makes the task do nothing.
     */
    private String pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        versionText = (TextView) findViewById(R.id.txtVersion);
        logoTopImage = (ImageView) findViewById(R.id.imgLogoTop);
        logoLeftImage = (ImageView) findViewById(R.id.imgLogoLeft);
        logoRightImage = (ImageView) findViewById(R.id.imgLogoRight);
        backgroundImage = (ImageView) findViewById(R.id.imgBack);

        // Only heights that are exact multiples of 1920, such as 1920 or 3840, get the full
        // background; heights such as 1280 or 2400 get the short one.
        if (G.screenHeight % 1920 == 0) {
            backgroundImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_splash));
        } else {
            backgroundImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_splash_short));
        }

        try {
            // The text is the localized version label, a space, and versionName from the package
            // info; if this package cannot be found the label is hidden instead.
            versionText.setText(getString(R.string.version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setVisibility(View.GONE);
            e.printStackTrace();
        }
        // When offline, the check is held back until the user taps the dialog while a connection
        // exists. Taps while still offline leave the dialog up, and outside touches cannot dismiss
        // it.
        if (!ConnectionDetector.isConnectingToInternet(this)) {
            connectionDialog = new ConnectionDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectionDetector.isConnectingToInternet(SplashScreenActivity.this)) {
                        connectionDialog.cancelDialog();
                        startVersionCheck();
                    }
                }
            });
            connectionDialog.setCanceledOnTouchOutside(false).show();
        } else {
            startVersionCheck();
        }
    }

    private void startVersionCheck() {
        // Must be set before execute, because the task's switch reads it afterwards on the UI
        // thread.
        this.pendingAction = "CheckVersionAxbox";
        VersionCheckTask versionCheckTask = new VersionCheckTask();
        versionCheckTask.execute();
    }

    /**
     * Does no work off the main thread itself: doInBackground only posts the chosen action to the
     * UI thread and returns. The network call inside that action is queued by Retrofit, so
     * onPostExecute may run before any reply arrives.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        protected Void runTask(Void... empty) {
            SplashScreenActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (pendingAction) {
                        case "CheckVersionAxbox":
                            checkVersionAxbox();
                            break;
                        default:
                            break;
                    }
                }
            });

            return null;
        }

        protected void onTaskResult(Void aVoid) {
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(Void... params) {
            return runTask(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTaskResult(aVoid);
        }
    }

    public void checkVersionAxbox() {
        Map<String, String> map = new HashMap<>();
        // The stored auth id is sent as the AUTHID entry of the request map.
        map.put("AUTHID", AppConfig.getAuthId());
        // Retrofit on Android calls these callbacks on the main thread, so views, dialogs and
        // Toasts are used directly.
        ClientApi.createService(NewWebServiceApi.class).checkVersionAxbox(map).enqueue(new Callback<AppVersionResponse>() {
            @Override
            public void onResponse(Call<AppVersionResponse> call, Response<AppVersionResponse> response) {
                if (response.isSuccessful()) {
                    AppVersionResponse appVersionResponse = response.body();
                    // A status of 1 means the body carries version info. Any other status skips
                    // the comparison and goes to the home screen after the same 200 ms delay.
                    if (appVersionResponse.getStatus() == 1) {
                        final AppVersion appVersion = appVersionResponse.getValue();
                        // Versions are compared part by part, e.g. "1.1" is newer than "1.0.7".
                        // Any character other than digits and dots makes parseInt throw.
                        if (isNewerVersion(appVersion.getAndroidVersion(), AppConfig.getVersionName())) {
                            final UpdateDialog dialog = new UpdateDialog(SplashScreenActivity.this, appVersion, new UpdateDialog.OnUpdateClickListener() {
                                @Override
                                public void setOnUpdateClickListener() {
                                    // The update link is opened as a plain view intent through
                                    // whatever activity G.currentActivity holds, so the system
                                    // chooses the app that handles the URL.
                                    G.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse(appVersion.getAndroidUrl())));
                                }

                                @Override
                                public void setOnUpdateBazaarClickListener() {
                                }
                            });
                            dialog.show();
                        } else {
                            // Routing runs 200 ms later on the main thread, since this Handler is
                            // created inside a main-thread callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The intro takes priority. Past it, an empty auth id sends
                                    // the user to sign-in and any other id to home. Each branch
                                    // finishes the splash so back does not return to it.
                                    if (AppConfig.isShowIntro()) {
                                        Intent intent = new Intent(G.currentActivity, IntroActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        if (AppConfig.getAuthId().equals("")) {
                                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(G.currentActivity, HomeActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }
                            }, 200);
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(G.currentActivity, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, 200);
                    }
                } else {
                    // Only a 401 is acted on: the user is told the token failed, sent to sign-in
                    // with FLAG_ACTIVITY_CLEAR_TOP, and the current activity is finished. Other
                    // error codes lead to no navigation here.
                    if (response.code() == 401) {
                        Toast.makeText(SplashScreenActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<AppVersionResponse> call, Throwable t) {
                // Network or parsing failures are logged and shown as a long Toast with the error
                // message; the splash screen stays where it is.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(SplashScreenActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Compares dot-separated versions part by part; a missing part counts as 0.
     */
    private static boolean isNewerVersion(String version, String installed) {
        // Walks up to the longer part count. For example, "2.0" against installed "2.0.0" compares
        // 2/2, 0/0, then 0/0 and returns false. "1.10" against "1.9" returns true at the second
        // part, because 10 > 9 numerically.
        String[] parts = version.split("\\."), installedParts = installed.split("\\.");
        for (int i = 0; i < Math.max(parts.length, installedParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int installedPart = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
            // The first differing part decides the result; if every part matches, the versions are
            // equal and no update is offered.
            if (part != installedPart)
                return part > installedPart;
        }
        return false;
    }
}
