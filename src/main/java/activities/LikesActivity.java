/*
 * Lists the users who liked one photo, loading them page by page as the list scrolls. The photo
 * arrives as a serialized Photo under EXTRAS_PHOTO. Every load goes through NotificationsTask,
 * whose background step posts back to the UI thread and calls getLikes. getLikes queues a Retrofit
 * call, and its callback appends the page to the users list shared with the adapter. The public
 * action field picks what the task does and is read when the posted runnable runs.
 */
package activities;

import adapters.UserAdapter;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.LikesResponse;
import models.Photo;
import models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LikesActivity extends EnhancedActivity {

    private FrameLayout holderLayout;
    private LinearLayout contentLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private EndlessRecyclerViewScrollListener scrollListener;
    private UserAdapter adapter;
    private Photo photo;
    /**
     * Names the job NotificationsTask runs; it is set just before each execute.
     */
    public String action = "";

    private ArrayList<User> users = new ArrayList<>();
    /**
     * Stays true until the first task's onPreExecute shows the progress bar and sets it false, so
     * later page loads do not show the bar again.
     */
    private boolean loading = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);

        holderLayout = (FrameLayout) findViewById(R.id.layHolder);
        contentLayout = (LinearLayout) findViewById(R.id.layContent);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyText = (TextView) findViewById(R.id.txtEmptyList);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("EXTRAS_PHOTO")) {
            // getLikes reads photo.getId(), so the activity must be started with this extra.
            photo = (Photo) b.getSerializable("EXTRAS_PHOTO");
        }


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Fires as the user nears the end of the list; each call starts another task that requests
        // the next page.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Load more data
                action = "getNotifications";
                new NotificationsTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new UserAdapter(this, users);
        adapter.setOnItemClickListener(new UserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(User item, int position) {
            }
        });
        recyclerView.setAdapter(adapter);

        // check if device is connected
        if (ConnectionDetector.isConnectingToInternet(this)) {
            action = "getNotifications";
            new NotificationsTask().execute();
        }
    }


    /**
     * Requests the page of likers after the last user already shown and merges the reply into the
     * list; NotificationsTask calls it on the UI thread.
     */
    public void getLikes() {

        Map<String, String> data = new HashMap<>();
        data.put("AUTHID", AppConfig.getAuthId());
        data.put("photoId", photo.getId());
        int nId;

        // The cursor is the id of the last loaded user, or 0 for the first page; with users ending
        // at id 57, the server is sent lastUserId 57.
        if (users.size() == 0) {
            nId = 0;

        } else {
            nId = users.get(users.size() - 1).getId();
        }
        data.put("lastUserId", String.valueOf(nId));

        ClientApi.createService(NewWebServiceApi.class).getLikes(data).enqueue(new Callback<LikesResponse>() {
            @Override
            public void onResponse(Call<LikesResponse> call, Response<LikesResponse> response) {
                // Status 1 with users appends them. Status 1 with none shows the empty text only
                // if nothing was loaded before, so an empty later page changes nothing. Any other
                // status toasts the server message.
                if (response.isSuccessful()) {
                    LikesResponse res = response.body();
                    if (res.getStatus() == 1) {

                        ArrayList<User> e = res.getValue();
                        if (e.size() > 0) {

                            emptyText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // The insert notification starts at the old count: with 20 shown and
                            // 10 arriving, rows 20 to 29 are reported inserted.
                            int priviousSize = adapter.getItemCount();
                            users.addAll(e);
                            adapter.notifyItemRangeInserted(priviousSize, e.size());
                        } else if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(LikesActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                } else if (response.code() == 401) {
                    Toast.makeText(LikesActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<LikesResponse> call, Throwable t) {
                // Network or parse failures are logged and shown as a long toast; the list is left
                // as it was.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(LikesActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /***********************
     * Async Task
     ***************************/
    private class NotificationsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Only the first getNotifications load shows the progress bar, because loading is set
            // false here and never set back.
            if (action.equals("getNotifications") && loading == true) {
                loading = false;
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The background thread only posts this runnable; the Retrofit enqueue inside getLikes
            // does the network work off the main thread itself.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case "getNotifications":
                            getLikes();
                            break;

                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
