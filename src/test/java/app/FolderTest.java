/*
 * Walks the folder screens against the test backend. It covers creating a folder in two steps,
 * inviting members and opening the feed, saving each settings switch, keeping a member away from
 * the owner's switches, leaving a folder, and renaming and describing one. Each test signs in and
 * prepares the server through TestBase and api(). It sets G.currentFolder where a screen reads its
 * folder from there, then clicks through the activities. Requests finish asynchronously, so
 * results are confirmed on the server with the details helper, polled by waitFor.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.AddMembersActivity;
import activities.CreateFolderActivity;
import activities.EditFolderDescriptionActivity;
import activities.FeedActivity;
import activities.FolderSettingsActivity;
import activities.HomeActivity;
import activities.RenameFolderActivity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import application.AppConfig;
import application.G;

import me.axbox.app.R;

import models.Folder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FolderTest extends TestBase {

    /**
     * Fetches the folder again on every call, so polling loops see the server's latest state.
     */
    private Folder details(String guid) throws Exception {
        return api().getAlbumDetails(fields("guid", guid)).execute().body().getValue();
    }

    @Test
    public void createFolderThenAddMembersThenOpenIt() throws Exception {
        signedIn("Owner", "09124444444");
        createFolder("First");
        // Home lists the first folder and still offers to create another.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView folders = home.get().findViewById(R.id.recyclerView);
        waitFor(() -> folders.getAdapter().getItemCount() == 1);
        home.get().findViewById(R.id.btnCreateFolder).performClick();
        // Home starts the creation screen, which is picked up here as the next started activity.
        CreateFolderActivity create = next(CreateFolderActivity.class);
        // Pressing Next with no name typed must create nothing, so the server still holds only the
        // first folder.
        create.findViewById(R.id.btnNext).performClick();
        // Runs the work the click posted to the main looper before the server is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, api().getAllAlbum(fields()).execute().body().getValue().size());

        type(create, R.id.ctilName, "Holiday");
        create.findViewById(R.id.btnNext).performClick();
        AddMembersActivity add = next(AddMembersActivity.class);
        add.findViewById(R.id.btnSend).performClick();
        // The send button shares the new folder's invite link through a chooser.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(G.currentFolder.getInviteUrl()));

        add.findViewById(R.id.btnNext).performClick();
        // Next opens the feed of the new folder, which is also left in G.currentFolder.
        next(FeedActivity.class);
        assertEquals("Holiday", G.currentFolder.getName());
        // Back on Home, the new folder is listed.
        home.pause().resume();
        waitFor(() -> folders.getAdapter().getItemCount() == 2);
    }

    @Test
    public void settingsSwitchesAreStoredAndRefusedToMembers() throws Exception {
        signedIn("Owner", "09125555555");
        Folder folder = createFolder("Family");
        G.currentFolder = details(folder.getId());
        FolderSettingsActivity settings = Robolectric.buildActivity(FolderSettingsActivity.class).setup().get();
        // The owner can see the upload switch.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.switchAllowUpload).getVisibility());
        // Two switches changed at once each send their own request.
        ((Switch) settings.findViewById(R.id.switchAllowUpload)).setChecked(false);
        ((Switch) settings.findViewById(R.id.switchAllowEditAlbum)).setChecked(true);
        // Both values are polled together because either request may arrive first.
        waitFor(() -> !details(folder.getId()).isAllowUpload() && details(folder.getId()).isAllowEditAlbum());
        ((Switch) settings.findViewById(R.id.switchAllowComment)).setChecked(false);
        waitFor(() -> !details(folder.getId()).isAllowComment());
        ((Switch) settings.findViewById(R.id.switchAllowAddMember)).setChecked(false);
        waitFor(() -> !details(folder.getId()).isAllowAddMember());
        ((Switch) settings.findViewById(R.id.switchNotification)).setChecked(false);
        waitFor(() -> !details(folder.getId()).isNotificationStatus());

        // A member joins; the owner's switch is not his to change.
        String ownerAuth = AppConfig.getAuthId();
        // Add-member is turned back on, after the switch above turned it off, before a member
        // joins with the invite guid.
        api().allowAddMember(fields("guid", folder.getId(), "status", "true")).execute();
        String link = details(folder.getId()).getInviteUrl();
        signedIn("Member", "09125555556");
        api().addMemberByGuid(fields("guid", link.substring(link.lastIndexOf('/') + 1))).execute();
        // Read again as the member sees it, because the settings screen takes its folder from
        // G.currentFolder.
        G.currentFolder = details(folder.getId());
        FolderSettingsActivity memberSettings = Robolectric.buildActivity(FolderSettingsActivity.class).setup().get();
        // A member sees none of the owner's switches nor the share link, and may not rename.
        assertEquals(View.GONE, memberSettings.findViewById(R.id.layAllowUpload).getVisibility());
        assertFalse(memberSettings.findViewById(R.id.btnRename).isEnabled());
        assertEquals(View.GONE, memberSettings.findViewById(R.id.layShareLink).getVisibility());
        ((Switch) memberSettings.findViewById(R.id.switchAllowUpload)).setChecked(true);
        // There is no change to wait for. The main looper is drained, the request is given time to
        // arrive, and the looper is drained again before checking that nothing was stored.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(details(folder.getId()).isAllowUpload());
        // The app's own copy of the folder is unchanged as well.
        assertFalse(G.currentFolder.isAllowUpload());

        // Leaving: the member is no longer in the folder.
        memberSettings.findViewById(R.id.btnLeave).performClick();
        clickInDialog(R.id.btnAccept);
        // Restores the owner's auth id, so the server is read as the owner.
        AppConfig.setAuthId(ownerAuth);
        // The owner is then the folder's only member.
        waitFor(() -> details(folder.getId()).getMembersCount() == 1);
    }

    @Test
    public void renameAndDescribeTheFolder() throws Exception {
        signedIn("Owner", "09126666666");
        Folder folder = createFolder("Old name");
        // The rename and description screens are both built after G.currentFolder is set to the
        // folder they edit.
        G.currentFolder = details(folder.getId());
        RenameFolderActivity rename = Robolectric.buildActivity(RenameFolderActivity.class).setup().get();
        type(rename, R.id.ctilName, "New name");
        rename.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> details(folder.getId()).getName().equals("New name"));

        EditFolderDescriptionActivity describe = Robolectric.buildActivity(EditFolderDescriptionActivity.class).setup().get();
        type(describe, R.id.ctilDescription, "Summer photos");
        describe.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> details(folder.getId()).getDescription().equals("Summer photos"));
        // The global folder is still set after both edits.
        assertNotEquals(null, G.currentFolder);
    }
}
