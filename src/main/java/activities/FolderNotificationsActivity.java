/*
 * Shows the current folder's notifications in a RecyclerView and fetches them from the server one
 * page at a time. onCreate wires the list, an adapter over the shared notifications list, and an
 * endless-scroll listener. Each load sets action and runs NotificationsTask, which calls
 * getNotifications on the UI thread. getNotifications enqueues a Retrofit call keyed by the last
 * loaded notification id and appends the results. onResume reloads from scratch when
 * G.isFolderChanged is set, and finish sets that flag and clears the folder's new-notification
 * count.
 */
package activities;

import adapters.FolderNotificationAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.Notification;
import models.NotificationsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//notifications activity, shows the notifications of the selected folder
public class FolderNotificationsActivity extends EnhancedActivity {
    private EndlessRecyclerViewScrollListener scrollListener;
    private FirebaseAnalytics analytics;
    private RecyclerView recyclerView;
    private LinearLayout contentLayout;
    private FrameLayout holderLayout;
    private TextView emptyListText;
    private ProgressBar progressBar;
    /**
     * Picks the branch NotificationsTask runs, so it must be set before each execute;
     * "getNotifications" is the only value handled.
     */
    public String action = "";
    /**
     * Ensures the progress bar is shown only before the first load, so later page loads do not
     * show it over the list.
     */
    private boolean firstLoad = true;
    //holds the notifications obtained from server
    private ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * Wraps the same notifications list object, so every change to that list must be followed by a
     * matching notify call.
     */
    private FolderNotificationAdapter adapter;

    @Override
    protected void onResume() {
        super.onResume();
        // The list is cleared before reloading so getNotifications sends lastNotifId 0 and starts
        // again from the first page. onCreate skips its own load in this case, so the folder is
        // not fetched twice.
        if (G.isFolderChanged && ConnectionDetector.isConnectingToInternet(this)) {
            notifications.clear();
            adapter.notifyDataSetChanged();
            action = "getNotifications";
            new NotificationsTask().execute();
        }
    }

    //first step to build and set up the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_notifications);
        analytics = FirebaseAnalytics.getInstance(this);
        holderLayout = findViewById(R.id.layHolder);
        contentLayout = findViewById(R.id.layContent);
        recyclerView = findViewById(R.id.recyclerView);
        emptyListText = findViewById(R.id.txtEmptyList);
        progressBar = findViewById(R.id.progressBar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The page and totalItemsCount arguments are ignored; the next page is chosen by the id of
        // the last loaded notification.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                //get next notifications and add them to recycler view
                action = "getNotifications";
                new NotificationsTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        //set notifications adapter
        adapter = new FolderNotificationAdapter(this, notifications);
        recyclerView.setAdapter(adapter);
        //load initial notifications, unless onResume loads them for a changed folder
        if (!G.isFolderChanged && ConnectionDetector.isConnectingToInternet(this)) {
            action = "getNotifications";
            new NotificationsTask().execute();
        }
        //send analytic
        Bundle bundle = new Bundle();
        // The open_notifications event is logged on every create, whether or not a load was
        // started.
        bundle.putString("user_id", String.valueOf(G.user.getId()));
        bundle.putString("folder_id", G.currentFolder.getId());
        analytics.logEvent("open_notifications", bundle);
    }

    public void getNotifications() {
        Map<String, String> param = new HashMap<>();
        param.put("AUTHID", AppConfig.getAuthId());
        param.put("guid", G.currentFolder.getId());
        // Stays 0 for an empty list, which asks for the first page; if the last loaded item has id
        // 57, "57" is sent.
        long lastNotificationId = 0;
        if (notifications.size() != 0)
            lastNotificationId = notifications.get(notifications.size() - 1).getId();
        //send id of the last loaded notification
        param.put("lastNotifId", String.valueOf(lastNotificationId));
        Call<NotificationsResponse> call = ClientApi.createService(NewWebServiceApi.class).notifications(param);
        call.enqueue(new Callback<NotificationsResponse>() {
            @Override
            public void onResponse(Call<NotificationsResponse> call, Response<NotificationsResponse> response) {
                // On success the body is used directly, and a status other than 1 only shows the
                // server's message in a toast.
                if (response.isSuccessful()) {
                    NotificationsResponse notificationsResponse = response.body();
                    if (notificationsResponse.getStatus() == 1) {
                        ArrayList<Notification> items = notificationsResponse.getValue();
                        if (items.size() > 0) {
                            emptyListText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The size is read before addAll so the inserted range starts at the
                            // old end; 20 items plus 10 new gives notifyItemRangeInserted(20, 10).
                            int curSize = adapter.getItemCount();
                            notifications.addAll(items);
                            adapter.notifyItemRangeInserted(curSize, items.size());
                        } else if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyListText.setVisibility(View.VISIBLE);
                        }
                    } else Toast.makeText(FolderNotificationsActivity.this, notificationsResponse.getMessage(), Toast.LENGTH_SHORT).show();
                } else if (response.code() == 401) {//token is not valid or expired
                    Toast.makeText(FolderNotificationsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(FolderNotificationsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Setting the flag makes the next create of this activity skip its own load and reload in
        // onResume instead.
        G.currentFolder.setNewNotifCounts(0);
        G.isFolderChanged = true;
    }

    //runs the current action on the UI thread
    @SuppressLint("StaticFieldLeak")
    private class NotificationsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            switch (action) {
                case "getNotifications":
                    if (firstLoad) {
                        firstLoad = false;
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // getNotifications reads the notifications list and updates views, so it is posted
            // back to the UI thread rather than run in the background.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case "getNotifications":
                            getNotifications();
                            break;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
