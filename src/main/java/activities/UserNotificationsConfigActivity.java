/*
 * Lets the user turn eight notifications on or off: an email switch and a mobile switch for each
 * of post photo, add member, comment and like. The settings are kept in step with the web service.
 * onCreate starts a fetch of the stored settings; when it succeeds, the result replaces status and
 * bindSwitches copies it onto the switches and the eight boolean flags. Each switch change sets
 * its flag and posts all eight flags at once. Both web calls go through NotificationStatusTask,
 * which chooses the call by the shared action string, and both send the user to sign-in on a 401.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import java.util.HashMap;
import java.util.Map;

import me.axbox.app.R;

import models.BasicResponse;
import models.UserNotificationStatus;
import models.UserNotificationStatusResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserNotificationsConfigActivity extends EnhancedActivity {

    private Switch switchNotifEmailPostPhoto;
    private Switch switchNotifMobilePostPhoto;
    private Switch switchNotifEmailAddMember;
    private Switch switchNotifMobileAddMember;
    private Switch switchNotifEmailComment;
    private Switch switchNotifMobileComment;
    private Switch switchNotifEmailLike;
    private Switch switchNotifMobileLike;


    /**
     * Shared between the code that starts a task and the task's runnable. It selects which web
     * call runs, and must be set before execute.
     */
    public String action = "";

    /**
     * Holds whatever a new UserNotificationStatus holds until a successful fetch replaces it.
     * bindSwitches reads it on every call.
     */
    private UserNotificationStatus status = new UserNotificationStatus();

    /**
     * These flags, not the switches or status, are what postNotificationStatus sends. Each starts
     * false, takes what its switch shows in bindSwitches, and then follows its switch listener.
     */
    private boolean emailPostPhoto = false;
    private boolean mobilePostPhoto = false;
    private boolean emailAddMember = false;
    private boolean mobileAddMember = false;
    private boolean emailComment = false;
    private boolean mobileComment = false;
    private boolean emailLike = false;
    private boolean mobileLike = false;

    @Override
    protected void onResume() {
        super.onResume();
        // This first pass runs before the fetch started in onCreate can answer, so it uses status
        // as newly constructed. The fetch binds again when it succeeds.
        bindSwitches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_notifications_config);

        switchNotifEmailPostPhoto = (Switch) findViewById(R.id.switchNotifEmailPostPhoto);
        switchNotifMobilePostPhoto = (Switch) findViewById(R.id.switchNotifMobilePostPhoto);
        switchNotifEmailAddMember = (Switch) findViewById(R.id.switchNotifEmailAddMember);
        switchNotifMobileAddMember = (Switch) findViewById(R.id.switchNotifMobileAddMember);
        switchNotifEmailComment = (Switch) findViewById(R.id.switchNotifEmailComment);
        switchNotifMobileComment = (Switch) findViewById(R.id.switchNotifMobileComment);
        switchNotifEmailLike = (Switch) findViewById(R.id.switchNotifEmailLike);
        switchNotifMobileLike = (Switch) findViewById(R.id.switchNotifMobileLike);


        // Set before execute because the task reads action to choose the call.
        action = "getNotificationStatus";
        new NotificationStatusTask().execute();


    }

    /**
     * Merges status into the flags and switches, only ever turning things on. A flag becomes true
     * if either status or its switch says so. For example, with status false and the switch
     * already on, the flag stays true. No switch is ever set off here.
     */
    private void bindSwitches() {
        // The flags take what the switches show once bound, so any post sends the whole set.
        emailPostPhoto = status.isNotifEmailPostPhoto() || switchNotifEmailPostPhoto.isChecked();
        mobilePostPhoto = status.isNotifMobilePostPhoto() || switchNotifMobilePostPhoto.isChecked();
        emailAddMember = status.isNotifEmailAddMember() || switchNotifEmailAddMember.isChecked();
        mobileAddMember = status.isNotifMobileAddMember() || switchNotifMobileAddMember.isChecked();
        emailComment = status.isNotifEmailComment() || switchNotifEmailComment.isChecked();
        mobileComment = status.isNotifMobileComment() || switchNotifMobileComment.isChecked();
        emailLike = status.isNotifEmailLike() || switchNotifEmailLike.isChecked();
        mobileLike = status.isNotifMobileLike() || switchNotifMobileLike.isChecked();
        // These setChecked calls come before this pass's listeners are attached. On the first pass
        // no listener exists yet. On a later pass the previous listeners are still attached, so
        // each switch turned on here fires one post of the whole set. A switch that is already on
        // fires nothing.
        if (status.isNotifEmailPostPhoto())
            switchNotifEmailPostPhoto.setChecked(true);
        if (status.isNotifMobilePostPhoto())
            switchNotifMobilePostPhoto.setChecked(true);
        if (status.isNotifEmailAddMember())
            switchNotifEmailAddMember.setChecked(true);
        if (status.isNotifMobileAddMember())
            switchNotifMobileAddMember.setChecked(true);
        if (status.isNotifEmailComment())
            switchNotifEmailComment.setChecked(true);
        if (status.isNotifMobileComment())
            switchNotifMobileComment.setChecked(true);
        if (status.isNotifEmailLike())
            switchNotifEmailLike.setChecked(true);
        if (status.isNotifMobileLike())
            switchNotifMobileLike.setChecked(true);


        // Each listener copies the new state into its own flag and then posts all eight flags.
        // Setting a listener replaces the one from the previous call, so rebinding does not stack
        // listeners.
        switchNotifMobilePostPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mobilePostPhoto = true;
                } else {
                    mobilePostPhoto = false;
                }
                // Written just before execute, since the task reads action later on the UI thread.
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        switchNotifEmailPostPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    emailPostPhoto = true;
                } else {

                    emailPostPhoto = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        switchNotifMobileAddMember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mobileAddMember = true;
                } else {
                    mobileAddMember = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        switchNotifEmailAddMember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    emailAddMember = true;
                } else {
                    emailAddMember = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        switchNotifMobileComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mobileComment = true;
                } else {
                    mobileComment = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        switchNotifEmailComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    emailComment = true;
                } else {
                    emailComment = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        switchNotifMobileLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mobileLike = true;
                } else {
                    mobileLike = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
        // Same pattern as the seven listeners above: flag first, then a post of the full set.
        switchNotifEmailLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    emailLike = true;
                } else {
                    emailLike = false;
                }
                action = "postNotificationStatus";
                new NotificationStatusTask().execute();
            }
        });
    }

    /**
     * Asynchronous: status and the switches change only in the callback, and only when the body
     * status is 1. Any other status leaves the current settings shown without a message.
     */
    public void getNotificationStatus() {
        Map<String, String> options = new HashMap<>();
        options.put("AUTHID", AppConfig.getAuthId());
        NewWebServiceApi newApi = ClientApi.createService(NewWebServiceApi.class);

        Call<UserNotificationStatusResponse> call = newApi.getNotificationStatus(options);
        call.enqueue(new Callback<UserNotificationStatusResponse>() {
            @Override
            public void onResponse(Call<UserNotificationStatusResponse> call, Response<UserNotificationStatusResponse> response) {
                if (response.isSuccessful()) {
                    UserNotificationStatusResponse userResponse = response.body();
                    if (userResponse.getStatus() == 1) {

                        // Replacing status alone would not update the screen, so bindSwitches runs
                        // right after.
                        status = userResponse.getValue();
                        bindSwitches();
                    }
                } else {
                    // Only a 401 is handled: token message, sign-in with CLEAR_TOP, and
                    // G.currentActivity finished. Other HTTP errors are silent.
                    if (response.code() == 401) {
                        Toast.makeText(UserNotificationsConfigActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent signInIntent = new Intent(G.currentActivity, SignInActivity.class);
                        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(signInIntent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserNotificationStatusResponse> call, Throwable t) {
                // Failures are logged and shown as a long toast with the throwable's message.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(UserNotificationsConfigActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends every flag as the text "true" or "false" with the auth id, not just the one that
     * changed, so the server receives the full set each time. The values are read when this runs,
     * not when the switch changed.
     */
    public void postNotificationStatus() {
        Map<String, String> options = new HashMap<>();
        options.put("AUTHID", AppConfig.getAuthId());

        options.put("NotifEmailPostPhoto", String.valueOf(emailPostPhoto));
        options.put("NotifMobilePostPhoto", String.valueOf(mobilePostPhoto));
        options.put("NotifEmailAddMember", String.valueOf(emailAddMember));
        options.put("NotifMobileAddMember", String.valueOf(mobileAddMember));
        options.put("NotifEmailComment", String.valueOf(emailComment));
        options.put("NotifMobileComment", String.valueOf(mobileComment));
        options.put("NotifEmailLike", String.valueOf(emailLike));
        options.put("NotifMobileLike", String.valueOf(mobileLike));

        NewWebServiceApi newApi = ClientApi.createService(NewWebServiceApi.class);

        Call<BasicResponse> call = newApi.postNotificationStatus(options);

        call.enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                // A successful reply changes nothing on screen.
                if (response.isSuccessful()) {

                    response.body().getStatus();
                } else {
                    // The same 401 handling as the fetch: token message, sign-in with CLEAR_TOP,
                    // and the current activity finished.
                    if (response.code() == 401) {
                        Toast.makeText(UserNotificationsConfigActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent signInIntent = new Intent(G.currentActivity, SignInActivity.class);
                        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(signInIntent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(UserNotificationsConfigActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs the web call named by {@code action} on the UI thread.
     */
    private class NotificationStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only posts back to the UI thread, so both calls start there, and Retrofit's enqueue
            // does the network work. The task itself ends as soon as the post is made.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Read when this runnable runs, so the value at that moment decides the call.
                    // Any value other than these two cases does nothing.
                    switch (action) {
                        case "getNotificationStatus":
                            getNotificationStatus();
                            break;
                        case "postNotificationStatus":
                            postNotificationStatus();
                            break;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

}
