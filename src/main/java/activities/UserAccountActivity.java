/*
 * Shows the signed-in user's account screen. It has the name and avatar, buttons that open other
 * screens, a sign-out confirmation, and two switches: one for an app lock and one for
 * original-quality uploads. Every network request follows one path: a handler sets the shared
 * action string and starts an ActionTask, which copies that string and dispatches on the UI thread
 * to one of four Retrofit calls. Those callbacks update shared state in G and AppConfig, and each
 * of them turns a 401 into a return to the sign-in screen. The lock switch works together with
 * onActivityResult through request codes 122 and 123, and refreshUserInfo restores both switches
 * from stored state on each resume.
 */
package activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.WarningDialog;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;
import models.InviteResponse;
import models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAccountActivity extends EnhancedActivity {
    private TextView txtName;
    private Button btnDetails, btnSubscribe, btnInviteFriends, btnNotifications, btnContactUs, btnHelp, btnAboutUs,
            btnTermOfUse, btnSignout;
    private CircleImageView imgUser;
    private Switch switchKeyguard;
    private Switch switchUploadQuality;
    /**
     * Shared by the sign-out, lock and upload-quality dialogs. Each dialog's buttons call
     * cancelDialog on this field, so they close whichever dialog was built last.
     */
    private WarningDialog warningDialog;
    /**
     * Invite text built by getAffiliateFreePrints as the share message, a space and the invite
     * URL. It stays null until that call succeeds with status 1, and the invite button passes
     * whatever it holds at click time.
     */
    private String shareMessage;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Names the next network call: "spaceUsageAndSubscriptionPlan", "signOut",
     * "userStatusForAlbum" or "uploadQuality". It must be set before an ActionTask is constructed,
     * because the task copies it then; any other value makes the task send nothing.
     */
    public String action = "";
    /**
     * Sent by uploadQuality as the "status" parameter, as "true" or "false", and copied into
     * G.user when the server answers with status 1.
     */
    private boolean uploadQualityFlag = false;

    /**
     * Runs after onCreate on first start and again on each return to the screen, so changes made
     * on other screens show without recreating the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        firebaseAnalytics = FirebaseAnalytics.getInstance(UserAccountActivity.this);
        txtName = (TextView) findViewById(R.id.txtName);
        btnDetails = (Button) findViewById(R.id.btnDetails);
        btnSubscribe = (Button) findViewById(R.id.btnSubscribe);
        btnInviteFriends = (Button) findViewById(R.id.btnInviteFriends);
        btnNotifications = (Button) findViewById(R.id.btnNotifications);
        btnContactUs = (Button) findViewById(R.id.btnContactUs);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        btnAboutUs = (Button) findViewById(R.id.btnAboutUs);
        btnTermOfUse = (Button) findViewById(R.id.btnTermOfUse);
        btnSignout = (Button) findViewById(R.id.btnSignout);
        imgUser = (CircleImageView) findViewById(R.id.imgUser);
        switchKeyguard = (Switch) findViewById(R.id.switchKeyguard);
        switchUploadQuality = (Switch) findViewById(R.id.switchUploadQuality);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener serves all nine buttons and picks its branch by view id; ids not
                // listed here do nothing.
                switch (v.getId()) {
                    case R.id.btnDetails:
                        Intent intent = new Intent(G.currentActivity, UserAccountDetailsActivity.class);
                        // The avatar is passed as a shared element named "imgUser", so the details
                        // screen's view with that transition name animates from it.
                        ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(G.currentActivity, imgUser, "imgUser");
                        startActivity(intent, options.toBundle());
                        break;
                    case R.id.btnSubscribe:
                        Intent intent1 = new Intent(G.currentActivity, SubscriptionActivity.class);
                        startActivity(intent1);
                        break;
                    case R.id.btnInviteFriends:
                        G.intentMessage(UserAccountActivity.this, "", getString(R.string.title_invite_friends),
                                shareMessage, getString(R.string.msg_error_package));
                        // Logs an "introduce_to_friends" analytics event with the user id as a
                        // string, after the share call has returned.
                        Bundle share = new Bundle();
                        share.putString("user_id", String.valueOf(G.user.getId()));
                        firebaseAnalytics.logEvent("introduce_to_friends", share);
                        break;
                    case R.id.btnNotifications:
                        Intent notificationActivity =
                                new Intent(G.currentActivity, UserNotificationsConfigActivity.class);
                        startActivity(notificationActivity);
                        break;
                    case R.id.btnContactUs:
                        Intent contactUsActivity = new Intent(G.currentActivity, ContactUsActivity.class);
                        startActivity(contactUsActivity);
                        break;
                    case R.id.btnHelp:
                        Intent helpActivity = new Intent(G.currentActivity, HelpActivity.class);
                        startActivity(helpActivity);
                        break;
                    case R.id.btnAboutUs:
                        Intent aboutUsActivity = new Intent(G.currentActivity, AboutUsActivity.class);
                        startActivity(aboutUsActivity);
                        break;
                    case R.id.btnTermOfUse:
                        Intent termOfUseActivity = new Intent(G.currentActivity, TermOfUseActivity.class);
                        startActivity(termOfUseActivity);
                        break;
                    case R.id.btnSignout:
                        // A new dialog is built on each tap and kept in warningDialog so that its
                        // button listeners can close it.
                        warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                // On accept the steps run in this order: close the dialog, set
                                // G.isFolderChanged, set action, start the task. AppConfig.SignOut
                                // runs later, and only if the server answers with status 1.
                                G.isFolderChanged = true;
                                action = "signOut";
                                new ActionTask().execute();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                            }
                        });
                        // Touching outside does not dismiss the dialog, so sign-out goes ahead
                        // only through the accept button.
                        warningDialog.setCanceledOnTouchOutside(false);
                        warningDialog.setWarningText(getString(R.string.msg_warning_signout))
                                .setImageResource(
                                        R.drawable.ic_signout)
                                .setBtnAcceptText(getString(R.string.btn_accept))
                                .setBtnCancelText(getString(R.string.btn_cancel)).show();
                        break;
                }
            }
        };

        // set up Events
        btnDetails.setOnClickListener(onClickListener);
        btnSubscribe.setOnClickListener(onClickListener);
        btnInviteFriends.setOnClickListener(onClickListener);
        btnNotifications.setOnClickListener(onClickListener);
        btnContactUs.setOnClickListener(onClickListener);
        btnHelp.setOnClickListener(onClickListener);
        btnAboutUs.setOnClickListener(onClickListener);
        btnTermOfUse.setOnClickListener(onClickListener);
        btnSignout.setOnClickListener(onClickListener);
        // Fires on user taps and also on setChecked calls from refreshUserInfo, the dialog's
        // cancel button and onActivityResult, so each branch runs again with the stored flag often
        // already matching.
        switchKeyguard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When turned on with a secure lock set up, the flag is stored at once. Without a
                // lock, the user is offered the system security settings (request 123) or a cancel
                // that unchecks the switch again.
                if (switchKeyguard.isChecked()) {
                    if (G.doesDeviceHaveSecuritySetup(UserAccountActivity.this))
                        AppConfig.setKeyguardStatus(true);
                    else {
                        // Neither a touch outside nor the back key dismisses this dialog, so the
                        // switch is unchecked only through the cancel button.
                        warningDialog = new WarningDialog(UserAccountActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                // The result arrives in onActivityResult under 123, which checks
                                // again whether a secure lock now exists before storing the flag.
                                startActivityForResult(
                                        new Intent(Settings.ACTION_SECURITY_SETTINGS), 123);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                // Unchecking runs this listener again; with the stored flag still
                                // false, the else-if branch does nothing.
                                switchKeyguard.setChecked(false);
                            }
                        });
                        warningDialog.setCanceledOnTouchOutside(false);
                        warningDialog.setWarningText(getString(R.string.msg_warning_set_keyguard))
                                .setImageResource(
                                        R.drawable.ic_permissions)
                                .setBtnAcceptText(getString(R.string.btn_keyguard))
                                .setBtnCancelText(getString(R.string.btn_cancel))
                                .setCancelable(false).show();
                    }
                } else if (AppConfig.getKeyguardStatus()) {
                    // Turning the lock off requires the device credential first. The stored flag
                    // changes in onActivityResult under request 122, or at once when the device
                    // has no secure lock left to ask for. A lock that is not on (the warning's
                    // cancel) needs none.
                    KeyguardManager keyguardManage =
                            (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    Intent intent = keyguardManage.createConfirmDeviceCredentialIntent(
                            getString(R.string.title_keyguard), getString(R.string.description_keyguard));
                    if (intent != null)
                        startActivityForResult(intent, 122);
                    else
                        AppConfig.setKeyguardStatus(false);
                }
            }
        });
        // Like the lock switch, this listener runs for user taps and also for setChecked from
        // refreshUserInfo and from the dialog's cancel button.
        switchUploadQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchUploadQuality.isChecked()) {
                    // Confirmation is asked only when the user does not already have original
                    // quality. When refreshUserInfo checks the switch to mirror a stored true
                    // value, this test fails and nothing is sent.
                    if (!G.user.isOriginalUploadQuality()) {
                        warningDialog = new WarningDialog(UserAccountActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                // The flag is set before the task starts because uploadQuality
                                // reads it while building the request.
                                uploadQualityFlag = true;
                                action = "uploadQuality";
                                new ActionTask().execute();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                // setChecked(false) runs this listener again through its else
                                // branch, which sends status "false" to the server.
                                switchUploadQuality.setChecked(false);
                                uploadQualityFlag = false;
                            }
                        });
                        warningDialog.setCanceledOnTouchOutside(false);
                        warningDialog.setWarningText(getString(R.string.msg_warning_upload_quality))
                                .setImageResource(
                                        R.drawable.ic_compress)
                                .setBtnAcceptText(getString(R.string.btn_accept))
                                .setBtnCancelText(getString(R.string.btn_cancel))
                                .setCancelable(false).show();
                    }
                } else {
                    // Turning the switch off shows no confirmation and posts status "false" at
                    // once.
                    uploadQualityFlag = false;
                    action = "uploadQuality";
                    new ActionTask().execute();
                }
            }
        });

        // The invite text is fetched only when a connection exists at creation. Offline,
        // shareMessage stays null for the life of this screen, since no other code sets this
        // action.
        if (ConnectionDetector.isConnectingToInternet(this)) {
            action = "spaceUsageAndSubscriptionPlan";
            new ActionTask().execute();
        }
    }

    /**
     * A null G.user lands in the catch. That fetches the user,
     * and fetchUser calls back here after a status 1 response.
     */
    private void refreshUserInfo() {
        try {
            txtName.setText(G.user.getName() + " " + G.user.getFamily());
            // A null or empty picture shows a built-in avatar: gender "1" picks the woman icon and
            // any other value, including null, picks the man icon. Calling "1".equals keeps a null
            // gender from being dereferenced.
            if (G.user.getPicture() == null || G.user.getPicture().equals(""))
                Glide.with(this)
                        .load("1".equals(G.user.getGender()) ? R.drawable.ic_user_woman : R.drawable.ic_user_man)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgUser);
            else
                Glide.with(this)
                        .load(G.user.getPicture())
                        .centerCrop()
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgUser);
            // The switches are only turned on here, never off. Checking one fires its listener:
            // the lock listener stores true again while a secure lock exists, and the upload
            // listener sends nothing because the user already has original quality.
            if (AppConfig.getKeyguardStatus())
                switchKeyguard.setChecked(true);
            if (G.user.isOriginalUploadQuality())
                switchUploadQuality.setChecked(true);
        } catch (NullPointerException ignored) {
            // user data not loaded yet: fetch it from the server
            action = "userStatusForAlbum";
            new ActionTask().execute();
        }
    }

    /**
     * Requests the invite data with the stored auth id. On HTTP success with status 1 it sets
     * shareMessage; on 401 it sends the user to sign-in; on a network failure it shows the error
     * text.
     */
    public void getAffiliateFreePrints() {
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        ClientApi.createService(NewWebServiceApi.class)
                .getAffiliateFreePrints(params)
                .enqueue(new Callback<InviteResponse>() {
                    @Override
                    public void onResponse(Call<InviteResponse> call, Response<InviteResponse> response) {
                        if (response.isSuccessful()) {
                            InviteResponse myResponse = response.body();
                            // Any other status leaves shareMessage as it was.
                            if (myResponse.getStatus() == 1)
                                shareMessage = myResponse.getValue().getShareMessageAxbox() + " " +
                                        myResponse.getValue().getInviteUrlAxbox();
                        } else if (response.code() == 401) {
                            // A 401 means the auth id was rejected. The current activity in G is
                            // finished and sign-in is opened with CLEAR_TOP, which closes
                            // activities above an existing sign-in instance. Other error codes
                            // pass without a message.
                            Toast.makeText(UserAccountActivity.this, R.string.upload_with_error_token,
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<InviteResponse> call, Throwable t) {
                        Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                        Toast.makeText(UserAccountActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Reloads the user after refreshUserInfo found data missing. On status 1 it replaces G.user
     * and calls refreshUserInfo again to fill the views.
     */
    public void fetchUser() {
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        ClientApi.createService(NewWebServiceApi.class)
                .getUser(params)
                .enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        if (response.isSuccessful()) {
                            UserResponse myResponse = response.body();
                            if (myResponse.getStatus() == 1) {
                                G.user = myResponse.getValue();
                                refreshUserInfo();
                            }
                        } else if (response.code() == 401) {
                            Toast.makeText(UserAccountActivity.this, R.string.upload_with_error_token,
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable t) {
                        Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                        Toast.makeText(UserAccountActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Sends the chosen upload quality with the auth id. G.user is updated only after the server
     * confirms with status 1.
     */
    public void uploadQuality() {
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("status", String.valueOf(uploadQualityFlag));
        ClientApi.createService(NewWebServiceApi.class)
                .uploadQuality(params)
                .enqueue(new Callback<BasicResponse>() {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        if (response.isSuccessful()) {
                            BasicResponse myResponse = response.body();
                            // uploadQualityFlag is read again here, when the response arrives, so
                            // G.user gets whatever value the field holds at that moment.
                            if (myResponse.getStatus() == 1)
                                G.user.setOriginalUploadQuality(uploadQualityFlag);
                        } else if (response.code() == 401) {
                            Toast.makeText(UserAccountActivity.this, R.string.upload_with_error_token,
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                        Toast.makeText(UserAccountActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    public void signOut() {
        // The auth id goes into the query of the relative URL rather than into a params map. On
        // status 1, AppConfig.SignOut runs with this activity; any other status shows the server's
        // message.
        ClientApi.createService(NewWebServiceApi.class)
                .signOut("user/signOut?AUTHID=" + AppConfig.getAuthId())
                .enqueue(new Callback<BasicResponse>() {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        if (response.isSuccessful()) {
                            BasicResponse myResponse = response.body();
                            if (myResponse.getStatus() == 1)
                                AppConfig.SignOut(UserAccountActivity.this);
                            else
                                Toast.makeText(UserAccountActivity.this, myResponse.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                        } else if (response.code() == 401) {
                            Toast.makeText(UserAccountActivity.this, R.string.upload_with_error_token,
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                        Toast.makeText(UserAccountActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Handles results from the two screens started by the lock switch: credential confirmation
     * (122) and system security settings (123).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 122:
                // After a confirmed credential, the flag is cleared before setChecked, so the
                // listener's else-if sees false and does not ask again. A cancelled prompt checks
                // the switch again, and the listener then stores true again if a lock still
                // exists.
                if (resultCode == RESULT_OK) {
                    AppConfig.setKeyguardStatus(false);
                    switchKeyguard.setChecked(false);
                } else
                    switchKeyguard.setChecked(true);
                break;
            // Return from system security settings. The flag is enabled only if a secure lock is
            // now set, and resultCode is not read.
            case 123:
                if (G.doesDeviceHaveSecuritySetup(this)) {
                    AppConfig.setKeyguardStatus(true);
                    Toast.makeText(this, R.string.msg_activated_keyguard, Toast.LENGTH_LONG).show();
                } else
                    switchKeyguard.setChecked(false);
                break;
        }
    }

    /**
     * Each execute runs one network call chosen by taskAction. doInBackground only posts the
     * dispatch to the UI thread, and the Retrofit calls queue their own work and return at once,
     * so onPostExecute runs without waiting for any response.
     */
    private class ActionTask extends AsyncTask<Void, Void, Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            runAction(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            handleResult(unused);
        }

        // dispatches the current action on the UI thread
        protected Void runAction(Void... params) {
            // The switch reads the action this task was made with, on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unknown or empty values match no case, so the task finishes without sending
                    // a request.
                    switch (taskAction) {
                        case "spaceUsageAndSubscriptionPlan":
                            getAffiliateFreePrints();
                            break;
                        case "signOut":
                            signOut();
                            break;
                        case "userStatusForAlbum":
                            fetchUser();
                            break;
                        case "uploadQuality":
                            uploadQuality();
                            break;
                    }
                }
            });
            return null;
        }

        protected void handleResult(Void unused) {
        }
    }
}
