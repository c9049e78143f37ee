/*
 * Gives every service-backed screen one lifecycle. onStart starts and binds the service, or
 * re-registers and reloads if still bound. onStop unregisters and unbinds. onBackendConnected is
 * the one hook where subclasses read service data. A result from a child screen sets a flag that
 * makes the next onResume call that hook again. The remaining methods are shared helpers:
 * navigation intents built from class names, dialogs for editing, errors and alerts, keyboard and
 * clipboard helpers, colours, and the two-tab bottom bar.
 */
package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brivania.common.Logger;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.services.AvatarService;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.DialogCallBack;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.File;

/**
 * Base of every screen that needs the XMPP service. Binds StarsConnect, registers the screen's
 * listener interfaces with it and calls onBackendConnected on each bind and on each return to a
 * screen that stayed bound.
 */
public abstract class XmppActivity extends AppCompatActivity {

    public static String deep_link;

    /**
     * Evaluated per instance, so log lines carry the subclass name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Null until the first bind completes. Helpers that use it, such as hasPgp and avatarService,
     * must not run before onBackendConnected.
     */
    public StarsConnect xmppConnectionService;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect. onStart uses it to choose
     * between binding and re-registering.
     */
    public boolean xmppConnectionServiceBound = false;
    protected Context context;
    protected Activity activity;
    protected int mTheme;
    protected boolean mUsingEnterKey = false;
    public Gson ongoingMessageMediaUploadStatusGSON = new Gson();
    public ImageCacheParams imageCacheParams;
    /**
     * Set by onActivityResult, then consumed and reset by the next onResume.
     */
    private boolean mChildReturned = false;

    public enum Tabs {
        HOME, SETTINGS
    }

    /**
     * Where media thumbnails of this screen are cached on disk.
     */
    public static class ImageCacheParams {
        public final File diskCacheDir;

        ImageCacheParams(File diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be StarsConnect's local binder type for this cast to succeed.
            xmppConnectionService = ((StarsConnect.XmppConnectionBinder) service).getService();
            xmppConnectionServiceBound = true;
            // Listeners are registered before onBackendConnected so the subclass gets service
            // updates from the moment it loads its data.
            registerListeners();
            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until the next bind replaces
            // it.
            xmppConnectionServiceBound = false;
        }
    };

    /**
     * Can run many times for one instance (each bind, each onStart while bound, each child
     * result), so implementations must tolerate repeats, for example by clearing lists before
     * refilling them.
     */
    abstract void onBackendConnected();

    /**
     * Amazon devices have no Play services and get their pushes through ADM.
     */
    public static String getClientType() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? "kindle" : "android";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        // Theme and enter-key choice are read once per creation, so a changed preference takes
        // effect on the next onCreate.
        mTheme = findTheme();
        mUsingEnterKey = usingEnterKey();
        // Thumbnails go to a 'thumbs' folder inside the app's cache directory.
        imageCacheParams = new ImageCacheParams(new File(getCacheDir(), "thumbs"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding is asynchronous, so onBackendConnected arrives later through mConnection. When
        // already bound, listeners and data are refreshed at once.
        if (!xmppConnectionServiceBound) {
            connectToBackend();
        } else {
            registerListeners();
            onBackendConnected();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering comes before unbinding so that the service stops calling back into this
        // screen before the binding ends.
        if (xmppConnectionServiceBound) {
            unregisterListeners();
            unbindService(mConnection);
            xmppConnectionServiceBound = false;
        }
    }

    /**
     * A child screen that did not stop this one (a dialog or a picker) brings its result here;
     * onResume then lets the screen read it as after a bind, once the subclass has stored it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Records only whether the service was bound when the result arrived; if it was not, the
        // coming bind does the reload.
        mChildReturned = xmppConnectionServiceBound;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mChildReturned && xmppConnectionServiceBound) {
            onBackendConnected();
        }
        mChildReturned = false;
    }

    private void connectToBackend() {
        Intent intent = new Intent(this, StarsConnect.class);
        // The service is started as well as bound, so unbinding in onStop does not by itself end
        // it. BIND_AUTO_CREATE creates it if needed.
        intent.setAction("ui");
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void registerListeners() {
        xmppConnectionService.registerListener(this);
    }

    protected void unregisterListeners() {
        xmppConnectionService.unregisterListener(this);
    }

    public void refreshUi() {
        // Callers may be on any thread; subclasses override refreshUiReal, which runs on the main
        // thread.
        runOnUiThread(this::refreshUiReal);
    }

    protected void refreshUiReal() {
    }

    protected String getShareableUri() {
        return null;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    protected int findTheme() {
        try {
            // Falls back to 0, meaning no theme resource, when the component cannot be found.
            return getPackageManager().getActivityInfo(getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    protected boolean usingEnterKey() {
        return getPreferences().getBoolean("display_enter_key", false);
    }

    public boolean useSubjectToIdentifyConference() {
        return getPreferences().getBoolean("use_subject", true);
    }

    public void switchToConversation(Conversation conversation) {
        switchToConversation(conversation, null);
    }

    public void highlightInMuc(Conversation conversation, String nick) {
        switchToConversation(conversation, nick);
    }

    private void switchToConversation(Conversation conversation, String nick) {
        // Opens the conversation screen by uuid and adds 'nick' when one is given. CLEAR_TOP
        // closes the screens above an existing instance, and this screen then finishes.
        Intent intent = screen("ConversationActivity");
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("viewConversation");
        intent.putExtra("conversationUuid", conversation.getUuid());
        if (nick != null) {
            intent.putExtra("nick", nick);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * An intent for one of the app's screens, named so that this base class does not depend on
     * its subclasses.
     */
    private Intent screen(String activity) {
        // Example: 'ProfileActivity' becomes com.evtavia.stars.ui.ProfileActivity, this class's
        // package plus the name. A wrong name fails only when the intent is started.
        return new Intent().setComponent(new ComponentName(this, XmppActivity.class.getPackage().getName() + "." + activity));
    }

    public void openProfileActivity(String jid) {
        Intent intent = screen("ProfileActivity");
        intent.putExtra("contact_details", jid);
        startActivity(intent);
    }

    protected void switchToContactDetails(Contact contact) {
        openProfileActivity(contact.getJid().toBareJid().toString());
    }

    /**
     * Members are added from the group details screen.
     */
    protected void inviteToConversation(Conversation conversation) {
        Intent intent = screen("ConferenceDetailsActivity");
        intent.setAction("view_muc");
        intent.putExtra("uuid", conversation.getUuid());
        startActivity(intent);
    }

    public interface OnValueEdited {
        void onValueEdited(String value);
    }

    /**
     * A dialog to edit one value; the callback gets the new value when it is not blank and
     * differs from the old one.
     */
    protected void quickEdit(final String previousValue, final OnValueEdited callback) {
        final EditText editor = new EditText(this);
        editor.setText(previousValue);
        new AlertDialog.Builder(this)
                .setView(editor)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String value = editor.getText().toString();
                    // Example: with previous 'abc', typing 'abc' or only spaces does nothing;
                    // typing ' abcd' calls back with ' abcd', untrimmed.
                    if (!value.trim().isEmpty() && !value.equals(previousValue)) {
                        callback.onValueEdited(value);
                    }
                })
                .create().show();
    }

    public boolean hasPgp() {
        // Needs the service bound; see xmppConnectionService.
        return xmppConnectionService.getPgpEngine() != null;
    }

    /**
     * Without an OpenPGP provider there is no key to announce, so the user is asked to install
     * one.
     */
    public void announcePgp(Account account, Conversation conversation) {
        showInstallPgpDialog();
    }

    public void showInstallPgpDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.install_openkeychain)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.pgp_install, (dialog, which) -> {
                    try {
                        // If no app can handle the store link, startActivity throws; the exception
                        // is only printed and the dialog closes.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=org.sufficientlysecure.keychain")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .create().show();
    }

    protected void displayErrorDialog(final int errorCode) {
        // Posted to the main thread so that worker threads can report errors. errorCode is a
        // string resource id.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(errorCode)
                .setNeutralButton(R.string.ok, null)
                .create().show());
    }

    protected void appStateUpdate(String state) {
        Logger.trace(TAG, state);
    }

    public AvatarService avatarService() {
        return xmppConnectionService.getAvatarService();
    }

    public int getPixel(int dp) {
        // Example: 16 dp on a density of 2.0 gives 32 px; any fraction is truncated by the int
        // cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public int _getColor(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    public int getOnlineColor() {
        return _getColor(R.color.online_text);
    }

    public int getSecondaryTextColor() {
        return _getColor(R.color.secondary_text);
    }

    public int getWarningTextColor() {
        return _getColor(R.color.warning_text);
    }

    public int getSecondaryBackgroundColor() {
        return _getColor(R.color.secondary_background);
    }

    public int getLightGray() {
        return _getColor(R.color.light_gray_text);
    }

    public void hideKeyboard(boolean force) {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (focus != null) {
            // With a focused view, force hides the keyboard in every case, while HIDE_NOT_ALWAYS
            // leaves a keyboard the user opened explicitly. Without focus, only a forced call
            // hides it, using the decor view's window token.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), force ? 0 : InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (force) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void hideKeyBoard() {
        hideKeyboard(true);
    }

    public boolean isValidEmail(String email) {
        // Surrounding spaces are ignored and null is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public boolean copyTextToClipboard(String text, int labelResId) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns false when the clipboard service is unavailable, and true once the clip is set.
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(labelResId), text));
        return true;
    }

    public void showSnackBar(String message) {
        // String.valueOf turns a null message into the text 'null' instead of failing.
        Snackbar.make(findViewById(android.R.id.content), String.valueOf(message), Snackbar.LENGTH_LONG).show();
    }

    public void showDefaultAlert(Context context, String message, boolean cancelable, DialogCallBack callBack) {
        showDefaultAlertV2(context, null, message, cancelable, callBack);
    }

    public void showDefaultAlertV2(Context context, String title, String message, boolean cancelable,
                                   DialogCallBack callBack) {
        // The OK button only dismisses. callBack.onDismiss runs on any dismissal, including a
        // cancel when the dialog is cancelable.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null);
        // A null or empty title leaves the dialog untitled.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (callBack != null) {
            builder.setOnDismissListener(dialog -> callBack.onDismiss());
        }
        builder.create().show();
    }

    /**
     * Whether the user has set up a way to recover the account (security questions).
     */
    public boolean isRecoverySetup() {
        return AppData.getBoolean(this, "ACCOUNT_SETUP_STATUS");
    }

    /**
     * Wires the two tabs of the bottom bar; the tab of this screen does nothing.
     */
    public void handleTabClick(View bottomBar, final Tabs current) {
        // The bar must contain the tab_home, tab_settings and tab_settings_warning views.
        setTabBg(bottomBar, current);
        bottomBar.findViewById(R.id.tab_home).setOnClickListener(v -> openTab(current, Tabs.HOME));
        bottomBar.findViewById(R.id.tab_settings).setOnClickListener(v -> openTab(current, Tabs.SETTINGS));
    }

    private void openTab(Tabs current, Tabs target) {
        // A tap on the current tab is ignored.
        if (current == target) {
            return;
        }
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a copy, and the
        // transition animation is turned off so tabs switch in place.
        Intent intent = screen(target == Tabs.HOME ? "ConversationActivity" : "InviteManagerActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Marks the current tab; the settings tab carries a warning while recovery is not set up.
     */
    public void setTabBg(View bottomBar, Tabs current) {
        bottomBar.findViewById(R.id.tab_home).setSelected(current == Tabs.HOME);
        bottomBar.findViewById(R.id.tab_settings).setSelected(current == Tabs.SETTINGS);
        // Recovery status is read from stored app data each time, so the warning reflects the
        // latest setup state.
        bottomBar.findViewById(R.id.tab_settings_warning).setVisibility(isRecoverySetup() ? View.GONE : View.VISIBLE);
    }
}
