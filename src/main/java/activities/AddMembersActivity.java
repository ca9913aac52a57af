/*
 * Shows the current folder's invite link and offers two buttons: Send hands a ready-made
 * invitation message to G.intentMessage, and Next may open FeedActivity for G.currentFolder before
 * closing. It reads G.user and G.currentFolder in onCreate, so both must be set before this screen
 * starts.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import application.G;

import me.axbox.app.R;

/**
 * Brings people into G.currentFolder by sending its invite link. Next either opens the folder's
 * feed (EXTRAS_NEXT_ACTION "goToFolder") or only closes this screen ("finish").
 */
public class AddMembersActivity extends EnhancedActivity {
    private TextView shareLinkText;
    private Button sendButton;
    private Button nextButton;
    /**
     * Any string other than "goToFolder" only closes the screen.
     */
    private String nextAction = "finish";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);

        shareLinkText = (TextView) findViewById(R.id.txtShareLink);
        sendButton = (Button) findViewById(R.id.btnSend);
        nextButton = (Button) findViewById(R.id.btnNext);

        Bundle bundle = getIntent().getExtras();
        // The default is replaced only when the key is present, so a launch without extras keeps
        // "finish".
        if (bundle != null && bundle.containsKey("EXTRAS_NEXT_ACTION"))
            nextAction = bundle.getString("EXTRAS_NEXT_ACTION");

        // The same invitation text as ShareLinkActivity sends.
        final String message = G.user.getName() + " " + G.user.getFamily() + " " + getString(R.string.share_link_body_1) + " "
                + G.currentFolder.getName() + " " + getString(R.string.share_link_body_2)
                + "\n" + G.currentFolder.getInviteUrl();
        // The field shows only the URL, while Send shares the whole message built above, which is
        // made once when the screen is created.
        shareLinkText.setText(G.currentFolder.getInviteUrl());

        // One listener serves both buttons and tells them apart by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSend:
                        G.intentMessage(AddMembersActivity.this, "", getString(R.string.title_share_link), message, getString(R.string.share_error_package));
                        break;
                    case R.id.btnNext:
                        if (nextAction.equals("goToFolder")) {
                            Intent intent = new Intent(AddMembersActivity.this, FeedActivity.class);
                            intent.putExtra("EXTRAS_FOLDER", G.currentFolder);
                            startActivity(intent);
                        }
                        // Runs in both cases, so after the feed is opened this screen leaves the
                        // back stack.
                        finish();
                        break;
                }
            }
        };
        sendButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
    }
}
