package com.evtavia.stars.ui;

import static com.evtavia.stars.ui.ContactsGroupsMoreTest.await;
import static com.evtavia.stars.ui.ContactsGroupsMoreTest.call;
import static com.evtavia.stars.ui.ContactsGroupsMoreTest.openGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivania.networking.constant.AppUrl;
import com.canhub.cropper.CropImage;
import com.evtavia.stars.R;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.utils.PermissionUtil;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Group details (PIN and invite, member roles, bookmarks), the video-call member picker and a declined parent request. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsTest {
    /**
     * One application context serves the sign-ups, the clipboard, the cache directory and the
     * permission grants.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by ownersGroup; the bookmark test replaces it after a service restart, because the
     * restarted service holds its own Account object.
     */
    private Account owner;
    private Conversation memberSide;

    /** The owner (the app's account) and a member, both in a new room; returns the owner's side of it. */
    private Conversation ownersGroup() throws Exception {
        // Only the owner is signed in, which makes it the app's account; the member is brought
        // online separately through online(member).
        String member = StandInUser.signUp(app, "secret1");
        owner = ContactsGroupsScreensTest.signIn(StandInUser.signUp(app, "secret1"));
        memberSide = ContactsGroupsMoreTest.groupWith(owner, ContactsGroupsScreensTest.online(member));
        // groupWith hands back the member's conversation, so the owner's side is looked up in the
        // service by the same room JID.
        return ContactsGroupsScreensTest.service.find(owner, memberSide.getJid());
    }

    /**
     * Read from the member's own room state, so a role change made by the owner counts only once
     * the server's update has reached the member.
     */
    private MucOptions.Affiliation membersOwnAffiliation() {
        return memberSide.getMucOptions().getSelf().getAffiliation();
    }

    @After
    public void letTheNextApplicationSetGlidesTag() throws Exception {
        ContactsGroupsScreensTest.forgetGlidesTag();
    }

    @Test
    public void resetPinThenTheCopiedInviteCarriesTheNewPin() throws Exception {
        Conversation group = ownersGroup();
        ConferenceDetailsActivity details = openGroup(ConferenceDetailsActivity.class, group).get();
        TextView pin = details.findViewById(R.id.group_pin_value);
        // The PIN loads asynchronously, so the old value is captured only after the field is
        // filled.
        await(() -> pin.length() > 0);
        String old = pin.getText().toString();
        details.findViewById(R.id.txt_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !old.contentEquals(pin.getText()));
        String shown = pin.getText().toString().trim();
        // The backend's stored PIN must match the one on screen, not just differ from the old one.
        assertEquals(shown, call(AppUrl.GET_STAR_PIN, group.getJid().toString(), "caller_vid", owner.getJid().toString()).get("star_pin").getAsString());

        details.findViewById(R.id.copy).performClick();
        String number = ((TextView) details.findViewById(R.id.group_num_value)).getText().toString().trim();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied invite ends with the room number and PIN, for example number 42 and PIN 1234
        // give a link ending in "/r/42&1234".
        assertTrue(copied, copied.endsWith("/r/" + number + "&" + shown));
    }

    /** Long-presses the member's row on the details screen and taps the item in its context menu. */
    private void memberMenu(ConferenceDetailsActivity details, int item) throws Exception {
        // Member rows are added as the room's user list arrives, so the search repeats until a row
        // tagged with the member's bare JID appears.
        LinearLayout rows = details.findViewById(R.id.muc_members);
        AtomicReference<View> row = new AtomicReference<>();
        await(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (((MucOptions.User) rows.getChildAt(i).getTag()).getJid().equals(memberSide.getAccount().getJid().toBareJid())) {
                    row.set(rows.getChildAt(i));
                }
            }
            return row.get() != null;
        });
        row.get().performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                // Clicking through the adapter's view fires the dialog's item listener as a real
                // tap would.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        // An absent item fails the test outright instead of leaving the role unchanged unnoticed.
        fail("not in the member's menu");
    }

    @Test
    public void memberMenuMakesAdminTakesItBackThenRemovesTheMember() throws Exception {
        Conversation group = ownersGroup();
        ConferenceDetailsActivity details = openGroup(ConferenceDetailsActivity.class, group).get();
        // Each menu action is confirmed by waiting for the member's affiliation to change: admin,
        // then member, then none.
        memberMenu(details, R.id.give_admin_privileges);
        await(() -> membersOwnAffiliation() == MucOptions.Affiliation.ADMIN);
        memberMenu(details, R.id.remove_admin_privileges);
        await(() -> membersOwnAffiliation() == MucOptions.Affiliation.MEMBER);
        memberMenu(details, R.id.remove_from_room);
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        // Removal is guarded by a confirmation dialog, and its text must be the remove_member_msg
        // string.
        assertEquals(details.getString(R.string.remove_member_msg), shadowOf(remove).getMessage().toString());
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> membersOwnAffiliation() == MucOptions.Affiliation.NONE);
        // Once removed, the member's side no longer counts itself as in the room.
        assertFalse(memberSide.getMucOptions().online());
    }

    /** The account's bookmarks as its private storage on prosody holds them. */
    private static String storedBookmarks(Account account) throws Exception {
        AtomicReference<String> stored = new AtomicReference<>();
        IqPacket get = new IqPacket(IqPacket.TYPE.GET);
        // A private XML storage get for storage:bookmarks; the whole response stanza is returned
        // as a string and checked for room JIDs by substring.
        get.addChild("query", "jabber:iq:private").addChild("storage", "storage:bookmarks");
        account.getXmppConnection().sendIqPacket(get, (a, response) -> stored.set(response.toString()));
        await(() -> stored.get() != null);
        return stored.get();
    }

    @Test
    public void optionsMenuSavesTheBookmarkOnTheServerThenDeletesIt() throws Exception {
        Conversation group = ownersGroup();
        // A second room, bookmarked directly through the service, shows that deleting one room's
        // bookmark leaves the other's in place.
        Jid other = ContactsGroupsMoreTest.groupWith(owner, memberSide.getAccount()).getJid();
        ContactsGroupsScreensTest.service.createConferenceBookmark(ContactsGroupsScreensTest.service.find(owner, other));
        ConferenceDetailsActivity details = openGroup(ConferenceDetailsActivity.class, group).get();
        Menu menu = shadowOf(details).getOptionsMenu();
        details.onOptionsItemSelected(menu.findItem(R.id.action_save_as_bookmark));
        // a second save (creating a group saves one already) adds none that the delete would leave
        details.onOptionsItemSelected(menu.findItem(R.id.action_save_as_bookmark));
        assertTrue(storedBookmarks(owner).contains(group.getJid().toBareJid().toString()));
        details.onOptionsItemSelected(menu.findItem(R.id.action_delete_bookmark));
        assertFalse(storedBookmarks(owner).contains(group.getJid().toBareJid().toString()));
        // Saving again after the delete must still keep the other room's bookmark on the server.
        details.onOptionsItemSelected(menu.findItem(R.id.action_save_as_bookmark));
        assertTrue(storedBookmarks(owner).contains(other.toString()));

        // after a restart the account reads its bookmarks from the server; the delete keeps the other room's
        ContactsGroupsScreensTest.service.onDestroy();
        ContactsGroupsScreensTest.startService();
        owner = ContactsGroupsScreensTest.service.findAccountByJid(owner.getJid());
        await(() -> owner.hasBookmarkFor(group.getJid()));
        details = openGroup(ConferenceDetailsActivity.class, group).get();
        details.onOptionsItemSelected(shadowOf(details).getOptionsMenu().findItem(R.id.action_delete_bookmark));
        String stored = storedBookmarks(owner);
        assertFalse(stored.contains(group.getJid().toBareJid().toString()));
        assertTrue(stored.contains(other.toString()));
        // The local list must drop the room too, not only the server's storage.
        assertFalse(owner.hasBookmarkFor(group.getJid().toBareJid()));
    }

    @Test
    public void videoCallPickerTakesAtMostThreeMembers() throws Exception {
        Conversation group = ownersGroup();
        // These three join through the backend alone, so with the owner and the first member the
        // details list reaches five rows.
        for (int i = 0; i < 3; i++) {   // three more members, known to the backend only
            call(AppUrl.GET_GROUP_MEMBERS, StandInUser.signUp(app, "secret1"), "group_name", group.getJid().getLocalpart());
        }
        LinearLayout members = openGroup(ConferenceDetailsActivity.class, group).get().findViewById(R.id.muc_members);
        await(() -> members.getChildCount() == 5);

        LinearLayout rows = openGroup(SelectGroupContactForVideoActivity.class, group).get().findViewById(R.id.muc_members);
        // Four rows means everyone except the owner.
        assertEquals(4, rows.getChildCount());     // the owner is not offered
        // Tapping all four rows selects three; the fourth is refused with the toast and stays
        // unselected.
        for (int i = 0; i < 4; i++) {
            rows.getChildAt(i).performClick();
        }
        assertEquals("You can select upto 3 contacts for video chat.", ShadowToast.getTextOfLatestToast());
        assertFalse(((MucOptions.User) rows.getChildAt(3).getTag()).isSelected());
        // Tapping the first row again unselects it, which frees a slot, so the fourth row can now
        // be selected.
        rows.getChildAt(0).performClick();
        rows.getChildAt(3).performClick();
        assertTrue(((MucOptions.User) rows.getChildAt(3).getTag()).isSelected());
    }

    /** Reads a picked image file with BitmapFactory: the platform's file decoder fails under Robolectric here. */
    @Implements(ImageView.class)
    public static class FileImageView extends ShadowView {
        @Implementation
        protected Drawable getDrawableFromUri(Uri uri) {
            // The view's resources are taken from realView and the file is decoded straight from
            // the URI's path.
            return new BitmapDrawable(realView.getResources(), BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    @Config(shadows = FileImageView.class)
    public void croppedGroupPhotoIsUploadedStoredOnTheBackendAndAnnouncedToTheMember() throws Exception {
        Conversation group = ownersGroup();
        // Granted in advance so the photo tap is not stopped at a permission check; the next
        // started activity is then taken to be the cropper.
        shadowOf((Application) app).grantPermissions(PermissionUtil.PermissionList.readMedia());
        ActivityController<ConferenceDetailsActivity> details = openGroup(ConferenceDetailsActivity.class, group);
        details.get().findViewById(R.id.group_photo).performClick();
        Intent crop = shadowOf(details.get()).getNextStartedActivity();
        File png = new File(app.getCacheDir(), "cropped.png");
        // A new 8 by 8 RGB image is all zero pixels, so it writes a black PNG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        CropImage.ActivityResult cropped = new CropImage.ActivityResult(null, Uri.fromFile(png), null, new float[0], null, 0, null, 1);
        // The crop result points at that PNG and is delivered back to the intent the tap started.
        shadowOf(details.get()).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped));
        // Pausing and resuming lets the activity act on the delivered result before the backend is
        // polled.
        details.pause().resume();
        AtomicReference<String> photo = new AtomicReference<>();
        await(() -> {
            // Polls the backend until it holds an image id for the room.
            photo.set(call(AppUrl.VCLIK_PROFILE_IMAGE_ID, owner.getJid().toString(), "i", group.getJid().toBareJid().toString()).get("image_id").getAsString());
            return !photo.get().isEmpty();
        });
        // The member must receive an event naming that id, for example id abc gives
        // "group_pic_changed|||abc".
        await(() -> ("group_pic_changed|||" + photo.get()).equals(ContactsGroupsMoreTest.lastEvent(memberSide)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // decodes the photo for real
    public void groupPhotoKeptAsAPlainPathShowsInTheDetailsAndTheHomeList() throws Exception {
        Conversation group = ownersGroup();
        String path = ContactsGroupsScreensTest.service.getFileBackend().getAvatarPath(group.getJid().getLocalpart() + ".png");
        // The file is all black, so a black pixel at (0, 0) proves the real photo was decoded
        // rather than a placeholder.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(path));
        group.setAttribute("avatar", path);     // as AvatarDownloadUtil keeps a downloaded photo
        ImageView photo = openGroup(ConferenceDetailsActivity.class, group).get().findViewById(R.id.group_photo);
        assertEquals(Color.BLACK, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0));
        // The home list gets the same photo from the avatar service at size 48.
        assertEquals(Color.BLACK, ContactsGroupsScreensTest.service.getAvatarService().get(group, 48).getPixel(0, 0));
    }

    @Test
    public void homeListDeclinesAParentRequest() throws Exception {
        // The helper presses the decline button on the home list's parent request and returns the
        // status the backend recorded.
        assertEquals("declined", ContactsGroupsMoreTest.answerParentRequest(R.id.decline_button));
    }
}
