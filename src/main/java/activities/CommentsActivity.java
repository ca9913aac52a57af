/*
 * Shows the comments for the photo at G.currentPhotoPosition in G.photos, loads more as the list
 * scrolls, and lets the user post and delete comments. Each request goes through the shared action
 * field and CommentTask. CommentTask captures action when it is created and then calls
 * getComments, postComment, deleteComment or photoEntity on the UI thread. Each of these sends a
 * Retrofit request and updates the list and views in its callback. A post clears the list, reloads
 * it and sets refreshAfterPost so that the reload is followed by photoEntity, while a delete calls
 * photoEntity directly; on success that replaces the photo in G.photos and sets G.isFolderChanged.
 * An HTTP 401 from any request sends the user to SignInActivity.
 */
package activities;

import adapters.CommentAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.google.firebase.analytics.FirebaseAnalytics;

import dialogs.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.Comment;
import models.CommentDeleteResponse;
import models.CommentResponse;
import models.CommentsResponse;
import models.PhotoResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsActivity extends EnhancedActivity {

    private FrameLayout holderLayout;
    private LinearLayout contentLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ImageButton sendButton;
    private ImageView arrowImage;
    private EditText commentInput;
    private ProgressBar progressBar, sendProgressBar;
    private LinearLayoutManager layoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    private CommentAdapter adapter;

    /**
     * Both are saved when the delete icon is tapped, so that deleteComment, which runs later once
     * the dialog is accepted, knows which comment to remove and which row to update.
     */
    private Comment selectedComment;
    private int selectedPosition;
    private WarningDialog warningDialog;

    /**
     * Backing list shared with the adapter. getComments appends to it, a successful post clears it
     * before reloading, and its last element's id drives paging.
     */
    private ArrayList<Comment> comments = new ArrayList<>();

    private FirebaseAnalytics analytics;

    /**
     * Names the request the next CommentTask will run; each CommentTask copies it into taskAction
     * when it is constructed.
     */
    public String action = "";

    /**
     * Stays true until the first getComments task starts, so the full-screen progress bar appears
     * only for the initial load.
     */
    private boolean firstLoad = true;
    /**
     * Set after a successful post; while it is true, every successful getComments response starts
     * a photoEntity task. It is cleared only when photoEntity succeeds.
     */
    private boolean refreshAfterPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        analytics = FirebaseAnalytics.getInstance(this);

        holderLayout = findViewById(R.id.layHolder);
        contentLayout = findViewById(R.id.layContent);
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.txtEmptyList);
        sendButton = findViewById(R.id.btnSendComment);
        arrowImage = findViewById(R.id.imgArrow);
        commentInput = findViewById(R.id.edtComment);
        progressBar = findViewById(R.id.progressBar);
        sendProgressBar = findViewById(R.id.pbLoadingButton);

        // Keeps the send button enabled only while the input holds text.
        commentInput.addTextChangedListener(new CommentInputWatcher(commentInput));

        // show the keyboard shortly after the screen is set up
        try {
            // After 500 ms the keyboard is forced open, the input is focused and the send button
            // is disabled to match the empty input.
            G.HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    commentInput.requestFocus();

                    sendButton.setEnabled(false);
                }
            }, 500);
        } catch (NullPointerException e) {
            Log.e("Log Tag", e.getMessage());
        }

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // When scrolling nears the end, another page is requested; getComments works out the next
        // page from the last loaded comment id, so page and totalItemsCount are not used.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                action = "getComments";
                new CommentTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new CommentAdapter<>(this, comments);
        // Item taps do nothing; only the delete control acts.
        adapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Comment comment, int position) {
            }
        });
        adapter.setOnDeleteClickListener(new CommentAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(Comment comment, int position) {
                selectedPosition = position;
                selectedComment = comment;

                // Accepting the dialog starts the delete and cancelling just closes it; outside
                // touches are ignored, so one of the two buttons must be pressed.
                warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningDialog.cancelDialog();
                        action = "deleteComment";
                        new CommentTask().execute();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningDialog.cancelDialog();
                    }
                });
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialog.setWarningText(getString(R.string.msg_warning_delete_comment))
                        .setImageResource(R.drawable.ic_delete_comment)
                        .setBtnAcceptText(getString(R.string.btn_accept))
                        .setBtnCancelText(getString(R.string.btn_cancel))
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is not sent; for example "  " trims to an empty string and
                // the tap is ignored.
                if (v.getId() == R.id.btnSendComment)
                    if (!commentInput.getText().toString().trim().equals("")) {
                        closeKeyboard(commentInput);
                        // Swaps the arrow for a spinner and disables the button until
                        // postComment's callback restores them.
                        sendProgressBar.setVisibility(View.VISIBLE);
                        arrowImage.setVisibility(View.INVISIBLE);
                        sendButton.setEnabled(false);
                        action = "postComment";
                        new CommentTask().execute();
                    }
            }
        };
        sendButton.setOnClickListener(listener);

        // The first load is requested only when online; offline, the screen stays as laid out and
        // no request is made.
        if (ConnectionDetector.isConnectingToInternet(this)) {
            action = "getComments";
            new CommentTask().execute();
        }
    }

    /**
     * Asks for the comments after the last loaded one. An empty list sends lastCommentId 0, and if
     * the loaded list ends with a comment of id 57, the request carries "57".
     */
    public void getComments() {
        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("photoId", G.photos.get(G.currentPhotoPosition).getId());
        int lastCommentId;
        if (comments.size() == 0) {
            lastCommentId = 0;
        } else {
            lastCommentId = comments.get(comments.size() - 1).getId();
        }
        params.put("lastCommentId", String.valueOf(lastCommentId));
        Call<CommentsResponse> call = newWebServiceApi.getComments(params);

        call.enqueue(new Callback<CommentsResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommentsResponse> call, @NonNull Response<CommentsResponse> response) {
                if (response.isSuccessful()) {
                    CommentsResponse commentsResponse = response.body();
                    if (commentsResponse.getStatus() == 1) {
                        ArrayList<Comment> newComments = commentsResponse.getValue();
                        // A non-empty page is appended after the current adapter count and
                        // reported as an inserted range, so existing rows are not rebound; when
                        // the list was empty, a full refresh is signalled first.
                        if (newComments.size() > 0) {
                            emptyText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            if (comments.isEmpty()) {
                                adapter.notifyDataSetChanged();
                            }
                            // insertPosition is read before addAll; with 20 rows shown and 10 new
                            // comments, rows 20 through 29 are announced.
                            int insertPosition = adapter.getItemCount();
                            comments.addAll(newComments);
                            adapter.notifyItemRangeInserted(insertPosition, newComments.size());
                        } else {
                            // An empty page shows the empty text only when the adapter holds
                            // nothing; at the end of a longer list it changes nothing.
                            if (adapter.getItemCount() == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        Toast.makeText(CommentsActivity.this, commentsResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // This runs after every successful HTTP response whatever its status, so the
                    // reload after a post is followed by a photo refresh.
                    if (refreshAfterPost) {
                        action = "photoEntity";
                        new CommentTask().execute();
                    }
                } else {
                    // A 401 gets the same sign-in redirect as the other requests; other error
                    // codes are dropped without a message.
                    if (response.code() == 401) {
                        Toast.makeText(CommentsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommentsResponse> call, @NonNull Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(CommentsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the input text exactly as typed, untrimmed, with the id of the photo at
     * G.currentPhotoPosition.
     */
    public void postComment() {
        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        Map<String, String> params = new HashMap<>();
        params.put("AUTHID", AppConfig.getAuthId());
        params.put("photoId", G.photos.get(G.currentPhotoPosition).getId());
        params.put("body", commentInput.getText().toString());
        Call<CommentResponse> call = newWebServiceApi.postComment(params);

        call.enqueue(new Callback<CommentResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommentResponse> call, @NonNull Response<CommentResponse> response) {
                // The send controls are restored for every HTTP response before its content is
                // examined.
                sendProgressBar.setVisibility(View.GONE);
                sendButton.setEnabled(true);
                arrowImage.setVisibility(View.VISIBLE);
                if (response.isSuccessful()) {
                    CommentResponse commentResponse = response.body();
                    if (commentResponse.getStatus() == 1) {
                        // A status of 1 with no returned value does nothing more: the input keeps
                        // its text and no reload runs.
                        if (commentResponse.getValue() != null) {
                            // firebase analytics
                            Bundle params = new Bundle();
                            // Logs a "comment" analytics event with the user id, the photo id and
                            // an "add comment" status; the delete path logs the same event name
                            // with "delete comment".
                            params.putString("user_id", String.valueOf(G.user.getId()));
                            params.putString("photo_id", G.photos.get(G.currentPhotoPosition).getId());
                            params.putString("status", "add comment");
                            analytics.logEvent("comment", params);

                            // update UI
                            commentInput.setText("");
                            // When the scroll listener has counted as many items as the photo's
                            // stored comment count, for example 15 of 15, its state is reset
                            // before the list is rebuilt.
                            if (scrollListener.getTotalItemsCount() == G.photos.get(G.currentPhotoPosition).getCommentsCount())
                                scrollListener.resetState();

                            // Clearing comments makes the next getComments send lastCommentId 0,
                            // so the list is loaded again from the start, and the adapter hears of
                            // the change through notifyDataSetChanged when that page is non-empty.
                            // refreshAfterPost makes the reload follow up with photoEntity.
                            refreshAfterPost = true;
                            comments.clear();
                            action = "getComments";
                            new CommentTask().execute();
                        }
                    } else {
                        Toast.makeText(CommentsActivity.this, commentResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.code() == 401) {
                        Toast.makeText(CommentsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommentResponse> call, @NonNull Throwable t) {
                sendProgressBar.setVisibility(View.GONE);
                sendButton.setEnabled(true);
                arrowImage.setVisibility(View.VISIBLE);
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(CommentsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void deleteComment() {
        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        // The path is built as a string: comment id 42 gives "photo/comment/42?AUTHID=" followed
        // by the auth id.
        Call<CommentDeleteResponse> call = newWebServiceApi.deleteComment("photo/comment/" +
                String.valueOf(selectedComment.getId()) +
                "?AUTHID=" +
                AppConfig.getAuthId());

        call.enqueue(new Callback<CommentDeleteResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommentDeleteResponse> call, @NonNull Response<CommentDeleteResponse> response) {
                if (response.isSuccessful()) {
                    CommentDeleteResponse deleteResponse = response.body();
                    if (deleteResponse.getStatus() == 1) {
                        // firebase analytics
                        Bundle params = new Bundle();
                        params.putString("user_id", String.valueOf(G.user.getId()));
                        params.putString("photo_id", G.photos.get(G.currentPhotoPosition).getId());
                        params.putString("status", "delete comment");
                        analytics.logEvent("comment", params);

                        Toast.makeText(CommentsActivity.this,
                                R.string.msg_success_delete_comment,
                                Toast.LENGTH_SHORT).show();
                        // Removes by object, then reports the removed row and a changed range from
                        // that row on, using the position saved when the delete icon was tapped.
                        comments.remove(selectedComment);
                        adapter.notifyItemRemoved(selectedPosition);
                        adapter.notifyItemRangeChanged(selectedPosition, adapter.getItemCount());

                        // Removing the last comment switches the screen to its empty state.
                        if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }

                        // Refreshes the photo directly rather than through refreshAfterPost, so
                        // its entry in G.photos is replaced by the server's copy after the delete.
                        photoEntity();

                    } else {
                        Toast.makeText(CommentsActivity.this, deleteResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.code() == 401) {
                        Toast.makeText(CommentsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommentDeleteResponse> call, @NonNull Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(CommentsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void photoEntity() {
        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        // The request path has the form "PhotoEntity?id=" plus the photo id, then "&AUTHID=" plus
        // the auth id.
        Call<PhotoResponse> call = newWebServiceApi.photoEntity("PhotoEntity" +
                "?id=" +
                G.photos.get(G.currentPhotoPosition).getId() +
                "&AUTHID=" +
                AppConfig.getAuthId());

        call.enqueue(new Callback<PhotoResponse>() {
            @Override
            public void onResponse(@NonNull Call<PhotoResponse> call, @NonNull Response<PhotoResponse> response) {
                if (response.isSuccessful()) {
                    PhotoResponse photoResponse = response.body();
                    // Status 1 replaces the photo at G.currentPhotoPosition, flags
                    // G.isFolderChanged and ends the post-refresh cycle by clearing
                    // refreshAfterPost.
                    if (photoResponse.getStatus() == 1) {
                        refreshAfterPost = false;
                        G.isFolderChanged = true;
                        G.photos.set(G.currentPhotoPosition, photoResponse.getValue());
                    } else {
                        Toast.makeText(CommentsActivity.this, photoResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.code() == 401) {
                        Toast.makeText(CommentsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<PhotoResponse> call, @NonNull Throwable t) {
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(CommentsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Every back press returns RESULT_OK with an empty Intent, then finishes through
        // supportFinishAfterTransition before the default back handling runs.
        closeKeyboard(commentInput);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        supportFinishAfterTransition();
        super.onBackPressed();
    }

    /**
     * Switches the send button by the input's length alone: any character, even a space, enables
     * it, while the click handler still skips whitespace-only text.
     */
    private class CommentInputWatcher implements TextWatcher {

        private View watchedView;

        private CommentInputWatcher(View v) {
            watchedView = v;
        }

        public void afterTextChanged(Editable editable) {
            if (commentInput.getText().toString().length() > 0)
                sendButton.setEnabled(true);
            else
                sendButton.setEnabled(false);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CommentTask extends AsyncTask<Void, Void, Void> {
        // The action as it was when this task was made; a later assignment starts its own task.
        private final String taskAction = action;


        @Override
        protected void onPreExecute() {
            // Checks the shared action field; while firstLoad is true, the first getComments run
            // shows the full-screen progress bar and clears the flag.
            if (action.equals("getComments") && firstLoad) {
                firstLoad = false;
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return dispatchAction(voids);
        }

        // Runs the requested action on the UI thread
        private Void dispatchAction(Void... voids) {
            CommentsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Switches on the value captured at construction; unknown values do nothing.
                    switch (taskAction) {
                        case "getComments":
                            getComments();
                            break;
                        case "postComment":
                            postComment();
                            break;
                        case "deleteComment":
                            deleteComment();
                            break;
                        case "photoEntity":
                            // photoEntity is called only when G.currentPhotoPosition is not
                            // negative, because it reads G.photos at that index.
                            if (G.currentPhotoPosition >= 0)
                                photoEntity();
                            break;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            // Passes the null result to consumeResult, an empty hook.
            consumeResult(Void);
        }

        protected void consumeResult(Void Void) {
        }
    }
}
