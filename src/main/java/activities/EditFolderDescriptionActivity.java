/*
 * Edits the description of the folder held in G.currentFolder and saves it through the web
 * service. The field is prefilled from that folder and checked by isInputValid when Accept is
 * tapped, after a connectivity check. A valid tap shows the progress bar, disables Accept, sets
 * action to "editAlbumDescription" and starts FolderDescriptionUpdateTask. That task hops back to
 * the UI thread to call submitDescription, which enqueues the Retrofit call. The callback updates
 * G.currentFolder and finishes only when the server returns status 1. Any other status shows the
 * server's message, and HTTP 401 sends the user to sign-in.
 */
package activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import controllers.CustomTextInputLayout;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.BasicResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditFolderDescriptionActivity extends EnhancedActivity {

    private LinearLayout holderLayout;
    private CustomTextInputLayout descriptionInput;
    private Button cancelButton, acceptButton;
    private ProgressBar progressBar;
    /**
     * Selects which request FolderDescriptionUpdateTask runs; it is assigned just before execute,
     * and an unmatched value makes the task do nothing.
     */
    public String action = "";
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_folder_description);

        holderLayout = (LinearLayout) findViewById(R.id.layHolder);
        descriptionInput = (CustomTextInputLayout) findViewById(R.id.ctilDescription);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        View.OnClickListener clicks = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hide keyboard
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Handle clicks
                switch (v.getId()) {

                    case R.id.btnCancel:
                        // G.currentActivity was set to this screen by EnhancedActivity.onResume,
                        // so Cancel closes it without saving anything.
                        G.currentActivity.finish();
                        break;

                    case R.id.btnAccept:

                        // Check connection
                        if (!ConnectionDetector
                                .isConnectingToInternet(EditFolderDescriptionActivity.this)) {
                            // Without a connection nothing is validated or sent, and the form
                            // stays as typed.
                            Toast.makeText(EditFolderDescriptionActivity.this,
                                    R.string.no_internet_connection,
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            if (isInputValid()) {

                                // Show progress bar
                                progressBar.setVisibility(View.VISIBLE);
                                // Disabled for the length of the request; both onResponse and
                                // onFailure turn it back on.
                                acceptButton.setEnabled(false);

                                action = "editAlbumDescription";
                                new FolderDescriptionUpdateTask().execute();
                            }
                        }
                        break;
                }
            }
        };

        cancelButton.setOnClickListener(clicks);
        acceptButton.setOnClickListener(clicks);

        descriptionInput.addTextChangedListener().checkEmpty(
                false,
                getString(R.string.ctil_folder_description_emptyError));

        // Starts from the folder's current description, so the user edits rather than retypes it.
        descriptionInput.setText(G.currentFolder.getDescription());
    }

    // ====== Check inputs
    private boolean isInputValid() {

        // Check validation
        if (descriptionInput.checkValidate() == false) {
            return false;
        }

        // Only this input is validated, so checkValidate's result decides whether the request is
        // made.
        return true;
    }
    // ====== /Check inputs

    // ====== Submit description
    private void submitDescription() {

        NewWebServiceApi service = ClientApi
                .createService(NewWebServiceApi.class);

        // The folder is addressed by G.currentFolder.getId() at the moment the call is built; the
        // auth id identifies the account.
        Call<BasicResponse> call = service.editAlbumDescription(AppConfig.getAuthId(), G.currentFolder.getId(),
                descriptionInput.getText());

        call.enqueue(new Callback<BasicResponse>() {

            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                // Reset first so that success, rejection and error codes all leave Accept usable.
                progressBar.setVisibility(View.GONE);
                acceptButton.setEnabled(true);

                if (response.isSuccessful()) {
                    BasicResponse result = response.body();

                    // Status 1 means the server stored the text; only then is G.currentFolder
                    // given the same description, keeping the shared model in step with the
                    // server.
                    if (result.getStatus() == 1) {

                        Toast.makeText(EditFolderDescriptionActivity.this, R.string.msg_rename_album_success, Toast.LENGTH_SHORT).show();;

                        // Hide keyboard
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        // Set description to current folder
                        G.currentFolder.setDescription(descriptionInput.getText());

                        // Finish this activity
                        finish();

                    } else { // if result.getStatus() == 1
                        // Any status other than 1 shows the server's message and keeps the screen
                        // open for another try.
                        Toast.makeText(EditFolderDescriptionActivity.this,
                                result.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }

                } else if (response.code() == 401) {
                    // A 401 reply means the auth id is no longer accepted: a token error is shown
                    // and SignInActivity is started with CLEAR_TOP, then this screen is finished.
                    // Other HTTP error codes fall through with only the form reset.
                    Toast.makeText(EditFolderDescriptionActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();

                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                // Called when no HTTP response arrives; the message is logged, shown long, and the
                // form reset.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());

                Toast.makeText(EditFolderDescriptionActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                progressBar.setVisibility(View.GONE);
                acceptButton.setEnabled(true);
            }
        });
    }
    // ====== /Submit description

    // ====== Update task
    private class FolderDescriptionUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {

            // The background thread does no work itself; it queues submitDescription on the main
            // thread, where the views it reads may be touched.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    switch (action) {

                        case "editAlbumDescription":

                            submitDescription();

                            break;
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onPostExecute(Void unused) {

        }
    }
    // ====== /Update task

    @Override
    public void finish() {

        // Calls the base finish, which adds the fade transition, then hides the keyboard using the
        // description input's window.
        super.finish();

        // Hide keyboard
        closeKeyboard(descriptionInput);
    }
}
