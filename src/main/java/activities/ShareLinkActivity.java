/*
 * Shows the invite link of G.currentFolder and lets the user send it through a share intent, copy
 * it with a message to the clipboard, or reset it. The message text is built once in onCreate from
 * the user's name and the folder name. The link is read from G.currentFolder at each send or copy.
 * A reset needs confirmation in a WarningDialog; ResetInviteTask then enqueues a Retrofit call
 * whose success stores the new URL in G.currentFolder and shows it again. A 401 sends the user to
 * SignInActivity.
 */
package activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import dialogs.WarningDialog;

import java.util.HashMap;
import java.util.Map;

import me.axbox.app.R;

import models.ResetInviteGuidResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareLinkActivity extends EnhancedActivity {

    private Button sendButton, resetButton;
    private ImageButton copyButton;
    private TextView shareLinkText;
    private ProgressBar progressBar;

    /**
     * Held as a field because the dialog's own button listeners are created in the same expression
     * as the dialog and need to cancel it. Each reset tap replaces it with a new dialog.
     */
    private WarningDialog warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_link);

        sendButton = (Button) findViewById(R.id.btnSend);
        resetButton = (Button) findViewById(R.id.btnReset);
        copyButton = (ImageButton) findViewById(R.id.btnCopy);
        shareLinkText = (TextView) findViewById(R.id.txtShareLink);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Applies the "eras" font to the link text only.
        G.overrideFonts(this, shareLinkText, "eras");

        // set send text; the link is appended when sent or copied, as a reset changes it
        final String message = G.user.getName() + " " + G.user.getFamily() + " " + getString(R.string.share_link_body_1) + " "
                + G.currentFolder.getName() + " " + getString(R.string.share_link_body_2)
                + "\n";
        // set share link
        shareLinkText.setText(G.currentFolder.getInviteUrl());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every tap on send, reset or copy first hides the soft keyboard.
                ShareLinkActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                switch (v.getId()) {

                    case R.id.btnSend:

                        // The message and the current link are joined at tap time, so a link reset
                        // earlier on this screen is the one that gets sent.
                        G.intentMessage(ShareLinkActivity.this, "", getString(R.string.title_share_link), message + G.currentFolder.getInviteUrl(), getString(R.string.share_error_package));
                        break;

                    case R.id.btnReset:

                        // confirm resetting the invite url
                        warningDialog = new WarningDialog(G.currentActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                warningDialog.cancelDialog();

                                progressBar.setVisibility(View.VISIBLE);

                                // Uses the same executor choice by SDK version as the other tasks,
                                // so the reset is not queued behind other AsyncTasks on newer
                                // versions.
                                ResetInviteTask task = new ResetInviteTask();
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    task.execute();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warningDialog.cancelDialog();
                            }
                        });

                        // Touching outside does not dismiss the dialog, so it closes only through
                        // one of its two buttons.
                        warningDialog.setCanceledOnTouchOutside(false);
                        warningDialog.setWarningText(getString(R.string.msg_warning_reset_share_link)).setBtnAcceptText(getString(R.string.btn_accept)).setBtnCancelText(getString(R.string.btn_cancel))
                                .show();
                        break;

                    case R.id.btnCopy:
                        // If getSystemService returns no clipboard, the resulting
                        // NullPointerException becomes an error toast instead of a crash.
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("ShareLink", message + G.currentFolder.getInviteUrl());
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(ShareLinkActivity.this, R.string.msg_share_link_success_copy, Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException e) {
                            Toast.makeText(ShareLinkActivity.this, R.string.msg_share_link_error_copy, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        sendButton.setOnClickListener(listener);
        resetButton.setOnClickListener(listener);
        copyButton.setOnClickListener(listener);
    }

    private class ResetInviteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The request sends the auth id under the uppercase key AUTHID and the folder id under
            // guid.
            Map<String, String> map = new HashMap<String, String>();
            map.put("AUTHID", AppConfig.getAuthId());
            map.put("guid", G.currentFolder.getId());

            NewWebServiceApi api = ClientApi.createService(NewWebServiceApi.class);
            api.resetInviteGuid(map).enqueue(new Callback<ResetInviteGuidResponse>() {
                @Override
                public void onResponse(Call<ResetInviteGuidResponse> call, Response<ResetInviteGuidResponse> response) {

                    // The spinner is hidden on every HTTP response before the result is checked.
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        ResetInviteGuidResponse result = response.body();

                        if (result.getStatus() == 1) {
                            // The new URL is stored first and then the text is refreshed from
                            // G.currentFolder, so the shown, sent and copied links all match.
                            G.currentFolder.setInviteUrl(result.getValue());
                            shareLinkText.setText(G.currentFolder.getInviteUrl());

                            Toast.makeText(ShareLinkActivity.this, getString(R.string.msg_success_reset_share_link), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShareLinkActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else if (response.code() == 401) {
                        Toast.makeText(ShareLinkActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.currentActivity, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(intent);
                        G.currentActivity.finish();
                    }
                }

                @Override
                public void onFailure(Call<ResetInviteGuidResponse> call, Throwable t) {
                    // On failure the spinner is hidden, the exception text is shown, and the link
                    // stays unchanged.
                    progressBar.setVisibility(View.GONE);
                    Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                    Toast.makeText(ShareLinkActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


        }
    }
}
