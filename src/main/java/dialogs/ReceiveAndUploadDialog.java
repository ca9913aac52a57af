/*
 * Shows a modal folder picker that loads the user's albums from the web service one page at a
 * time. The user can pick a folder, which is passed to the caller's listener, or create a new one.
 * show() builds the dialog, wires the list, the endless-scroll listener, the create button and the
 * back key, then starts the first album fetch and a user fetch together. Each task's background
 * step only enqueues a Retrofit call, and the callbacks then update the shared folders list and
 * the adapter. Paging uses the id of the last loaded folder as its cursor. A 401 reply sends the
 * user to SignInActivity and finishes the current activity.
 */
package dialogs;

import activities.SignInActivity;

import adapters.ReceiveAndUploadFolderAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import controllers.CustomLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import listeners.EndlessRecyclerViewScrollListener;

import me.axbox.app.R;

import models.Folder;
import models.FolderResponse;
import models.FoldersResponse;
import models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceiveAndUploadDialog {

    /**
     * Created only in show(), so cancelDialog() needs show() to have run first.
     */
    Dialog dialog;
    private Context context;
    /**
     * Inflated once in the constructor with no parent and later set as the dialog's content view,
     * so each instance can be shown only once.
     */
    private View view;
    /**
     * May be null; the adapter callback checks it before forwarding a click.
     */
    private OnItemClickListener itemClickListener;

    private LinearLayout emptyListLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Button createFolderButton;
    private TextView warningText;
    private EndlessRecyclerViewScrollListener scrollListener;
    private CustomLinearLayoutManager layoutManager;
    private ReceiveAndUploadFolderAdapter adapter;
    private CreateFolderDialog createFolderDialog;

    public String action = "";

    /**
     * The adapter gets this same list, so the fetch callbacks add rows by appending here and then
     * notifying the adapter. The id of the last element is the paging cursor for the next request.
     */
    private ArrayList<Folder> folders = new ArrayList<>();

    /**
     * Makes only the first album fetch show the progress bar; later page loads run without it.
     */
    private boolean firstLoad = true;

    // parameters
    private boolean canceledOnTouchOutside = true;
    /**
     * Read only in show(). When false it overrides canceledOnTouchOutside and also blocks
     * cancelling with back, so set both through the setters before show().
     */
    private boolean cancelable = true;

    private int pageIndex = 0;

    /**
     * Written by the create dialog's accept callback just before CreateFolderTask starts, and read
     * by that task when it builds the request.
     */
    private String newFolderName = "";

    /**
     * Only inflates the layout and stores arguments; nothing is shown and no request is made until
     * show().
     */
    public ReceiveAndUploadDialog(Context context, OnItemClickListener itemClickListener) {
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_receive_and_upload, null);
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        // A false cancelable then forces both outside-touch and back cancelling off, whatever
        // canceledOnTouchOutside holds.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (!cancelable) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        // The views are looked up on the dialog after setContentView, because they belong to the
        // inflated layout set as its content.
        emptyListLayout = (LinearLayout) dialog.findViewById(R.id.layEmptyList);
        recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        createFolderButton = (Button) dialog.findViewById(R.id.btnCreateFolder);
        warningText = (TextView) dialog.findViewById(R.id.txtWarning);
        // recyclerView
        layoutManager = new CustomLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The page number passed in is ignored. Each load-more call starts a GetAlbumsTask, which
        // takes its cursor from the folders already loaded.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, final RecyclerView view) {
                GetAlbumsTask getAlbumsTask = new GetAlbumsTask();
                // Above API 13 the task goes to the thread pool, so it does not queue behind other
                // AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                    getAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getAlbumsTask.execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // The adapter shares the folders list rather than a copy, which is why the callbacks can
        // change the list and then call notify methods.
        adapter = new ReceiveAndUploadFolderAdapter(context, folders);
        adapter.setOnItemClickListener(new ReceiveAndUploadFolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Folder model, int position) {
                // A row whose position is NO_POSITION is not forwarded, since the click is no
                // longer bound to a valid row.
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(model, position);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        dialog.show();

        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new create dialog is built on every click. It is kept in a field so the cancel
                // listener and CreateFolderTask's success path can close it.
                createFolderDialog = new CreateFolderDialog(context, new CreateFolderDialog.OnAcceptClickListener() {
                    @Override
                    public void onAcceptButtonClickListener(String newName) {
                        // The name is stored before the task starts because CreateFolderTask reads
                        // the field rather than taking a parameter.
                        newFolderName = newName;
                        CreateFolderTask createFolderTask = new CreateFolderTask();
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                            createFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            createFolderTask.execute();
                    }
                }, new CreateFolderDialog.OnCancelClickListener() {
                    @Override
                    public void onCancelButtonClickListener() {
                        createFolderDialog.cancelDialog();
                    }
                });

                // The create dialog can't be closed by touch or back; only its cancel button or a
                // successful creation closes it.
                createFolderDialog.setCanceledOnTouchOutside(false);
                createFolderDialog.setWarningText(context.getString(R.string.msg_enter_folder_name))
                        .setBtnAcceptText(context.getString(R.string.btn_accept))
                        .setBtnCancelText(context.getString(R.string.btn_cancel))
                        .setCancelable(false).show();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                // Back finishes the whole current activity, and returning false leaves the event
                // unconsumed, so the dialog's default back handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    G.currentActivity.finish();
                    return false;
                } else {
                    return false;
                }
            }
        });

        // The first album page and the user fetch start at the same time and don't depend on each
        // other.
        GetAlbumsTask getAlbumsTask = new GetAlbumsTask();
        GetUserTask getUserTask = new GetUserTask();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            getAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            getUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getAlbumsTask.execute();
            getUserTask.execute();
        }
    }

    public void cancelDialog() {
        dialog.dismiss();
    }

    /**
     * Chainable; it only has effect if called before show(), which reads the field once.
     */
    public ReceiveAndUploadDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public ReceiveAndUploadDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * The adapter wrapper reads this field at click time, so a new listener takes effect even
     * after show().
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Refreshes the signed-in user in G.user. The background step only enqueues the request, and
     * the result arrives later in the Retrofit callback.
     */
    private class GetUserTask extends AsyncTask<Void, Void, Void> {

        /**
         * Constructor
         */
        GetUserTask() {
            // Nothing to do
        }

        /**
         * Global initializer. It runs in ui thread
         */
        @Override
        protected void onPreExecute() {
            // Nothing to do
        }

        /**
         * Global executor. It runs in background thread
         *
         * @param params Gets params. It runs in background thread!
         * @return Result of doInBackground
         */
        @Override
        protected Void doInBackground(Void... params) {

            return fetchUser(params);
        }

        /**
         * Global executor. It runs in ui thread
         *
         * @param result Gets result of doInBackground
         */
        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        /**
         * Fetches the current user and stores it in G.user
         *
         * @param params Unused
         * @return always null
         */
        protected Void fetchUser(Void... params) {
            Map<String, String> map = new HashMap<>();
            map.put("AUTHID", AppConfig.getAuthId());

            NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
            Call<UserResponse> call = newWebServiceApi.getUser(map);
            // enqueue returns at once, so the task completes before the reply arrives;
            // onPostExecute therefore has no data to act on.
            call.enqueue(new retrofit2.Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    if (response.isSuccessful()) {
                        final UserResponse userResponse = response.body();
                        // Only status 1 updates G.user; any other status is ignored without a
                        // message.
                        if (userResponse.getStatus() == 1) {
                            G.user = userResponse.getValue();
                        }
                    } else {
                        // A 401 opens SignInActivity with CLEAR_TOP and finishes the current
                        // activity; other HTTP errors are ignored.
                        if (response.code() == 401) {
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
                    // On a network failure the error is logged and its message shown in a long
                    // toast; G.user is left as it was.
                    Toast.makeText(context, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });

            return null;
        }

        /**
         * Handles result of doInBackground
         *
         * @param result Gets result of doInBackground
         */
        protected void onResult(Void result) {
            // Nothing to do
        }
    }

    /**
     * Loads the next page of albums after the last loaded one and appends it to folders. Load-more
     * scrolling and a successful folder creation also start it.
     */
    private class GetAlbumsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Constructor
         */
        GetAlbumsTask() {
            // Nothing to do
        }

        /**
         * Global initializer. It runs in ui thread
         */
        @Override
        protected void onPreExecute() {
            // firstLoad is cleared here, so only the first run of this task shows the progress
            // bar.
            if (firstLoad) {
                firstLoad = false;
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Global executor. It runs in background thread
         *
         * @param params Gets params. It runs in background thread!
         * @return Result of doInBackground
         */
        @Override
        protected Void doInBackground(Void... params) {

            return fetchAlbums(params);
        }

        /**
         * Global executor. It runs in ui thread
         *
         * @param result Gets result of doInBackground
         */
        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        /**
         * Fetches the next page of albums after the last loaded one
         *
         * @param params Unused
         * @return always null
         */
        protected Void fetchAlbums(Void... params) {
            Map<String, String> map = new HashMap<>();
            map.put("AUTHID", AppConfig.getAuthId());
            // An empty list sends "0" to ask for the first page. With N folders loaded, it sends
            // the id of folders.get(N - 1), so the list must keep the server's order.
            map.put("lastAlbumGuid", folders.size() == 0 ? "0" : folders.get(folders.size() - 1).getId());

            NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
            Call<FoldersResponse> call = newWebServiceApi.getAllAlbum(map);
            call.enqueue(new retrofit2.Callback<FoldersResponse>() {
                @Override
                public void onResponse(Call<FoldersResponse> call, Response<FoldersResponse> response) {
                    // The progress bar is hidden on any HTTP reply, successful or not.
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        final FoldersResponse foldersResponse = response.body();
                        if (foldersResponse.getStatus() == 1) {
                            ArrayList<Folder> foldersBody = foldersResponse.getValue();
                            if (foldersBody.size() > 0) {
                                emptyListLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                warningText.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // The list is empty here on the first page or after
                                // CreateFolderTask cleared it. In that case scrolling is enabled
                                // again and the adapter is fully refreshed before rows are added.
                                if (folders.isEmpty()) {
                                    layoutManager.setScrollEnabled(true);
                                    adapter.notifyDataSetChanged();
                                }
                                // The old count is read before addAll so only the new rows are
                                // announced. For example, 10 rows plus a page of 5 gives
                                // notifyItemRangeInserted(10, 5).
                                int curSize = adapter.getItemCount();
                                folders.addAll(foldersBody);
                                adapter.notifyItemRangeInserted(curSize, foldersBody.size());
                            } else {
                                progressBar.setVisibility(View.GONE);
                                // An empty page shows the empty layout only when nothing is loaded
                                // yet. An empty later page leaves the current rows in place.
                                if (adapter.getItemCount() == 0) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    warningText.setVisibility(View.GONE);
                                    emptyListLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A status other than 1 shows the server's message, and the list is
                            // left unchanged.
                            Toast.makeText(context, foldersResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (response.code() == 401) {
                            // Unlike GetUserTask, a 401 here also shows a toast before opening
                            // SignInActivity and finishing the activity.
                            Toast.makeText(context, R.string.upload_with_error_token_for_share_from_gallery, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }
                }

                @Override
                public void onFailure(Call<FoldersResponse> call, Throwable t) {
                    // The progress bar is hidden on failure too, so it never stays visible after a
                    // failed first load.
                    progressBar.setVisibility(View.GONE);
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(context, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });

            return null;
        }

        /**
         * Handles result of doInBackground
         *
         * @param result Gets result of doInBackground
         */
        protected void onResult(Void result) {
            // Nothing to do
        }
    }

    /**
     * Creates an album named newFolderName. On success it reloads the album list from the first
     * page so the new folder appears in server order.
     */
    private class CreateFolderTask extends AsyncTask<Void, Void, Void> {

        /**
         * Constructor
         */
        CreateFolderTask() {
            // Nothing to do
        }

        /**
         * Global initializer. It runs in ui thread
         */
        @Override
        protected void onPreExecute() {
            // Nothing to do
        }

        /**
         * Global executor. It runs in background thread
         *
         * @param params Gets params. It runs in background thread!
         * @return Result of doInBackground
         */
        @Override
        protected Void doInBackground(Void... params) {

            return createAlbum(params);
        }

        /**
         * Global executor. It runs in ui thread
         *
         * @param result Gets result of doInBackground
         */
        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

        /**
         * Creates a new album named newFolderName and reloads the list
         *
         * @param params Unused
         * @return always null
         */
        protected Void createAlbum(Void... params) {
            Map<String, String> map = new HashMap<>();
            map.put("AUTHID", AppConfig.getAuthId());
            map.put("name", newFolderName);
            // The album is always created with an empty description.
            map.put("description", "");

            NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
            Call<FolderResponse> call = newWebServiceApi.createAlbum(map);
            call.enqueue(new Callback<FolderResponse>() {
                @Override
                public void onResponse(Call<FolderResponse> call, Response<FolderResponse> response) {
                    if (response.isSuccessful()) {
                        final FolderResponse folderResponse = response.body();
                        if (folderResponse.getStatus() == 1) {
                            // On success the shared photo list is cleared and the new album
                            // becomes G.currentFolder before the picker reloads.
                            G.photos.clear();
                            G.currentFolder = folderResponse.getValue();

                            createFolderDialog.cancelDialog();
                            // Clearing first makes the next GetAlbumsTask send "0" as the cursor.
                            // The full notify keeps the adapter from pointing at rows that no
                            // longer exist.
                            folders.clear();
                            adapter.notifyDataSetChanged();
                            GetAlbumsTask getAlbumsTask = new GetAlbumsTask();
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                                getAlbumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                getAlbumsTask.execute();
                        } else {
                            // On a non-1 status the create dialog stays open with the server's
                            // message, so the user can try another name.
                            Toast.makeText(context, folderResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (response.code() == 401) {
                            Toast.makeText(context, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }
                }

                @Override
                public void onFailure(Call<FolderResponse> call, Throwable t) {
                    // On failure the create dialog stays open and the folder list is not reloaded.
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(context, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });

            return null;
        }

        /**
         * Handles result of doInBackground
         *
         * @param result Gets result of doInBackground
         */
        protected void onResult(Void result) {
            // Nothing to do
        }
    }

    /**
     * Gets the chosen folder and its adapter position, and only for a position other than
     * NO_POSITION.
     */
    public interface OnItemClickListener {
        void onItemClick(Folder folder, int position);
    }
}
