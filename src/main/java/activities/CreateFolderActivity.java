/*
 * Collects a folder name, sends it to the server as a create-album request and, on success, opens
 * the member screen for the new folder. A Next tap checks connectivity and the name field,
 * disables the button, then runs CreateAlbumTask. That task's background step only posts
 * createAlbum back to the UI thread, where Retrofit enqueues the call. Both Retrofit callbacks
 * re-enable Next. A reply with status 1 clears G.photos and sets G.currentFolder before leaving,
 * and a 401 sends the user to sign-in.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import controllers.CustomTextInputLayout;

import java.util.HashMap;
import java.util.Map;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.FolderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateFolderActivity extends EnhancedActivity {
    private LinearLayout layHolder;
    private CustomTextInputLayout nameLayout;
    private Button nextButton;
    /**
     * Set to "createAlbum" just before the task runs. The task's posted runnable compares against
     * it before calling createAlbum, so it must be non-null by then.
     */
    private String pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder);

        layHolder = (LinearLayout) findViewById(R.id.layHolder);
        nameLayout = (CustomTextInputLayout) findViewById(R.id.ctilName);
        nextButton = (Button) findViewById(R.id.btnNext);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btnNext:
                        // Connectivity is checked first, so an offline tap shows a toast without
                        // validating the name.
                        if (!ConnectionDetector.isConnectingToInternet(CreateFolderActivity.this))
                            Toast.makeText(CreateFolderActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        else {
                            if (validateName()) {
                                pendingAction = "createAlbum";
                                // One folder per tap: Next waits for the reply.
                                nextButton.setEnabled(false);
                                new CreateAlbumTask().execute();
                            }
                        }
                        break;
                }
            }
        };

        nextButton.setOnClickListener(onClickListener);

        nameLayout.requestFocus();
        // Registers an empty check on the name field with the folder-name error text. validateName
        // later asks the same field for its result.
        nameLayout.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_folder_name_emptyError));
    }

    /**
     * Passes through the field's own validation. False leaves Next enabled and sends nothing.
     */
    private boolean validateName() {
        if (!nameLayout.checkValidate())
            return false;

        return true;
    }

    /**
     * Builds a form map of the auth id, the typed name and an empty description, then enqueues it.
     * Retrofit's Android callbacks run on the main thread, so they can touch views and start
     * activities directly.
     */
    public void createAlbum() {
        Map<String, String> data = new HashMap<>();
        data.put("AUTHID", AppConfig.getAuthId());
        data.put("name", nameLayout.getText());

        String desc = "";
        data.put("description", desc);

        NewWebServiceApi newWebServiceApi = ClientApi.createService(NewWebServiceApi.class);
        Call<FolderResponse> folderResponseCall = newWebServiceApi.createAlbum(data);
        folderResponseCall.enqueue(new Callback<FolderResponse>() {
            @Override
            public void onResponse(Call<FolderResponse> call, retrofit2.Response<FolderResponse> response) {
                nextButton.setEnabled(true);
                if (response.isSuccessful()) {
                    FolderResponse folderResponse = response.body();
                    // Status 1 in the body marks success. Any other status shows the server's
                    // message and stays here, so the user can tap Next again.
                    if (folderResponse.getStatus() == 1) {
                        G.photos.clear();
                        G.currentFolder = folderResponse.getValue();
                        G.isFolderChanged = true;
                        // The extra tells the member screen to go on to the folder. finish removes
                        // this screen from the back stack.
                        Intent intent = new Intent(G.currentActivity, AddMembersActivity.class);
                        intent.putExtra("EXTRAS_NEXT_ACTION", "goToFolder");
                        startActivity(intent);
                        finish();

                    } else {

                        Toast.makeText(CreateFolderActivity.this, folderResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 401) {
                    Toast.makeText(CreateFolderActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                } else {
                    Toast.makeText(CreateFolderActivity.this, R.string.upload_with_error_connect_to_server, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FolderResponse> call, Throwable t) {
                // Network and parsing failures land here. The throwable's message is shown as is.
                nextButton.setEnabled(true);
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(CreateFolderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * doInBackground only posts createAlbum to the UI thread through G.currentActivity. Retrofit's
     * enqueue does the network I/O, and onPreExecute and handleResult are empty.
     */
    private class CreateAlbumTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            return postCreateAlbum(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleResult(aVoid);
        }

        protected Void postCreateAlbum(Void... params) {
            G.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pendingAction.equals("createAlbum"))
                        createAlbum();
                }
            });
            return null;
        }

        protected void handleResult(Void result) {

        }
    }
}
