/*
 * Lists the members of the folder held in G.currentFolder, paging them in as the list scrolls, and
 * lets one member be removed after a confirmation dialog. Loading and deleting both run through
 * MembersTask. The action field names the job; the task captures it when created, posts back to
 * the UI thread, and calls getMembers or deleteMember, each of which queues a Retrofit call. The
 * delete click stores the row position, the member and its user id in fields that deleteMember and
 * its callback read later, so those fields must stay set until the reply arrives. A successful
 * delete also marks the shared folder as changed and updates its member count.
 */
package activities;

import adapters.MemberAdapter;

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

import dialogs.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.DeleteMemberResponse;
import models.Member;
import models.MembersResponse;
import models.Photo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MembersActivity extends EnhancedActivity {

    private FrameLayout holderLayout;
    private LinearLayout contentLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private EndlessRecyclerViewScrollListener scrollListener;
    private MemberAdapter adapter;
    /**
     * Adapter position of the row whose delete was clicked; it is used to report the removal once
     * the server confirms.
     */
    private int deletePosition;
    private Photo photo;
    private Member selectedMember;
    private WarningDialog warningDialog;
    /**
     * Job name for the next MembersTask, captured by the task when it is constructed.
     */
    public String action = "";

    private ArrayList<Member> members = new ArrayList<>();
    /**
     * User ids sent to the delete call; filled with one id per delete click and cleared on cancel.
     */
    private ArrayList<Integer> selectedMemberIds = new ArrayList<>();
    /**
     * Stays true until the first getMembers task shows the progress bar, then false, so later
     * loads do not show it again.
     */
    private boolean loading = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the likes layout, so the view ids bound below are the same as in LikesActivity.
        setContentView(R.layout.activity_likes);

        holderLayout = (FrameLayout) findViewById(R.id.layHolder);
        contentLayout = (LinearLayout) findViewById(R.id.layContent);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyText = (TextView) findViewById(R.id.txtEmptyList);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("EXTRAS_PHOTO")) {
            photo = (Photo) b.getSerializable("EXTRAS_PHOTO");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each time the list nears its end, this starts a task that asks for the next page of
        // members.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Load more data
                action = "getMembers";
                new MembersTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new MemberAdapter(this, members);
        adapter.setOnItemClickListener(new MemberAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Member item, int position) {
            }
        });
        adapter.setOnDeleteClickListener(new MemberAdapter.OnDeleteClickListener() {

            @Override
            public void onDeleteClick(Member item, int position) {
                // Position, id and member are kept in fields because the dialog callback and the
                // later server reply need them; a later delete click replaces them.
                deletePosition= position;
                // The id put here is the list that deleteMember sends: this member alone.
                selectedMemberIds.clear();
                selectedMemberIds.add(item.getUser().getId());
                selectedMember = item;
                // Accept closes the dialog and starts the delete task; cancel closes it and
                // empties the id list.
                warningDialog = new WarningDialog(G.currentActivity,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                action = "deleteMember";
                                new MembersTask().execute();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                                selectedMemberIds.clear();
                            }
                        });
                // Touches outside the dialog do not dismiss it.
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialog
                        .setWarningText(getString(R.string.msg_warning_delete_member))
                        .setImageResource(R.drawable.ic_delete_member)
                        .setBtnAcceptText(
                                getString(R.string.btn_accept))
                        .setBtnCancelText(
                                getString(R.string.btn_cancel)).show();
            }
        });
        recyclerView.setAdapter(adapter);

        // check if device is connected
        if (ConnectionDetector.isConnectingToInternet(this)) {
            action = "getMembers";
            new MembersTask().execute();
        }
    }

    /**
     * Requests the next page of members of the current folder, using the last loaded member's user
     * id as cursor; G.currentFolder must be set before this runs.
     */
    public void getMembers() {

        Map<String, String> data = new HashMap<>();
        data.put("AUTHID", AppConfig.getAuthId());
        data.put("guid", G.currentFolder.getId());
        int nId;

        // The first page sends 0; with the list ending in a member whose user id is 12,
        // lastMemberId is 12.
        if (members.size() == 0) {
            nId = 0;

        } else {
            nId = members.get(members.size() - 1).getUser().getId();
        }
        data.put("lastMemberId", String.valueOf(nId));

        ClientApi.createService(NewWebServiceApi.class).getMembers(data).enqueue(new Callback<MembersResponse>() {
            @Override
            public void onResponse(Call<MembersResponse> call, Response<MembersResponse> response) {
                if (response.isSuccessful()) {
                    MembersResponse res = response.body();
                    // Status 1 with members appends them. Status 1 with none shows the empty text
                    // only when nothing is loaded yet. Any other status toasts the server message.
                    if (res.getStatus() == 1) {

                        ArrayList<Member> e = res.getValue();
                        if (e.size() > 0) {

                            emptyText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // With 15 rows shown and 5 arriving, rows 15 to 19 are reported
                            // inserted.
                            int priviousSize = adapter.getItemCount();
                            members.addAll(e);
                            adapter.notifyItemRangeInserted(priviousSize, e.size());
                        } else if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(MembersActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                } else if (response.code() == 401) {
                    Toast.makeText(MembersActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<MembersResponse> call, Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(MembersActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Sends the ids in selectedMemberIds for the current folder to the server and, on status 1,
     * drops selectedMember from the list.
     */
    public void deleteMember() {

        ClientApi.createService(NewWebServiceApi.class).deleteMember(AppConfig.getAuthId(), G.currentFolder.getId(), selectedMemberIds).enqueue(new Callback<DeleteMemberResponse>() {
            @Override
            public void onResponse(Call<DeleteMemberResponse> call, Response<DeleteMemberResponse> response) {
                if (response.isSuccessful()) {

                    DeleteMemberResponse res = response.body();
                    if (res.getStatus() == 1) {
                        Toast.makeText(MembersActivity.this, R.string.msg_deleteMember_success, Toast.LENGTH_SHORT).show();

                        // Removal is by object, while the notifications use the stored click
                        // position. The range-changed call rebinds the rows from that position on
                        // so their bound positions stay current: deleting position 2 of 6 removes
                        // row 2 and rebinds from row 2 onward.
                        members.remove(selectedMember);
                        adapter.notifyItemRemoved(deletePosition);
                        adapter.notifyItemRangeChanged(deletePosition, adapter.getItemCount());

                        if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        // The flag and the member count taken from the response value are written
                        // to the shared folder state in G.
                        G.isFolderChanged = true;
                        G.currentFolder.setMembersCount(res.getValue());
                    } else {
                        Toast.makeText(MembersActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(MembersActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }

            @Override
            public void onFailure(Call<DeleteMemberResponse> call, Throwable t) {
                // Network or parse failures are logged and toasted; the member stays in the list.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(MembersActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }


    /***********************
     * Async Task
     ***************************/
    private class MembersTask extends AsyncTask<Void, Void, Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;


        @Override
        protected void onPreExecute() {
            // Reads the current action, not taskAction; only the first getMembers load shows the
            // progress bar, and a delete never does.
            if (action.equals("getMembers") && loading == true) {
                loading = false;
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The background thread only posts this runnable; both calls queue Retrofit requests,
            // so no network work happens on this thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (taskAction) {
                        case "getMembers":
                            getMembers();
                            break;
                        case "deleteMember":
                            deleteMember();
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
