/*
 * Shows the user's folders as a paged, searchable list and opens FeedActivity for a tapped folder.
 * In onCreate, checkAccess runs after the views and listeners are set up. It either asks for
 * device credential confirmation when AppConfig's keyguard status is set, or, if the device is
 * online, builds the push receiver and starts the folder, user and token requests together.
 * FolderListTask fetches one page per call, sending the id of the last folder held as the cursor
 * along with any search text, and appends the reply to the folders list the adapter shows.
 * reloadFolders empties that list first, so the next request starts from cursor "0". Scrolling to
 * the end, pull to refresh, search typing, the search key and G.isFolderChanged seen in onResume
 * all lead into that task, and a 401 from any request sends the user to SignInActivity.
 */
package activities;

import adapters.HomeFolderAdapter;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import controllers.CustomActionBar;
import controllers.CustomLinearLayoutManager;

import dialogs.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.BasicResponse;
import models.Folder;
import models.FoldersResponse;
import models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.NotificationUtils;

public class HomeActivity extends EnhancedActivity {
    private FrameLayout holderLayout;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyListLayout;
    private Button createFolderButton;
    private EditText searchField;
    private CustomActionBar actionBar;
    /**
     * Paging trigger for the list; reloadFolders resets its state so that its counting starts over
     * whenever the list is emptied.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    private CustomLinearLayoutManager layoutManager;

    /**
     * Handed to HomeFolderAdapter in onCreate and also used as the paging cursor source, since its
     * last folder's id is sent as lastAlbumGuid; changes to it are announced to the adapter
     * through notify calls.
     */
    private ArrayList<Folder> folders = new ArrayList<>();

    /**
     * Only the first FolderListTask ever run shows the progress bar; later loads rely on the swipe
     * spinner or show nothing.
     */
    private boolean firstLoad = true;
    /**
     * Set by pull to refresh and cleared when the first non-empty page of that reload arrives.
     */
    private boolean refreshing = false;
    private String searchText = "";

    private FirebaseAnalytics analytics;

    private BroadcastReceiver notificationReceiver;

    private HomeFolderAdapter folderAdapter;

    /**
     * Carries message 100, which the search TextWatcher posts and removes so that a reload runs
     * only after typing pauses.
     */
    private Handler uiHandler;

    /**
     * Held in a field so its own button listeners can cancel it.
     */
    private WarningDialog warningDialog;

    /**
     * Runs after onCreate each time the screen is shown, so the first call registers the receiver
     * that checkAccess made in onCreate; onPause removes it again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // One receiver handles both actions and dispatches on the intent action in onReceive. It
        // is not made when the app lock is on or the device was offline at start.
        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(G.REGISTRATION_COMPLETE));
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(G.PUSH_NOTIFICATION));
        }
        NotificationUtils.clearNotifications(getApplicationContext());

        // The flag is cleared before loading so a later resume does not reload a second time;
        // unlike reloadFolders, this path leaves the scroll listener state and G.photos as they
        // are, but emptying folders still makes the request start from cursor "0".
        if(G.isFolderChanged)
        {
            G.isFolderChanged = false;

            folders.clear();
            folderAdapter.notifyDataSetChanged();

            FolderListTask folderListTask = new FolderListTask();

            // Above HONEYCOMB_MR2, executeOnExecutor with the thread pool lets this task run
            // beside the others instead of queuing behind them on AsyncTask's serial executor;
            // older versions use plain execute.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                folderListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                folderListTask.execute();
        }
    }

    /**
     * Binds views, handles the EXTRAS_GO_TO extra, wires the list, refresh, search and debounce
     * listeners, and only then calls checkAccess, so every listener and the adapter exist before
     * any load reply can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        analytics = FirebaseAnalytics.getInstance(this);

        holderLayout = (FrameLayout) findViewById(R.id.layHolder);
        contentLayout = (LinearLayout) findViewById(R.id.layContent);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyListLayout = (LinearLayout) findViewById(R.id.layEmptyList);
        createFolderButton = (Button) findViewById(R.id.btnCreateFolder);
        searchField = (EditText) findViewById(R.id.edtSearch);
        actionBar = (CustomActionBar) findViewById(R.id.actionBar);

        Bundle extras = getIntent().getExtras();

        // Only the value "folder" acts: it opens FeedActivity at once with G.currentFolder while
        // this screen finishes setting up behind it. A null string becomes "" first, since a
        // switch on a null String throws NullPointerException; a missing key or any other value
        // does nothing.
        if(extras != null && extras.containsKey("EXTRAS_GO_TO"))
        {

            String key = extras.getString("EXTRAS_GO_TO") != null ? extras.getString("EXTRAS_GO_TO") : "";

            switch(key)
            {
                case "folder":
                    G.photos.clear();

                    Intent intent = new Intent(HomeActivity.this, FeedActivity.class);
                    intent.putExtra("EXTRAS_FOLDER", G.currentFolder);

                    startActivity(intent);

                break;
            }

        }

        // Kept in a field because pull to refresh turns its scrolling off and FolderListTask's
        // reply or failure turns it back on.
        layoutManager = new CustomLinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Each call fetches the next page; the page argument is not passed on, because the cursor
        // comes from the last folder in folders.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                FolderListTask folderListTask = new FolderListTask();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                    folderListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    folderListTask.execute();

            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        folderAdapter = new HomeFolderAdapter(this, this.folders);
        // A tap first closes an open search field, resetting its icon and text, so it is not left
        // expanded on return. The folder is then stored in G.currentFolder and sent as
        // EXTRAS_FOLDER, and the adapter's options supply the launch bundle.
        folderAdapter.setOnItemClickListener(new HomeFolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Folder folder, ActivityOptionsCompat options) {

                if(searchField.getVisibility() == View.VISIBLE)
                {

                    CustomActionBar.btnSearch.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_search));
                    searchField.setText("");
                    collapse(searchField);
                    closeKeyboard(searchField);

                }

                G.currentFolder = folder;
                G.photos.clear();

                Intent intent = new Intent(G.currentActivity, FeedActivity.class);
                intent.putExtra("EXTRAS_FOLDER", folder);

                G.currentActivity.startActivity(intent, options.toBundle());
            }
        });

        recyclerView.setAdapter(folderAdapter);

        // Only btnCreateFolder is handled; clicks from any other view do nothing.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.btnCreateFolder) {
                    Intent intent = new Intent(G.currentActivity, CreateFolderActivity.class);
                    G.currentActivity.startActivity(intent);
                }

            }

        };

        createFolderButton.setOnClickListener(listener);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if(searchField.getVisibility() == View.VISIBLE)
                {
                    CustomActionBar.btnSearch.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_search));
                    searchField.setText("");
                    collapse(searchField);
                    closeKeyboard(searchField);
                }

                // Scrolling is switched off so the endless listener cannot start a next-page
                // request while the list is being rebuilt. G.isFolderChanged is cleared because
                // this reload already covers it, so onResume will not reload again.
                refreshing = true;

                G.isFolderChanged = false;

                layoutManager.setScrollEnabled(false);

                reloadFolders();

                // The user is fetched again alongside the folders, so that a successful reply
                // refreshes the action bar through CustomActionBar.notifyActionBar.
                UserTask userTask = new UserTask();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                    userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    userTask.execute();

            }

        });

        // Toggles search. When closing, the list is reloaded only if text was typed, since without
        // text it already holds unfiltered results. When opening, swipe refresh is disabled;
        // collapse turns it back on once the field is hidden.
        CustomActionBar.setSearchButtonClickListener(new CustomActionBar.SearchButtonClickListener() {
            @Override
            public void onSearchButtonClickListener() {

                if(searchField.getVisibility() == View.VISIBLE)
                {

                    collapse(searchField);
                    closeKeyboard(searchField);

                    if(!searchField.getText().toString().equals("")) {

                        searchField.setText("");

                        reloadFolders();

                    }

                }
                else
                {
                    searchField.setVisibility(View.VISIBLE);
                    // The target width is the holder's measured width less G.dpToPixel(40f, this),
                    // leaving room beside the field.
                    expand(searchField, holderLayout.getMeasuredWidth() - G.dpToPixel(40f, HomeActivity.this));
                    openKeyboard(searchField);

                    swipeRefreshLayout.setEnabled(false);
                }

            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Debounce: each change drops any pending message 100 and posts a new one 300 ms
                // later. For example, typing three letters 100 ms apart gives a single reload 300
                // ms after the third letter.
                uiHandler.removeMessages(100);
                uiHandler.sendEmptyMessageDelayed(100, 300);

            }

            @Override
            public void afterTextChanged(Editable s) {

                // LinkedHashMap.put on an existing id keeps that id's first position but stores
                // the later folder. This pass changes only the list, with no adapter notify call.
                Map<String, Folder> entities = new LinkedHashMap<>();

                // keep one folder per id, in order
                for (Folder entity : folders) {
                    entities.put(entity.getId(), entity);
                }

                folders.clear();
                folders.addAll(entities.values());

            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's search key reloads at once instead of waiting for the debounce.
                // Returning true marks the action as handled, and other actions return false for
                // default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    reloadFolders();

                    closeKeyboard(searchField);

                    return true;
                }

                return false;
            }
        });

        // Created before onCreate returns, so it exists by the time a user can type into the field
        // and fire onTextChanged.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                if(message.what == 100)
                    reloadFolders();

                return false;
            }
        });

        checkAccess();

    }

    /**
     * Clears G.photos and the list, notifies the adapter and resets the scroll listener, then
     * requests. Because folders is empty, the request sends cursor "0" and onResponse treats the
     * reply as a first page.
     */
    private void reloadFolders()
    {
        G.photos.clear();

        folders.clear();
        folderAdapter.notifyDataSetChanged();
        scrollListener.resetState();

        FolderListTask folderListTask = new FolderListTask();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            folderListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            folderListTask.execute();

    }

    /**
     * With keyguard status on and a secured device, it asks for credential confirmation on API 21
     * and above under request 122; below 21, nothing loads. With keyguard status on and no secure
     * lock, it shows a warning dialog. With it off and the device online, it builds the receiver
     * and starts three requests; offline, nothing is loaded and no receiver is made.
     */
    private void checkAccess()
    {

        if(AppConfig.getKeyguardStatus()) {

            if(G.doesDeviceHaveSecuritySetup(this))
            {

                //requires api 21 (lollipop)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.title_keyguard), getString(R.string.description_keyguard));
                    // The reply arrives in onActivityResult under 122, where a confirmed
                    // credential triggers the folder load.
                    startActivityForResult(authIntent, 122);

                }

            }
            else
            {

                warningDialog = new WarningDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        warningDialog.cancelDialog();

                        startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 123);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        warningDialog.cancelDialog();

                        finish();
                    }
                });

                // The dialog cannot be closed by touching outside or by back, so the user must
                // either open security settings, whose return re-runs checkAccess under 123, or
                // cancel and finish the activity.
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialog.setWarningText(getString(R.string.msg_warning_disabled_keyguard))
                             .setImageResource(R.drawable.ic_permissions)
                             .setBtnAcceptText(getString(R.string.btn_keyguard))
                             .setBtnCancelText(getString(R.string.btn_cancel))
                             .setCancelable(false)
                             .show();

            }

        }
        else
        {

            if (ConnectionDetector.isConnectingToInternet(this)) {

            // Made here in onCreate, before onResume registers it, so it is in place for the first
            // resume; it is never built on the keyguard path or when the device is offline.
            notificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // checking for type intent filter
                    if (intent.getAction().equals(G.REGISTRATION_COMPLETE)) {

                        // After registration completes, the device subscribes to G.TOPIC_GLOBAL
                        // and the stored id is logged.
                        FirebaseMessaging.getInstance().subscribeToTopic(G.TOPIC_GLOBAL);

                        logRegistrationId();

                    } else if (intent.getAction().equals(G.PUSH_NOTIFICATION)) {

                        // new push notification is received
                        String message = intent.getStringExtra("message");

                        // The message extra is passed to showMessage along with the root view of
                        // G.currentActivity's window.
                        showMessage(G.currentActivity, (ViewGroup) G.currentActivity.getWindow().getDecorView().getRootView(), message);

                    }

                }
            };

            logRegistrationId();

            // All three requests start together, and each enqueues its own Retrofit call, so their
            // replies can arrive in any order.
            FolderListTask folderListTask = new FolderListTask();
            UserTask userTask = new UserTask();
            FirebaseTokenTask tokenTask = new FirebaseTokenTask();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {

                folderListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {

                folderListTask.execute();
                userTask.execute();
                tokenTask.execute();

            }

        }

        }

    }

    /**
     * Fades the view in and widens it to widthEnd; widthEnd should be positive, because it also
     * sets the duration.
     */
    public void expand(final View view, int widthEnd)
    {

        view.animate().alpha(1.0f);

        view.getLayoutParams().width = view.getHeight();

        // The duration is targetWidth divided by the display density; for example, 960 px at
        // density 3 gives 320 ms.
        final int targetWidth = widthEnd;

        Animation animation = new Animation()
        {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The width is targetWidth times the interpolated time, and exactly targetWidth on
                // the last frame so that int truncation cannot leave it short. For example, 960 at
                // 0.5 gives 480.
                view.getLayoutParams().width = interpolatedTime == 1
                        ? targetWidth
                        : (int)(targetWidth * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int) (targetWidth/ view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);

    }

    /**
     * Shrinks the view over 300 ms from its measured width down to its own height, then fades it
     * and, 500 ms later, hides the field and re-enables swipe refresh.
     */
    public void collapse(final View view) {

        final int initialWidth = view.getMeasuredWidth();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Once width equals height, the view is already fully shrunk and frames do
                // nothing.
                if(view.getWidth() != view.getHeight())
                {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                    // For example, with an initial width of 960 and a height of 120, at 0.5 the
                    // width is 960 − 840 × 0.5 = 540, and at 1 it is 120.
                    layoutParams.width = (int)(initialWidth - (initialWidth - view.getHeight()) * interpolatedTime);
                    view.requestLayout();

                    // The last frame has an interpolated time of 1, so the fade and delayed hide
                    // always start; frames above 0.99 but below 1 may start them too, each posting
                    // the same hide.
                    if(interpolatedTime > 0.99)
                    {
                        view.animate().alpha(0.0f);
                        G.HANDLER.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                searchField.setVisibility(View.GONE);
                                swipeRefreshLayout.setEnabled(true);
                            }
                        }, 500);

                    }

                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int)300);
        view.startAnimation(animation);

    }

    /**
     * Request 122 is the credential prompt: on OK and online, only the folder list is loaded; on
     * cancel, checkAccess runs again and prompts once more. Request 123 returns from security
     * settings and re-checks. Any other result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode)
        {
            case 122:
                if(resultCode == RESULT_OK)
                {
                    //ready to display app
                    if (ConnectionDetector.isConnectingToInternet(this)) {

                        FolderListTask folderListTask = new FolderListTask();

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                            folderListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            folderListTask.execute();

                    }

                }
                else if(resultCode == RESULT_CANCELED)
                {
                    checkAccess();
                }
                break;

            case 123:

                checkAccess();

                break;

        }


    }

    // Fetches reg id from shared preferences
    // and writes it to the log
    private void logRegistrationId()
    {
        // If no "regId" was saved, this yields null and the log shows "null".
        SharedPreferences pref = getApplicationContext().getSharedPreferences(G.SHARED_PREF, Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.i("Log Tag", "Firebase reg id: " + regId);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Undoes the registration made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    @Override
    public void finish() {
        // The receiver is registered in onResume and removed in onPause and here. The keyboard is
        // closed before the window goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);

        closeKeyboard(searchField);

        super.finish();
    }

    /**
     * Sends the stored registration id and auth id to user/FirebaseToken, with both placed in the
     * query string of the path; a missing id is sent as an empty token. doInBackground only
     * enqueues the call, and Retrofit delivers the reply to the callback.
     */
    private class FirebaseTokenTask extends AsyncTask<Void, Void, Void> {

        private FirebaseTokenTask() { }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            Map<String, String> body = new HashMap<>();
            body.put("AUTHID", AppConfig.getAuthId());
            body.put("isAxprint", "false");
            body.put("token", HomeActivity.this.getApplicationContext().getSharedPreferences(G.SHARED_PREF, Context.MODE_PRIVATE).getString("regId", ""));

            NewWebServiceApi WebService = ClientApi.createService(NewWebServiceApi.class);

            Call<BasicResponse> call = WebService.firebaseToken("user/FirebaseToken?isAxprint=false&token=" + HomeActivity.this.getApplicationContext().getSharedPreferences(G.SHARED_PREF, Context.MODE_PRIVATE).getString("regId", "") + "&AUTHID=" + AppConfig.getAuthId());

            call.enqueue(new Callback<BasicResponse>() {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {

                    if(response.isSuccessful())
                    {
                        BasicResponse basicResponse = response.body();

                        basicResponse.getStatus();
                    }
                    else
                    {
                        // A 401 means the auth id was rejected: a toast is shown, SignInActivity
                        // starts with CLEAR_TOP, and G.currentActivity finishes. Other error codes
                        // are silent.
                        if(response.code() == 401)
                        {
                            Toast.makeText(HomeActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();

                        }
                    }

                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {

                    // Network or parse failures only log and show the error text.
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(HomeActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void responseModel) {

        }

    }

    /**
     * Fetches the user with the auth id. A status of 1 stores G.user, refreshes the action bar and
     * logs "open_home" with the user's id; other statuses are ignored.
     */
    private class UserTask extends AsyncTask<Void, Void, Void> {

        private UserTask() { }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            Map<String, String> body = new HashMap<>();
            body.put("AUTHID", AppConfig.getAuthId());

            NewWebServiceApi WebService = ClientApi.createService(NewWebServiceApi.class);

            Call<UserResponse> call = WebService.getUser(body);

            call.enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                    if(response.isSuccessful())
                    {
                        UserResponse userResponse = response.body();

                        if(userResponse.getStatus() == 1)
                        {
                            G.user = userResponse.getValue();

                            CustomActionBar.notifyActionBar(HomeActivity.this);

                            Bundle params = new Bundle();
                            params.putString("user_id", String.valueOf(G.user.getId()));

                            analytics.logEvent("open_home", params);
                        }
                    }
                    else
                    {
                        if(response.code() == 401)
                        {
                            Toast.makeText(HomeActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();

                        }
                    }

                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {

                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(HomeActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void responseModel) {

        }

    }

    /**
     * Loads one page of folders. The cursor and search text are read when doInBackground builds
     * the request, so a list cleared just before starting makes it a first-page request.
     */
    private class FolderListTask extends AsyncTask<Void, Void, Void>
    {

        private FolderListTask()
        {

        }

        @Override
        protected void onPreExecute() {

            // Shows the progress bar once per activity; FolderListTask's reply or failure hides
            // it.
            if(firstLoad) {
                firstLoad = false;

                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            Map<String, String> body = new HashMap<>();
            body.put("AUTHID", AppConfig.getAuthId());
            // The cursor is the last held folder's id, or "0" when the list is empty. For example,
            // with folders [a, b], the request asks for what follows b's id.
            body.put("lastAlbumGuid", folders.size() == 0 ? "0" : folders.get(folders.size() - 1).getId());

            // The search text is sent only when the field is non-empty, so an empty field asks for
            // the unfiltered list.
            if(!TextUtils.isEmpty(searchField.getText().toString()))
                body.put("searchText", searchField.getText().toString());

            NewWebServiceApi WebService = ClientApi.createService(NewWebServiceApi.class);

            Call<FoldersResponse> call = WebService.getAllAlbum(body);

            call.enqueue(new Callback<FoldersResponse>() {
                @Override
                public void onResponse(Call<FoldersResponse> call, Response<FoldersResponse> response) {

                    // Whatever the reply, a pull to refresh ends here and scrolling is on again.
                    layoutManager.setScrollEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);

                    // Server statuses other than 1 show the server's message and leave the list as
                    // it is.
                    if(response.isSuccessful())
                    {
                        FoldersResponse folderListResponse = response.body();

                        if(folderListResponse.getStatus() == 1)
                        {

                            ArrayList<Folder> listResponse = folderListResponse.getValue();

                            if(listResponse.size() > 0)
                            {
                                emptyListLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);

                                recyclerView.setVisibility(View.VISIBLE);

                                // An empty list here means this is the first page of a load or
                                // reload.
                                if(folders.isEmpty())
                                {
                                    folderAdapter.notifyDataSetChanged();

                                    if (refreshing)
                                        refreshing = false;
                                }

                                // Read after the first-page notify, so the inserted range is
                                // measured through getItemCount before and after the merge. For
                                // example, going from 20 to 38 notifies 18 items from position 20.
                                int preItemCount = folderAdapter.getItemCount();

                                folders.addAll(listResponse);

                                // Repeated ids collapse to one entry at their first position,
                                // holding the latest folder. For example, [a, b] plus [a', c]
                                // gives [a', b, c], so a page that overlaps the last one adds only
                                // the new ids.
                                Map<String, Folder> entities = new LinkedHashMap<>();

                                // keep one folder per id, in order
                                for (Folder entity : folders) {
                                    entities.put(entity.getId(), entity);
                                }

                                folders.clear();
                                folders.addAll(entities.values());

                                folderAdapter.notifyItemRangeInserted(preItemCount, folderAdapter.getItemCount() - preItemCount);

                            }
                            else
                            {
                                // An empty page hides the progress bar. The empty-list layout
                                // appears only when nothing is held and no search text is set, so
                                // a search with no hits or an empty later page leaves the list
                                // unchanged.
                                progressBar.setVisibility(View.GONE);

                                if(folderAdapter.getItemCount() == 0 && searchField.getText().toString().equals(""))
                                {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    emptyListLayout.setVisibility(View.VISIBLE);
                                }

                            }

                        }
                        else
                        {
                            Toast.makeText(HomeActivity.this, folderListResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // A 401 sends the user to sign in as in the other tasks; other error codes
                        // only stop the spinner, as above.
                        if(response.code() == 401)
                        {
                            Toast.makeText(HomeActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();

                        }
                    }

                }

                // A failure re-enables scrolling and stops the refresh spinner so the list is
                // usable again, but the progress bar keeps its state.
                @Override
                public void onFailure(Call<FoldersResponse> call, Throwable t) {

                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(HomeActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    layoutManager.setScrollEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);

                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void responseModel)
        {

        }


    }

}
