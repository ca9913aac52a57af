/*
 * Checks the folder members screen, the invite link screen and joining through an invite link,
 * using accounts made in the test backend. Members are added by switching the signed-in account
 * with signedIn and calling addMemberByGuid with the guid cut from the folder's invite URL. The
 * owner's auth id is then restored, and G.user and G.currentFolder are set before an activity is
 * built, since the screens read them from G. Results are checked both on screen and by reading the
 * folder back through getAlbumDetails.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.FeedActivity;
import activities.HandleLinksActivity;
import activities.HomeActivity;
import activities.MembersActivity;
import activities.SelectSignInMethodActivity;
import activities.ShareLinkActivity;
import activities.SignInActivity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import application.AppConfig;
import application.G;

import me.axbox.app.R;

import models.Folder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MembersTest extends TestBase {

    /**
     * Reads the folder back from the server with the current auth id, so counts and links are what
     * the server holds, not what a screen shows.
     */
    private Folder details(String guid) throws Exception {
        return api().getAlbumDetails(fields("guid", guid)).execute().body().getValue();
    }

    /**
     * Takes whatever follows the last slash: a link ending in /abc gives abc. A link with no slash
     * comes back whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    private static String guidOf(String link) {
        return link.substring(link.lastIndexOf('/') + 1);
    }

    @Test
    public void membersPageAndTheOwnerRemovesOne() throws Exception {
        String owner = signedIn("Owner", "09127000000");
        Folder folder = createFolder("Club");
        for (int i = 1; i <= 11; i++) {
            // Each pass signs in a new account and joins it, so the folder ends with the owner
            // plus eleven members, twelve in all.
            signedIn("Member" + i, "0912700000" + (i % 10) + i);
            api().addMemberByGuid(fields("guid", guidOf(folder.getInviteUrl()))).execute();
        }
        // Signs back in as the owner, using the id signedIn returned, so the delete below is made
        // as the owner.
        AppConfig.setAuthId(owner);
        G.user = api().getUser(fields()).execute().body().getValue();
        G.currentFolder = details(folder.getId());

        MembersActivity members = Robolectric.buildActivity(MembersActivity.class).setup().get();
        RecyclerView list = members.findViewById(R.id.recyclerView);
        // First page of ten members; scrolling near its end brings the remaining two.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        list.scrollToPosition(1);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // A delete put aside with the back key is not sent with the next one.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        clickInDialog(R.id.btnAccept);
        // The wait ends as soon as one member is gone. The settle and exact check after it show
        // the cancelled delete on row 2 was not also sent, which would have left 10.
        waitFor(() -> details(folder.getId()).getMembersCount() <= 11);
        settle();
        assertEquals(11, details(folder.getId()).getMembersCount());
    }

    @Test
    public void shareLinkSendCopyAndReset() throws Exception {
        signedIn("Owner", "09127100000");
        Folder folder = createFolder("Trip");
        // ShareLinkActivity reads the folder from G.currentFolder and shows its invite URL.
        G.currentFolder = details(folder.getId());
        ShareLinkActivity share = Robolectric.buildActivity(ShareLinkActivity.class).setup().get();
        String link = ((TextView) share.findViewById(R.id.txtShareLink)).getText().toString();
        assertEquals(folder.getInviteUrl(), link);

        share.findViewById(R.id.btnSend).performClick();
        // Send hands the link to a chooser intent instead of to a single app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        share.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(link));

        share.findViewById(R.id.btnReset).performClick();
        clickInDialog(R.id.btnAccept);
        // The reset writes the new link back to G.currentFolder, which the wait polls.
        waitFor(() -> !G.currentFolder.getInviteUrl().equals(link));
        assertEquals(details(folder.getId()).getInviteUrl(), G.currentFolder.getInviteUrl());
        share.findViewById(R.id.btnCopy).performClick();
        // A copy made after the reset must carry the new link, not the text of the first copy.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(G.currentFolder.getInviteUrl()));
        // The old link no longer lets anyone in.
        signedIn("Late", "09127100001");
        assertEquals(0, api().addMemberByGuid(fields("guid", guidOf(link))).execute().body().getStatus());
    }

    @Test
    public void inviteLinkJoinsAfterSignIn() throws Exception {
        signedIn("Owner", "09127200000");
        Folder folder = createFolder("Party");
        backend.addAccount("Guest", "Tester", "guest@example.com", "09127200001", "secret1");
        // An empty auth id leaves the app signed out, so following the link has to pass through
        // sign-in first.
        AppConfig.setAuthId("");
        AppConfig.setShowIntro(false);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(folder.getInviteUrl()));
        assertEquals(HandleLinksActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(HandleLinksActivity.class, view).setup();
        SignInActivity signIn = next(SignInActivity.class);
        // The guid from the link is held in G.guid across sign-in, and the join after sign-in
        // depends on it.
        assertEquals(guidOf(folder.getInviteUrl()), G.guid);

        type(signIn, R.id.ctilMobile, "09127200001");
        press(signIn, R.id.btnSendMobile);
        SelectSignInMethodActivity method = next(SelectSignInMethodActivity.class);
        type(method, R.id.ctilPass, "secret1");
        press(method, R.id.btnSignIn);
        // After the password, the link handler runs again, then Home, then the folder's feed; each
        // next call expects the following screen in this order.
        next(HandleLinksActivity.class);
        HomeActivity home = next(HomeActivity.class);
        FeedActivity feed = next(FeedActivity.class);
        assertEquals("Party", ((TextView) feed.findViewById(R.id.txtName)).getText().toString());
        // Two members: the owner and the guest who joined through the link.
        assertEquals(2, details(folder.getId()).getMembersCount());
        assertNotEquals(null, home);
    }
}
