/*
 * Shows the settings screen for the folder held in G.currentFolder, opens related screens, flips
 * its permission switches, and lets the user leave or delete the folder. onCreate binds the views
 * and wires the listeners, and onResume fills them from G.currentFolder through updateViews. Each
 * switch stores its new state in a boolean field, writes a request name into action and starts an
 * ActionTask, which calls the matching request method on the UI thread. Those methods post the
 * folder id, the auth id and the boolean to the web service through Retrofit, and copy the value
 * into G.currentFolder when the server answers with status 1. A 401 answer sends the user to
 * sign-in, and a confirmed leave returns to the home screen.
 */
package activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.firebase.analytics.FirebaseAnalytics;

import controllers.CustomNavigationBar;

import dialogs.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.axbox.app.R;

import models.DeleteMemberResponse;
import models.FolderDeleteResponse;
import models.FolderPermissionResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Everything shown about the folder and the user is read from the shared G fields, so
 * G.currentFolder and G.user must be set before this screen starts; onCreate and updateViews call
 * methods on both without a null check.
 */
public class FolderSettingsActivity extends EnhancedActivity {

    /**
     * A new dialog is built on each tap of the leave button; its two button listeners close it
     * through this field, so it must be assigned before either button can be pressed.
     */
    private WarningDialog warningDialog;

    //analytics
    private FirebaseAnalytics analytics;


    //layouts
    private LinearLayout holderLayout;
    /**
     * Permission rows below are made visible only by updateViews, for admins or when the matching
     * permission is on.
     */
    private LinearLayout allowUploadLayout;
    private LinearLayout allowEditAlbumLayout;
    /**
     * Visible when the folder allows album editing or the user is an admin, and hidden otherwise.
     */
    private LinearLayout settingLayout;
    private LinearLayout allowCommentLayout;
    private LinearLayout allowAddMemberLayout;
    /**
     * Shown when adding members is allowed or the user is an admin.
     */
    private FrameLayout addMemberLayout;
    private FrameLayout shareLinkLayout;


    //buttons
    private Button renameButton;
    private Button editDescriptionButton;
    private Button changeCoverButton;
    private Button showMembersButton;
    private Button addMembersButton;
    private Button shareLinkButton;
    private Button createFolderButton;
    private Button leaveButton;
    private Button backupButton;


    //switch buttons
    private Switch notificationSwitch;
    private Switch allowUploadSwitch;
    private Switch allowEditAlbumSwitch;
    private Switch allowCommentSwitch;
    private Switch allowAddMemberSwitch;



    //textviews
    private TextView folderNameText;
    private TextView membersCountText;

    //navigationbar
    private CustomNavigationBar navigationBar;

    /**
     * Name of the request the next ActionTask runs. It must match one of the case strings in
     * ActionTask and is set just before each task is built, because the task copies it when it is
     * constructed.
     */
    public String action = "";

    /**
     * Ids sent to the member removal request; deleteMember appends the current user's id on each
     * call before sending the list.
     */
    private ArrayList<Integer> memberIds = new ArrayList<Integer>();

    /**
     * Each flag holds the state its switch was last flipped to. The request method sends it as the
     * status parameter, and its callback copies the field, as it stands when the answer arrives,
     * into G.currentFolder.
     */
    private boolean notificationEnabled = false;
    private boolean uploadEnabled = false;
    private boolean editAlbumEnabled = false;
    private boolean commentEnabled = false;
    private boolean addMemberEnabled = false;

    /**
     * Runs after onCreate and again whenever the user comes back from one of the screens started
     * here, so the labels and switches show G.currentFolder as it is at that moment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        navigationBar.notifyNavigationBar(this);
        // updateViews calls setChecked. Android fires a switch's change listener when setChecked
        // changes its state, so a switch going from off to on here starts the same request a user
        // tap would.
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_folder_settings);

        //analytics
        analytics = FirebaseAnalytics.getInstance(this);

        //layouts
        holderLayout = (LinearLayout) findViewById(R.id.layHolder);
        allowUploadLayout = (LinearLayout) findViewById(R.id.layAllowUpload);
        allowEditAlbumLayout = (LinearLayout) findViewById(R.id.layAllowEditAlbum);
        settingLayout = (LinearLayout) findViewById(R.id.laySetting);
        allowCommentLayout = (LinearLayout) findViewById(R.id.layAllowComment);
        allowAddMemberLayout = (LinearLayout) findViewById(R.id.layAllowAddMember);
        addMemberLayout = (FrameLayout) findViewById(R.id.layAddMember);
        shareLinkLayout = (FrameLayout) findViewById(R.id.layShareLink);


        //buttons
        renameButton = (Button) findViewById(R.id.btnRename);
        editDescriptionButton = (Button) findViewById(R.id.btnEditDescription);
        changeCoverButton = (Button) findViewById(R.id.btnChangeCover);
        showMembersButton = (Button) findViewById(R.id.btnShowMembers);
        addMembersButton = (Button) findViewById(R.id.btnAddMembers);
        shareLinkButton = (Button) findViewById(R.id.btnShareLink);
        createFolderButton = (Button) findViewById(R.id.btnCreateFolder);
        leaveButton = (Button) findViewById(R.id.btnLeave);
        backupButton = (Button) findViewById(R.id.btnBackup);


        //text views
        folderNameText = (TextView) findViewById(R.id.txtFolderName);
        membersCountText = (TextView) findViewById(R.id.txtMembersCount);

        //switch buttons
        notificationSwitch = (Switch) findViewById(R.id.switchNotification);
        allowUploadSwitch = (Switch) findViewById(R.id.switchAllowUpload);
        allowEditAlbumSwitch = (Switch) findViewById(R.id.switchAllowEditAlbum);
        allowCommentSwitch = (Switch) findViewById(R.id.switchAllowComment);
        allowAddMemberSwitch = (Switch) findViewById(R.id.switchAllowAddMember);



        //navigation bar
        navigationBar = (CustomNavigationBar) findViewById(R.id.navigationBar);


        // One listener is shared by all nine buttons and picks its action from the id of the view
        // that was tapped.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.btnRename:

                        // Screens are started from G.currentActivity with no folder data in the
                        // Intent.
                        Intent renameActivity = new Intent(G.currentActivity, RenameFolderActivity.class);
                        startActivity(renameActivity);


                        break;
                    case R.id.btnEditDescription:

                        Intent editDescriptionActivity = new Intent(G.currentActivity, EditFolderDescriptionActivity.class);
                        startActivity(editDescriptionActivity);


                        break;
                    case R.id.btnShowMembers:
                        Intent showMemberActivity = new Intent(G.currentActivity, MembersActivity.class);
                        startActivity(showMemberActivity);

                        break;
                    case R.id.btnAddMembers:
                        Intent addMemberActivity = new Intent(G.currentActivity, AddMembersActivity.class);
                        addMemberActivity.putExtra("EXTRAS_NEXT_ACTION", "finish");
                        startActivity(addMemberActivity);
                        break;
                    case R.id.btnShareLink:

                        Intent shareLinkActivity = new Intent(G.currentActivity, ShareLinkActivity.class);
                        startActivity(shareLinkActivity);
                        break;
                    case R.id.btnLeave:

                        // The first listener is the accept button: it closes the dialog, sets
                        // action to "deleteAlbum" and starts a task. The second only closes the
                        // dialog.
                        warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                warningDialog.cancelDialog();
                                // ActionTask routes "deleteAlbum" to deleteMember, which asks the
                                // server to remove the current user from the folder.
                                action = "deleteAlbum";
                            ActionTask deleteTask = new ActionTask();
                    deleteTask.execute();

                            }

                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                warningDialog.cancelDialog();
                            }
                        });

                        // A touch outside the dialog does not dismiss it, so the user has to
                        // answer through one of its buttons.
                        warningDialog.setCanceledOnTouchOutside(false);
                        // Text and image follow the member count, with the same test updateViews
                        // uses for the button label. With 3 members the dialog shows the leave
                        // warning and ic_leave_folder. With 1 member it shows the delete warning
                        // and ic_delete_folder.
                        warningDialog.setWarningText(getString(G.currentFolder.getMembersCount() > 1
                                ? R.string.msg_warning_leave_folder : R.string.msg_warning_delete_folder))
                                .setImageResource(G.currentFolder.getMembersCount() > 1
                                        ? R.drawable.ic_leave_folder : R.drawable.ic_delete_folder)
                                .setBtnAcceptText(getString(R.string.btn_accept))
                                .setBtnCancelText(getString(R.string.btn_cancel))
                                .show();


                        break;

                    default:
                        break;
                }

            }
        };

        //events
        renameButton.setOnClickListener(clickListener);
        editDescriptionButton.setOnClickListener(clickListener);
        changeCoverButton.setOnClickListener(clickListener);
        showMembersButton.setOnClickListener(clickListener);
        addMembersButton.setOnClickListener(clickListener);
        shareLinkButton.setOnClickListener(clickListener);
        createFolderButton.setOnClickListener(clickListener);
        leaveButton.setOnClickListener(clickListener);
        backupButton.setOnClickListener(clickListener);

        // The flag copies the switch's checked state, which at this point equals isChecked. The
        // request name "getNotificationStatus" selects notificationStatus(), which sends the new
        // state.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (notificationSwitch.isChecked()) {

                    notificationEnabled = true;
                } else {
                    notificationEnabled = false;

                }

                action = "getNotificationStatus";
                ActionTask getNotifications = new ActionTask();
                getNotifications.execute();
            }
        });
        // Same pattern as the notification switch: store the state, name the request, start a
        // fresh task. An AsyncTask can run only once, so each change builds a new one.
        allowUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (allowUploadSwitch.isChecked()) {
                    uploadEnabled = true;

                } else {
                    uploadEnabled = false;

                }
                action = "allowUpload";
                ActionTask allowUploadTask = new ActionTask();
                allowUploadTask.execute();
            }
        });
        // On success, allowEditAlbum stores the new value, and updateViews later uses it to decide
        // whether settingLayout is shown.
        allowEditAlbumSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (allowEditAlbumSwitch.isChecked()) {
                    editAlbumEnabled = true;

                } else {
                    editAlbumEnabled = false;

                }
                action = "allowEditAlbum";
                ActionTask allowEditTask = new ActionTask();
                allowEditTask.execute();
            }
        });
        // Feeds commentEnabled to allowComment, which sends it as the status parameter.
        allowCommentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (allowCommentSwitch.isChecked()) {
                    commentEnabled = true;

                } else {
                    commentEnabled = false;

                }
                action = "allowComment";
                ActionTask allowCommentTask = new ActionTask();
                allowCommentTask.execute();
            }
        });
        // A successful answer to this request also stores the invite link returned by the server.
        allowAddMemberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (allowAddMemberSwitch.isChecked()) {
                    addMemberEnabled = true;

                } else {
                    addMemberEnabled = false;

                }
                action = "allowAddMember";
                ActionTask allowAddMemberTask = new ActionTask();
                allowAddMemberTask.execute();
            }
        });


        //logging firebase event
        Bundle eventBundle = new Bundle();
        // Logged once per creation of the screen, after the listeners are in place, with the user
        // id turned into a string and the folder id.
        eventBundle.putString("user_id", String.valueOf(G.user.getId()));
        eventBundle.putString("folder_id", G.currentFolder.getId());
        analytics.logEvent("open_settings", eventBundle);
    }

    /**
     * Switches are only ever turned on here, never off, and layouts are only shown, except
     * settingLayout, which can also be hidden. Reads every value from G.currentFolder.
     */
    private void updateViews() {
        folderNameText.setText(G.currentFolder.getName());
        // The count is joined to a localized word with a space. For example, 4 members gives "4 "
        // followed by the activity_setting_member_people string.
        membersCountText.setText(String.valueOf(G.currentFolder.getMembersCount()) + " " + getString(R.string.activity_setting_member_people));
        if (G.currentFolder.isNotificationStatus()) {
            notificationSwitch.setChecked(true);
        }
        if (G.currentFolder.isAllowUpload()) {
            allowUploadSwitch.setChecked(true);

        }

        // settingLayout is decided here but can be overridden by the admin block below. For a
        // non-admin with album editing off it ends GONE; for an admin it ends VISIBLE either way.
        if (G.currentFolder.isAllowEditAlbum()) {
            settingLayout.setVisibility(View.VISIBLE);
            allowEditAlbumSwitch.setChecked(true);

        } else {
            settingLayout.setVisibility(View.GONE);
        }
        if (G.currentFolder.isAllowComment()) {
            allowCommentSwitch.setChecked(true);

        }
        if (G.currentFolder.isAllowAddMember()) {
            addMemberLayout.setVisibility(View.VISIBLE);
            allowAddMemberSwitch.setChecked(true);
        }


        // Admins see every permission row, the add-member and share-link rows, and get the rename
        // button enabled. Non-admins keep whatever state the earlier lines or the layout gave
        // these views.
        if (G.currentFolder.isAdmin()) {
            allowUploadLayout.setVisibility(View.VISIBLE);
            allowEditAlbumLayout.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.VISIBLE);
            allowCommentLayout.setVisibility(View.VISIBLE);
            allowAddMemberLayout.setVisibility(View.VISIBLE);
            addMemberLayout.setVisibility(View.VISIBLE);
            shareLinkLayout.setVisibility(View.VISIBLE);
            renameButton.setEnabled(true);
        }

        // More than one member means the user can leave, so the button reads leave with the leave
        // icon. A lone member deletes instead and gets the red delete icon.
        if (G.currentFolder.getMembersCount() > 1) {
            leaveButton.setText(R.string.btn_leave_folder);
            Drawable dr = getResources().getDrawable(R.drawable.ic_leave);
            leaveButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        } else {
            leaveButton.setText(R.string.btn_delete_folder);
            Drawable dr = getResources().getDrawable(R.drawable.ic_delete);
            dr.setBounds(0, 20, 0, 20);
            // MULTIPLY multiplies each pixel of the icon by colorTextRed, tinting it red.
            dr.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorTextRed), PorterDuff.Mode.MULTIPLY));
            leaveButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        }
    }

    /**
     * Sends the notification switch state for the current folder. The request is queued with
     * enqueue, so this returns at once and the callback runs later on the main thread.
     */
    public void notificationStatus() {

        NewWebServiceApi notificationStatus = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();

        params.put("AUTHID", AppConfig.getAuthId());
        params.put("guid", G.currentFolder.getId());
        // String.valueOf turns the flag into "true" or "false", which the server receives as the
        // status field.
        params.put("status", String.valueOf(notificationEnabled));
        notificationStatus.notificationStatus(params).enqueue(new Callback<FolderPermissionResponse>() {
            @Override
            public void onResponse(Call<FolderPermissionResponse> call, Response<FolderPermissionResponse> response) {
                if (response.isSuccessful()) {
                    FolderPermissionResponse folderAllowCommentResponse = response.body();
                    // Only status 1 commits the change to G.currentFolder. Any other status leaves
                    // the model unchanged, while the switch stays where the user put it.
                    if (folderAllowCommentResponse.getStatus() == 1) {
                        G.currentFolder.setNotificationStatus(notificationEnabled);
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            // Network or parsing failures are logged and shown to the user as a long toast with
            // the error message.
            @Override
            public void onFailure(Call<FolderPermissionResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same request and callback flow as notificationStatus, aimed at the upload permission
     * endpoint. On status 1 the upload flag is stored in G.currentFolder.
     */
    public void allowUpload() {

        NewWebServiceApi allowUpload = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();

        params.put("AUTHID", AppConfig.getAuthId());
        params.put("guid", G.currentFolder.getId());
        params.put("status", String.valueOf(uploadEnabled));
        allowUpload.allowUpload(params).enqueue(new Callback<FolderPermissionResponse>() {
            @Override
            public void onResponse(Call<FolderPermissionResponse> call, Response<FolderPermissionResponse> response) {
                if (response.isSuccessful()) {
                    FolderPermissionResponse folderAllowUploadResponse = response.body();
                    // Status 1 is the server's success code here, just as in the other permission
                    // requests.
                    if (folderAllowUploadResponse.getStatus() == 1) {
                        G.currentFolder.setAllowUpload(uploadEnabled);
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<FolderPermissionResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends commentEnabled for the current folder and stores it as the folder's comment permission
     * when the server answers with status 1.
     */
    public void allowComment() {

        NewWebServiceApi allowComment = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();

        params.put("AUTHID", AppConfig.getAuthId());
        params.put("guid", G.currentFolder.getId());
        params.put("status", String.valueOf(commentEnabled));
        allowComment.allowComment(params).enqueue(new Callback<FolderPermissionResponse>() {
            @Override
            public void onResponse(Call<FolderPermissionResponse> call, Response<FolderPermissionResponse> response) {
                if (response.isSuccessful()) {
                    FolderPermissionResponse folderAllowCommentResponse = response.body();
                    if (folderAllowCommentResponse.getStatus() == 1) {
                        G.currentFolder.setAllowComment(commentEnabled);
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<FolderPermissionResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends editAlbumEnabled. On status 1 it is stored as the folder's edit permission, which
     * controls settingLayout the next time updateViews runs.
     */
    public void allowEditAlbum() {

        NewWebServiceApi allowEditAlbum = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();

        params.put("AUTHID", AppConfig.getAuthId());
        params.put("guid", G.currentFolder.getId());
        params.put("status", String.valueOf(editAlbumEnabled));
        allowEditAlbum.allowEditAlbum(params).enqueue(new Callback<FolderPermissionResponse>() {
            @Override
            public void onResponse(Call<FolderPermissionResponse> call, Response<FolderPermissionResponse> response) {
                if (response.isSuccessful()) {
                    FolderPermissionResponse folderPermissionResponse = response.body();
                    if (folderPermissionResponse.getStatus() == 1) {
                        G.currentFolder.setAllowEditAlbum(editAlbumEnabled);
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<FolderPermissionResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends addMemberEnabled for the current folder. A successful answer carries a value that is
     * kept as the folder's invite link.
     */
    public void allowAddMember() {

        NewWebServiceApi allowAddMember = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();

        params.put("AUTHID", AppConfig.getAuthId());
        params.put("guid", G.currentFolder.getId());
        params.put("status", String.valueOf(addMemberEnabled));
        allowAddMember.allowAddMember(params).enqueue(new Callback<FolderPermissionResponse>() {
            @Override
            public void onResponse(Call<FolderPermissionResponse> call, Response<FolderPermissionResponse> response) {
                if (response.isSuccessful()) {
                    FolderPermissionResponse folderAddMemberResponse = response.body();
                    if (folderAddMemberResponse.getStatus() == 1) {

                        G.currentFolder.setAllowAddMember(addMemberEnabled);
                        // The invite link comes from the response's value field and replaces any
                        // link stored before.
                        G.currentFolder.setInviteUrl(folderAddMemberResponse.getValue());
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<FolderPermissionResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletes the current folder with a GET-style path that carries the folder id and auth id as
     * query parameters. On status 1 it logs delete_album, shows a success toast and returns to the
     * home screen. Any other status shows the server's message.
     */
    public void deleteAlbum() {

        NewWebServiceApi deleteAlbum = ClientApi.createService(NewWebServiceApi.class);

        // For folder id "abc" and auth id "xyz" the path becomes
        // "albums/DeleteAlbum?guid=abc&AUTHID=xyz", which the service resolves against its base
        // URL.
        deleteAlbum.deleteAlbum("albums/DeleteAlbum?guid=" + G.currentFolder.getId() + "&AUTHID=" + AppConfig.getAuthId()).enqueue(new Callback<FolderDeleteResponse>() {
            @Override
            public void onResponse(Call<FolderDeleteResponse> call, Response<FolderDeleteResponse> response) {
                if (response.isSuccessful()) {
                    FolderDeleteResponse folderDeleteResponse = response.body();
                    if (folderDeleteResponse.getStatus() == 1) {

                        Bundle deleteAlbumBundle = new Bundle();
                        deleteAlbumBundle.putString("user_id", String.valueOf(G.user.getId()));
                        deleteAlbumBundle.putString("album_id", G.currentFolder.getId());
                        analytics.logEvent("delete_album", deleteAlbumBundle);

                        Toast.makeText(FolderSettingsActivity.this, R.string.msg_success, Toast.LENGTH_SHORT).show();
                        // CLEAR_TOP removes the activities above HomeActivity if it is already in
                        // the back stack, and the current activity is then finished.
                        Intent intent = new Intent(G.currentActivity, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();

                    } else {
                        Toast.makeText(FolderSettingsActivity.this, folderDeleteResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<FolderDeleteResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes the current user from the folder, which is the path taken when the leave dialog is
     * accepted. The user id is appended to memberIds and the whole list is sent with the auth id
     * and folder id.
     */
    public void deleteMember() {

        memberIds.add(G.user.getId());

        NewWebServiceApi deleteMember = ClientApi.createService(NewWebServiceApi.class);

        deleteMember.deleteMember(AppConfig.getAuthId(), G.currentFolder.getId(), memberIds).enqueue(new Callback<DeleteMemberResponse>() {
            @Override
            public void onResponse(Call<DeleteMemberResponse> call, Response<DeleteMemberResponse> response) {
                if (response.isSuccessful()) {
                    DeleteMemberResponse deleteMemberResponse = response.body();
                    // On status 1 it logs the same delete_album event as deleteAlbum, using
                    // album_id for the folder id, then shows a success toast and goes home.
                    if (deleteMemberResponse.getStatus() == 1) {

                        Bundle deleteAlbumBundle = new Bundle();
                        deleteAlbumBundle.putString("user_id", String.valueOf(G.user.getId()));
                        deleteAlbumBundle.putString("album_id", G.currentFolder.getId());
                        analytics.logEvent("delete_album", deleteAlbumBundle);

                        Toast.makeText(FolderSettingsActivity.this, R.string.msg_success, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();

                    } else {
                        // On a server-side refusal the server's own message is shown, and the user
                        // stays on this screen.
                        Toast.makeText(FolderSettingsActivity.this, deleteMemberResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(FolderSettingsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            // As in the other requests, a transport failure only logs the error and shows a toast.
            // memberIds keeps the id that was added.
            @Override
            public void onFailure(Call<DeleteMemberResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(FolderSettingsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    // Runs the request named by the current action on the UI thread
    private class ActionTask extends AsyncTask<Void, Void, Void>{
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;


        /**
         * Nothing is prepared before the task runs.
         */
        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on a background thread but only posts a runnable to the UI thread, because the
         * request methods touch views and Toasts. The Retrofit calls inside are queued with
         * enqueue, so they do not block the UI thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Matches on the name captured when the task was built, so a later change to
                    // action cannot redirect this task. A name with no case does nothing.
                    switch (taskAction){
                        case "getNotificationStatus":
                            notificationStatus();
                            break;
                        case "allowUpload":
                            allowUpload();
                            break;
                        case "allowEditAlbum":
                            allowEditAlbum();
                            break;
                        case "allowComment":
                            allowComment();
                            break;
                        case "allowAddMember":
                            allowAddMember();
                            break;
                        // The "deleteAlbum" name calls deleteMember, not deleteAlbum.
                        case "deleteAlbum":
                            deleteMember();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Returns right after posting the runnable; the request's outcome arrives later
            // through its Retrofit callback.
            return null;
        }

        /**
         * Nothing happens after the task, since each request method handles its own result.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

}
