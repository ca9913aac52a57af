/*
 * Lets the user rename the folder held in G.currentFolder. onCreate fills the name field with the
 * folder's current name. The accept button checks connectivity and the field's validation, then
 * starts RenameAlbumTask. That task moves back to the UI thread and calls renameFolder, which
 * sends the auth id, folder id and typed name through a Retrofit enqueue. On status 1 the new name
 * is copied into G.currentFolder, G.isFolderChanged is set and the screen closes; a 401 sends the
 * user to SignInActivity. finish is overridden so every exit also closes the keyboard.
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

public class RenameFolderActivity extends EnhancedActivity {

    /**
     * Selects what RenameAlbumTask does. The accept handler sets it to "renameAlbum" just before
     * running the task, and any other value makes the task do nothing.
     */
    public String action = "";
    private LinearLayout holderLayout;
    private CustomTextInputLayout nameInput;
    private Button cancelButton, acceptButton;
    private ProgressBar progressBar;
    private boolean isRequesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rename_folder);

        holderLayout = (LinearLayout) findViewById(R.id.layHolder);
        nameInput = (CustomTextInputLayout) findViewById(R.id.ctilName);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.btnCancel:
                        finish();
                        break;
                    case R.id.btnAccept:

                        // Connectivity is checked before validation and before the spinner is
                        // shown, so an offline tap only shows a toast.
                        if (!ConnectionDetector.isConnectingToInternet(RenameFolderActivity.this)) {
                            Toast.makeText(RenameFolderActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!isNameValid()) {
                            return;
                        }

                        // The button stays disabled until renameFolder's callback re-enables it,
                        // so repeated taps cannot start a second request while one is pending.
                        progressBar.setVisibility(View.VISIBLE);
                        acceptButton.setEnabled(false);

                        action = "renameAlbum";
                        new RenameAlbumTask().execute();
                        break;
                }
            }
        };

        cancelButton.setOnClickListener(listener);
        acceptButton.setOnClickListener(listener);

        // The empty-name error text is registered first, and then the field is prefilled with the
        // folder's current name, so accepting an unchanged name sends the same name again.
        nameInput.addTextChangedListener().checkEmpty(false, getString(R.string.ctil_folder_name_emptyError));
        nameInput.setText(G.currentFolder.getName());
    }

    /**
     * Returns the field's own validation result; together with the connectivity check, it is the
     * only gate before the rename request.
     */
    private boolean isNameValid() {

        if (!nameInput.checkValidate())
            return false;

        return true;
    }

    private class RenameAlbumTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // renameFolder reads nameInput, which is a view, so it runs on the UI thread. The
            // request does not block here, because enqueue runs it asynchronously and Retrofit on
            // Android delivers the callback on the main thread.
            RenameFolderActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    switch (action) {
                        case "renameAlbum":
                            renameFolder();
                            break;
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {


        }
    }

    private void renameFolder() {
        // A new service instance is built for each call, and the name is read from nameInput at
        // the moment of sending.
        NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
        api.renameAlbum(
                AppConfig.getAuthId(),
                G.currentFolder.getId(),
                nameInput.getText())
                .enqueue(new Callback<BasicResponse>() {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        // Every HTTP response, successful or not, first hides the spinner and
                        // re-enables the button.
                        progressBar.setVisibility(View.GONE);
                        acceptButton.setEnabled(true);

                        if (response.isSuccessful()) {
                            BasicResponse result = response.body();
                            // Status 1 is success. Any other status shows the server's message and
                            // leaves the screen open for another try.
                            if (result.getStatus() == 1) {
                                Toast.makeText(RenameFolderActivity.this, R.string.msg_rename_album_success, Toast.LENGTH_SHORT).show();
                                RenameFolderActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                // The local name is changed only after the server accepts it, and
                                // isFolderChanged marks the folder as modified for any code that
                                // reads the flag.
                                G.currentFolder.setName(nameInput.getText());
                                G.isFolderChanged = true;
                                finish();
                            } else {
                                Toast.makeText(RenameFolderActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (response.code() == 401) {
                            Toast.makeText(RenameFolderActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                        Toast.makeText(RenameFolderActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        acceptButton.setEnabled(true);
                    }
                });
    }

    /**
     * Closes the keyboard for nameInput on every way out, both cancel and a successful rename.
     */
    @Override
    public void finish() {

        super.finish();
        closeKeyboard(nameInput);
    }
}
