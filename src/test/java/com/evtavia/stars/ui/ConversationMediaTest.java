/*
 * Robolectric tests that drive the chat screen's attachment buttons, caption dialog and message
 * rows, then check what reaches bob and what the backend keeps. The setup redirects external
 * storage, registers MediaScan under the media store authority, signs bob up, grants media-read
 * permissions and opens a fresh chat from bob. Each send follows the same order: open taps a
 * button and returns the intent it started, answer feeds RESULT_OK back for that intent, caption
 * waits for the preview dialog and presses send, and atBob polls bob's side until the body
 * matches. The row helpers rebind or scroll the list before reading views, because a row only
 * holds current values once the adapter has bound it.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivania.networking.caller.MyOkhttpClient;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.ui.fragment.AudioDialogFragment;
import com.evtavia.stars.ui.fragment.PictureDialogFragment;
import com.evtavia.stars.utils.UploadCallBack;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Media in the chat, alice with bob (see ConversationTestBase): pictures, video, audio, location,
 * received media, a failed upload and link previews. Uploads and downloads go to the backend
 * stand-in, so the tests that need them make alice (and always bob) a user there.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationMediaTest extends ConversationTestBase {

    /**
     * Set anew before every test. One test rebuilds the activity and reassigns both fields, and
     * every helper reads them, so the helpers follow the new screen.
     */
    private ConversationActivity activity;
    /**
     * The group test replaces this with the fragment found under the "conversation" tag.
     */
    private ConversationFragment fragment;

    @Before
    public void openChatWithMediaAllowed() throws Exception {
        // Robolectric's external storage lies under ".../external-cache", and the rows read a path
        // holding "external" as a content URI; a device's ("/storage/emulated/0") holds no such word
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolveSibling("sdcard"));
        // Without this provider, starting a camera intent that carries a file URI gets no answer
        // from the media store.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        // Bob is always registered on the backend, but alice only in the tests that upload or
        // download. refusedUploadIsShownAndRetriedOnTheNextBind depends on her starting unknown.
        signUpOnBackend(bob, ADULT);
        // Granted before the chat opens; no test answers a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // The nanoTime suffix keeps each test's opening message distinct from any left by earlier
        // tests.
        activity = openWithChatFromBob("media " + System.nanoTime());
        fragment = openChat(activity);
    }

    /**
     * The media store's file scan, which Robolectric lacks: a camera intent with a file URI asks it
     * for the file's content URI when started (apps targeting API 29). It answers with the file.
     */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded. Every other operation returns null or 0 and
         * stores nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A small picture, as a gallery or camera leaves it (PNG, or JPEG by its name). */
    private static File picture(File file) throws Exception {
        // Creates missing folders, so nested names such as "gallery/one.png" can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is 40 by 30. A name ending in ".png" is written as PNG and any other name
            // as JPEG at quality 100, so the camera's output path decides the format.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(file.getName().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** A few bytes standing in for a recording: nothing on the way decodes it. */
    private static File recording(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Always the same eight bytes. No test compares these contents; they only need to exist at
        // the path.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return file;
    }

    /** Taps an attachment button; returns the screen it opens. */
    private Intent open(int button) {
        // Every attachment button is looked up in the fragment's view, so the chat must be open
        // first.
        fragment.getView().findViewById(button).performClick();
        // Pops the next started intent, so each call consumes one launch. It yields null if the
        // tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void answer(Intent request, Intent data) {
        // data may be null, as in the camera tests, where the result is the file already written
        // at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** An installed app that handles the intent (camera, maps). */
    private void installAppFor(Intent intent) {
        // Registers a resolve entry for exactly this intent, so package manager queries for it
        // return one app.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "other.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Types the caption in the preview dialog and sends. */
    private void caption(String text) throws Exception {
        // Polls until the dialog is both attached and inflated. dialog() is looked up again on
        // each check because it may appear after the call.
        await(() -> dialog() != null && dialog().getView() != null);
        ((EditText) dialog().getView().findViewById(R.id.ed_caption)).setText(text);
        dialog().getView().findViewById(R.id.action_send).performClick();
    }

    private PictureDialogFragment dialog() {
        return shown(PictureDialogFragment.class);
    }

    /**
     * Returns the first attached fragment of the given class, or null. This lets callers poll for
     * dialogs that open asynchronously.
     */
    private <T extends Fragment> T shown(Class<T> kind) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        return null;
    }

    /** Waits for bob's newest message from alice to match; returns it. */
    private Message atBob(String body) throws Exception {
        // The conversation is looked up once. The condition is then re-evaluated against it until
        // String.matches accepts the whole latest body, not just a part of it.
        Conversation chat = service.find(bob, alice.getJid());
        await(() -> lastBody(chat).matches(body));
        return chat.getLatestMessageNew();
    }

    private Message lastAtAlice() {
        return service.find(alice, bob.getJid()).getLatestMessageNew();
    }

    /** A media message received in the chat, its files' local paths given as stored (JSON). */
    private static Message received(Conversation chat, int type, String body, String paths) {
        Message message = new Message(chat, body, 0, Message.STATUS_RECEIVED, null);
        message.setType(type);
        message.setRelativeFilePath(paths);
        chat.addAll(chat.getMessages().size(), Collections.singletonList(message));
        return message;
    }

    /** The open chat's newest row, bound into the given row view (null: a new one). */
    private View lastRow(View recycled) {
        // updateMessages runs first so the adapter includes messages just added with received.
        // Passing the old row back as recycled exercises the rebind path.
        fragment.updateMessages();
        return fragment.messageListAdapter.getView(fragment.messageListAdapter.getCount() - 1, recycled,
                fragment.getView().findViewById(R.id.messages_view));
    }

    /** The message's row, scrolled into view. */
    private View row(Message message) {
        ListView list = fragment.getView().findViewById(R.id.messages_view);
        int position = 0;
        // Matches by reference, so the very object held by the adapter must be passed in.
        while (fragment.messageListAdapter.getItem(position) != message) {
            position++;
        }
        // Scrolling and then idling 100 ms lets the ListView lay out the row. The child index is
        // the adapter position minus the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String captionOf(Message message) {
        return ((TextView) row(message).findViewById(R.id.media_caption)).getText().toString();
    }

    /** What the backend stand-in keeps under a resource id. */
    private static byte[] stored(String resId) throws Exception {
        // Asks DOWNLOAD_URL for the resource with an id query parameter and returns the raw
        // response body.
        Request get = new Request.Builder().url(AppUrl.DOWNLOAD_URL + "?id=" + resId).build();
        try (Response response = MyOkhttpClient.getClient().newCall(get).execute()) {
            return response.body().bytes();
        }
    }

    @Test
    public void picturesFromGalleryAndCameraReachBob() throws Exception {
        // Registered so the backend accepts alice's upload.
        signUpOnBackend(alice, ADULT);
        File one = picture(new File(activity.getCacheDir(), "gallery/one.png"));
        // Two picked pictures travel in one ClipData: the first from newRawUri with an empty
        // label, the second added as another item.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(one));
        picked.addItem(new ClipData.Item(Uri.fromFile(picture(new File(activity.getCacheDir(), "gallery/two.png")))));
        Intent data = new Intent();
        data.setClipData(picked);
        answer(open(R.id.attach_gallery), data);
        caption("beach day");
        Message beach = lastAtAlice();
        assertEquals("beach day", captionOf(beach));
        // The split is on runs of spaces, colons and pipes. "image_send_request id:A|||B
        // title:beach day" becomes [image_send_request, id, A, B, title, beach, day], so index 2
        // is A, the first picture's id.
        String ids = atBob("image_send_request id:\\w+\\|\\|\\|\\w+ title:beach day").getBody().split("[ :|]+")[2];
        // Checked again after bob received the message, to show the caption survives the finished
        // upload.
        assertEquals("beach day", captionOf(beach));
        // The backend holds the first picture byte for byte as it was picked.
        assertArrayEquals(Files.readAllBytes(one.toPath()), stored(ids));
        // A thumbnail is written into a ".thumb" folder beside the source file, under the same
        // name.
        assertTrue(new File(one.getParentFile(), ".thumb/one.png").exists());

        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Intent camera = open(R.id.attach_camera);
        // The test writes the picture at the EXTRA_OUTPUT path the app chose before answering. A
        // null result then points to that file.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        answer(camera, null);
        caption("selfie");
        atBob("image_send_request id:\\w+ title:selfie");

        // after a restart the rows are made anew from the stored messages
        Conversation chat = service.find(alice, bob.getJid());
        // Empties the in-memory list and reloads up to 50 messages from the database, then builds
        // a new activity to imitate a restart.
        chat.getMessages().clear();
        chat.addAll(0, service.databaseBackend.getMessages(chat, 50));
        fragment = openChat(activity = Robolectric.buildActivity(ConversationActivity.class).setup().get());
        // Index 1 is the beach message, stored after the chat's opening message from bob.
        assertEquals("beach day", captionOf(chat.getMessages().get(1)));
        assertEquals("selfie", captionOf(lastAtAlice()));
        // Rebinding restored rows must not start new uploads, so the activity's upload map stays
        // empty.
        assertTrue("nothing is uploaded again", activity.ongoingMessageMediaUploadStatusHashMap.isEmpty());
    }

    @Test
    public void videosFromGalleryAndCameraReachBobAndPlay() throws Exception {
        signUpOnBackend(alice, ADULT);
        File clip = recording(new File(activity.getCacheDir(), "gallery/clip.mp4"));
        // A single pick arrives as the intent's data, not as ClipData.
        answer(open(R.id.attach_video_gallery), new Intent().setData(Uri.fromFile(clip)));
        caption("party");
        atBob("video_send_request id:\\w+ title:party");

        installAppFor(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        Intent camera = open(R.id.attach_video_camera);
        // The clip is written at the EXTRA_OUTPUT path before the camera answers.
        File shot = recording(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        answer(camera, null);
        caption("live");
        atBob("video_send_request id:\\w+ title:live");
        // Tapping alice's uploaded item opens the player on the local file path, not on a backend
        // URL.
        row(lastAtAlice()).findViewById(R.id.ivUploadItem).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(shot.getPath(), player.getStringExtra("path"));
    }

    @Test
    public void recordedAudioIsSentAndPlays() throws Exception {
        signUpOnBackend(alice, ADULT);
        Intent request = open(R.id.attach_audio);
        // The recorder is started with the request intent, so its result can be fed back to the
        // chat afterwards.
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, request).setup().get();
        // Idling 3.1 seconds makes the recording run past three seconds, which is why alice's body
        // reads "title:0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        recorder.findViewById(R.id.record_button).performClick();
        Intent recorded = shadowOf(recorder).getResultIntent();
        // Robolectric's MediaRecorder writes no file: the microphone's recording is stood in for
        File clip = recording(new File(recorded.getStringExtra("FILE")));
        answer(request, recorded);
        assertEquals("title:0:03", lastBody(service.find(alice, bob.getJid())));
        // Because matches needs the whole body, bob's title here is exactly "0".
        atBob("audio_send_request id:\\w+ title:0");

        row(lastAtAlice()).findViewById(R.id.ivUploadItem).performClick();
        // Runs the posted work that attaches the audio dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clip.getPath(), shown(AudioDialogFragment.class).getArguments().getString("path"));
    }

    @Test
    public void recordingLeftForAnotherScreenIsNotSentWhenItsTimeRunsOut() {
        // Paused straight after setup, as when the user leaves for another screen.
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class).setup().pause().get();
        // 31 seconds passes the recording's time limit while the screen is paused; the recorder
        // must not finish and send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(recorder.isFinishing());
    }

    /**
     * The location picker is another app ("eu.siacs.conversations.location.request") that the chat
     * offers no way to open (its attach menu item is hidden, the panel has no location button), so
     * the picker's answer is delivered as it would come back.
     */
    @Test
    public void locationIsSentAndShownOnAMap() throws Exception {
        // The result goes straight to onActivityResult with the request code the chat uses for
        // this picker, carrying latitude and longitude extras.
        activity.onActivityResult(773, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 12.5).putExtra("longitude", -3.25));
        // The dots are escaped, so the body must be exactly geo:12.5,-3.25.
        atBob("geo:12\\.5,-3\\.25");
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:12.5,-3.25"));
        installAppFor(map);
        row(lastAtAlice()).findViewById(R.id.download_button).performClick();
        // filterEquals compares action, data, type, class and categories but not extras, so only
        // the geo URI and action are checked.
        assertTrue(map.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void receivedPictureIsDownloadedAndOpensFullView() throws Exception {
        signUpOnBackend(alice, ADULT);
        File sunset = picture(new File(activity.getCacheDir(), "bob/sunset.png"));
        // Bob sends the message himself, and then its media goes up through uploadMediasOfMessage
        // with a callback that does nothing.
        Message sent = new Message(service.find(bob, alice.getJid()), "title:sun set", 0);
        sent.setType(8);
        sent.setRelativeFilePath(sunset.getPath());
        service.sendMessage(sent);
        service.uploadMediasOfMessage(new Gson(), activity.getCacheDir().getPath(), bob, "sun set", 5, "image/png",
                new HashMap<>(), new String[] {sunset.getPath()}, sent, new UploadCallBack() {
                    public void complete(String fileType, String resId) { }
                    public void error() { }
                });
        // Alice's copy counts as downloaded once it has the media type and a stored path.
        await(() -> lastAtAlice().getType() == 5 && lastAtAlice().getRelativeFilePath() != null);
        Message got = lastAtAlice();
        // The stored path is JSON mapping a resource id to a local file; the one value is the
        // downloaded copy.
        String path = (String) new Gson().fromJson(got.getRelativeFilePath(), HashMap.class).values().iterator().next();
        assertArrayEquals(Files.readAllBytes(sunset.toPath()), Files.readAllBytes(Paths.get(path)));
        assertEquals("sun set", captionOf(got));

        // The full view receives the local path in IMAGE_LIST. Building it on the next line checks
        // that it starts with that intent.
        row(got).findViewById(R.id.ivDownloadItem).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicFullViewActivity.class.getName(), full.getComponent().getClassName());
        assertArrayEquals(new String[] {path}, full.getStringArrayExtra("IMAGE_LIST"));
        Robolectric.buildActivity(PicFullViewActivity.class, full).setup();
    }

    @Test
    public void receivedVideoKeptAsAContentUriShowsAndPlaysThatUri() throws Exception {
        String uri = "content://media/external/video/media/7";
        // The stored location is a content URI, not a file path.
        received(service.find(alice, bob.getJid()), 6, "video_send_request id:v1 title:", "{\"v1\":\"" + uri + "\"}");
        lastRow(null).findViewById(R.id.ivDownloadItem).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The content URI reaches the player unchanged.
        assertEquals(uri, player.getStringExtra("path"));
    }

    @Test
    public void receivedPictureRowBoundAgainWhileDownloadingKeepsItsItem() throws Exception {
        // A fresh id per run, with no stored paths, so the download is still pending while the row
        // is bound.
        received(service.find(alice, bob.getJid()), 5, "image_send_request id:r" + System.nanoTime() + " title:", null);
        View row = lastRow(null);
        View item = ((ViewGroup) row.findViewById(R.id.message_image_collection)).getChildAt(0);
        // Binding again into the same row while the download is pending must reuse the existing
        // item view rather than replace it.
        lastRow(row);
        assertSame(item, ((ViewGroup) row.findViewById(R.id.message_image_collection)).getChildAt(0));
    }

    @Test
    public void groupPictureFromOneWhoIsNoContactOpensFullView() throws Exception {
        File beach = picture(new File(activity.getCacheDir(), "group/beach.png"));
        // The true argument opens the room as a group. Carol is set only as sender_name and is no
        // contact of alice.
        Conversation group = service.findOrCreateConversation(alice,
                Jid.fromString("pic" + System.nanoTime() + "@conference.messenger.example"), true);
        received(group, 5, "image_send_request id:p1 title:", "{\"p1\":\"" + beach.getPath() + "\"}").setSender_name("carol");
        activity.switchToConversation(group);
        shadowOf(Looper.getMainLooper()).idle();
        // The chat fragment is re-read from the framework FragmentManager under the "conversation"
        // tag after the switch.
        fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
        lastRow(null).findViewById(R.id.ivDownloadItem).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicFullViewActivity.class.getName(), full.getComponent().getClassName());
        // The sender's name reaches the full view even though carol is not in alice's roster.
        assertEquals("carol", full.getStringExtra("sender"));
    }

    @Test
    public void fullViewOpenedOnTheSecondPictureSavesThatOne() throws Exception {
        // A unique name per run, so a file left in the public folder by an earlier run cannot
        // satisfy the check.
        String name = "second" + System.nanoTime() + ".png";
        String[] pictures = {picture(new File(activity.getCacheDir(), "a/first.png")).getPath(),
                picture(new File(activity.getCacheDir(), "a/" + name)).getPath()};
        PicFullViewActivity full = Robolectric.buildActivity(PicFullViewActivity.class, new Intent(activity, PicFullViewActivity.class)
                .putExtra("IMAGE_LIST", pictures).putExtra("RES_CLICKED", name)).setup().get();
        full.onMenuItemSelected(0, new RoboMenuItem(R.id.action_save));
        assertTrue(new File(FileBackend.getConversationsPublicImageDirectoryWithUrl(name)).exists());
    }

    @Test
    public void refusedUploadIsShownAndRetriedOnTheNextBind() throws Exception {
        // alice is no user of the backend yet, so it refuses her upload
        answer(open(R.id.attach_gallery), new Intent().setData(Uri.fromFile(picture(new File(activity.getCacheDir(), "a.png")))));
        caption("later");
        Message sent = lastAtAlice();
        // With alice unknown to the backend, the upload fails and the message is marked
        // STATUS_SEND_FAILED.
        await(() -> sent.getStatus() == Message.STATUS_SEND_FAILED);
        // the row shows it from its next refresh on, which tries again (refused again)
        fragment.refreshListView();
        ImageView mark = row(sent).findViewById(R.id.wait_indicator);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The wait indicator shows the exclamation-mark drawable for a failed send.
        assertEquals(R.drawable.ic_exclamation_mark, shadowOf(mark.getDrawable()).getCreatedFromResId());
        signUpOnBackend(alice, ADULT);
        // Once alice is registered, the next refresh retries the upload and it reaches bob.
        fragment.refreshListView();
        atBob("image_send_request id:\\w+ title:later");
    }

    @Test
    public void linkGetsAPreviewCardFromThePage() throws Exception {
        // Port 0 asks for a free port on the loopback address, so parallel or repeated runs cannot
        // collide.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The page's only content is an og:description meta tag, which becomes the card's
            // title.
            byte[] page = "<html><head><meta property=\"og:description\" content=\"Tide tables\"></head></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tides";
            ((EditText) fragment.getView().findViewById(R.id.textinput)).setText("see " + url);
            fragment.getView().findViewById(R.id.textSendButton).performClick();
            Message sent = lastAtAlice();
            await(() -> sent.urlMetaData != null);
            View card = row(sent).findViewById(R.id.youtube_layout);
            assertEquals(View.VISIBLE, card.getVisibility());
            assertEquals("Tide tables", ((TextView) card.findViewById(R.id.txt_youtube_title)).getText().toString());
            // The card shows only the scheme and host, without port or path.
            assertEquals("http://127.0.0.1", ((TextView) card.findViewById(R.id.txt_youtube_url)).getText().toString());
            card.performClick();
            // Tapping the card opens the full URL, including port and path.
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
