/*
 * Runs the main chat screen, which is a list of conversations plus one open conversation shown
 * through a ConversationFragment. The two states are switched by view visibility, animations and
 * the showConversation flag. When the service binding is ready, onBackendConnected fills
 * conversationList from the service, restores or picks the selected conversation, replays pending
 * attachments and deep links, and starts the account checks. After that, refreshUiReal and the
 * update callbacks keep the list and the fragment in step. Attachment flows leave with numbered
 * request codes and come back through onActivityResult, usually into a caption dialog that builds
 * and sends an upload message. Broadcast receivers, observers on ConversationViewModel and tagged
 * banner layouts drive the request, verification and network banners.
 */
package com.evtavia.stars.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Blockable;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.QuickMessage;
import com.evtavia.stars.entities.SentRequestModel;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.adapter.ConversationAdapter;
import com.evtavia.stars.ui.fragment.HowWorksHomeBottomSheet;
import com.evtavia.stars.ui.fragment.PictureDialogFragment;
import com.evtavia.stars.ui.fragment.StarsAlertDialog;
import com.evtavia.stars.ui.fragment.UpdateDOBDialogFragment;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.AttachmentType;
import com.evtavia.stars.utils.AvatarDownloadUtil;
import com.evtavia.stars.utils.BranchIOUtil;
import com.evtavia.stars.utils.ConnectionStateUtil;
import com.evtavia.stars.utils.DebugEvents;
import com.evtavia.stars.utils.EmptyResponseCallBack;
import com.evtavia.stars.utils.FirebaseUtil;
import com.evtavia.stars.utils.MediaFileUtils;
import com.evtavia.stars.utils.MessageEvent;
import com.evtavia.stars.utils.PixelUtil;
import com.evtavia.stars.utils.SettingApiCall;
import com.evtavia.stars.utils.UpdateAvailableCallBack;
import com.evtavia.stars.utils.Util;
import com.evtavia.stars.utils.sharedFileHandler;
import com.evtavia.stars.utils.uploadStatus;
import com.evtavia.stars.viewmodel.ConversationViewModel;
import com.evtavia.stars.xmpp.OnUpdateBlocklist;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.listener.ResponseListener;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.java.otr4j.session.SessionStatus;
import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class ConversationActivity extends XmppActivity
		implements StarsConnect.OnAccountUpdate, StarsConnect.OnConversationUpdate, OnUpdateBlocklist, StarsConnect.OnListViewUpdate {

	/**
	 * Created in onCreate, where its LiveData observers are attached. onBackendConnected hands it
	 * the first account and the service before it asks it to load parent requests, verification
	 * status, styles and quick messages.
	 */
	ConversationViewModel viewModel;
	/**
	 * Static flag set to true in onCreateOptionsMenu and cleared in onDestroy. It reports whether
	 * some instance of this screen has built its menu and has not yet been destroyed, without
	 * needing a reference to the activity.
	 */
	public static boolean isConversationShown = false;

	public Conversation getSelectedConversation() {
		return mSelectedConversation;
	}

	public void setSelectedConversation(Conversation mSelectedConversation) {
		this.mSelectedConversation = mSelectedConversation;
	}

	/**
	 * Conversation the fragment shows. showConversationsOverview sets it to null. Menu actions,
	 * attachment flows and isInvalidOperation dereference it, so they rely on a conversation being
	 * selected whenever a conversation pane is open.
	 */
	private Conversation mSelectedConversation = null;

	/**
	 * Registered in onResume for the VIDEO_RECEIVER action. It splits the data extra on the
	 * literal three-bar separator and reads fields only when there are at least four parts, so
	 * "a|||b|||c|||d" qualifies and "a|||b" does not. It reads the selected conversation's
	 * account, so a conversation must be selected when the broadcast arrives.
	 */
	private final BroadcastReceiver videoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("data");
			String[] output = data.split("\\|\\|\\|");
			if (output.length >= 4) {
				String name = output[2];
				String source = mSelectedConversation.getAccount().getJid().toBareJid().toString();
				int status = mSelectedConversation.getMode();
			}
		}
	};

	public List<Conversation> getConversationList() {
		return this.conversationList;
	}

	/**
	 * Final list shared with the adapter created in onCreate. Because both hold the same instance,
	 * changes are made by refilling it through the service in updateConversationList and then
	 * notifying the adapter.
	 */
	private final List<Conversation> conversationList = new ArrayList<>();
	private Toast prepareFileToast;
	private View mContentView;
	TextView txt_action_bar_title;
	View user_status;
	CardView bottomNavigationView;
	/**
	 * Opens the helper conversation when a BOT_RECEIVER broadcast arrives. It is registered in
	 * onResume and unregistered in onDestroy.
	 */
	private final BroadcastReceiver botReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			openBot();
		}
	};
	/**
	 * Opens the chat with the fixed helper address on the first account, creating the conversation
	 * if needed. showConversation is set before hideConversationsOverview, so that method skips
	 * its slide-in animation. switchToConversation then reinitialises the fragment on the UI
	 * thread. An unparsable address, an empty account list (get(0) throws) or any other exception
	 * is swallowed, and the screen stays as it was.
	 */
	private void openBot() {

		try
		{
			Jid jid = Jid.fromString("helper@chat.example",true);

			Conversation conversation = xmppConnectionService.findOrCreateConversation(xmppConnectionService.getAccounts().get(0), jid,
					false);

			ConversationActivity.this.showConversation = true;

			ConversationActivity.this.hideConversationsOverview();
			ConversationActivity.this.switchToConversation(conversation);
		}
		catch (Exception e)
		{

		}

	}
	/**
	 * Returns the screen to the list. The slide-out animation plays only if a conversation was
	 * showing; then the flag is cleared, the notification service is told no conversation is open,
	 * and the selection is cleared. The fragment is reinitialised with null, so it must accept a
	 * null conversation. The title and menu are rebuilt last because both read the flag and the
	 * selection.
	 */
	public void showConversationsOverview() {

		hideKeyboard(true);
		this.mListParent.setVisibility(View.VISIBLE);
		if (showConversation) {
			// Fades from 1 to 0 over 250 ms and moves one full width to the right over 150 ms. The
			// controller's 0.25 delays each child by a quarter of the animation length. The view
			// itself starts only the translate animation, because animation refers to it at that
			// point.
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(250);
			set.addAnimation(animation);

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(150);
			set.addAnimation(animation);

			LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);

			this.mConversationParent.setLayoutAnimation(controller);
			this.mConversationParent.startAnimation(animation);
		}
		this.mConversationParent.setVisibility(View.GONE);
		showConversation = false;

		if (getSupportActionBar() != null) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
		if (xmppConnectionServiceBound) {
			this.xmppConnectionService.getNotificationService().setOpenConversation(null);
			this.xmppConnectionService.getNotificationService().setIsInForeground(false);
		}
		setSelectedConversation(null);
		this.mConversationFragment.reInit(getSelectedConversation());
		updateActionBarTitle();
		invalidateOptionsMenu();
		closeContextMenu();

	}

	/**
	 * Returns an empty string when nothing is selected; otherwise returns the shareable URI of the
	 * selected conversation's account.
	 */
	@Override
	protected String getShareableUri() {
		Conversation conversation = getSelectedConversation();
		if (conversation != null) {
			return conversation.getAccount().getShareableUri();
		} else {
			return "";
		}
	}

	/**
	 * When the content view is a SlidingPaneLayout, closing the pane is all it does. Otherwise the
	 * list is hidden and the conversation pane shown, sliding in from the right only while
	 * showConversation is still false. onConversationClicked, openBot and
	 * handleViewConversationIntent set the flag to true before calling, so from them the pane
	 * appears without animation.
	 */
	public void hideConversationsOverview() {

		if (this.mContentView instanceof SlidingPaneLayout) {
			((SlidingPaneLayout) this.mContentView).closePane();
		} else {
			this.mListParent.setVisibility(View.GONE);
			if (!showConversation) {
				AnimationSet set = new AnimationSet(true);
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(250);
				set.addAnimation(animation);

				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(150);
				set.addAnimation(animation);

				LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);

				this.mConversationParent.setLayoutAnimation(controller);
				this.mConversationParent.startAnimation(animation);
			}
			this.mConversationParent.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Always true here, so the condition in onResume reduces to "the overview is not visible".
	 * Read markers are therefore sent on resume whenever a conversation is open.
	 */
	public boolean isConversationsOverviewHideable() {
		return true;
	}

	/**
	 * Reads only the flag, not the views, so it changes at the moment showConversation changes,
	 * before any animation finishes.
	 */
	public boolean isConversationsOverviewVisible() {
		return !showConversation;
	}

	/**
	 * Set to true in each onCreate and cleared inside onBackendConnected once the one-time startup
	 * work has run with an account present.
	 */
	boolean isFirstLaunch = true;

	/**
	 * Builds the toolbar, banners, fragment and list adapter, then restores saved state.
	 * conversationList is still empty at this point, so selectConversationByUuid cannot match yet;
	 * the saved uuid is kept in mOpenConversationUuid and retried in onBackendConnected. The
	 * LiveData observers registered here receive the results of the requests that
	 * onBackendConnected starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstLaunch = true;
		// The many anonymous listeners in this class use this field instead of
		// ConversationActivity.this, so it must be set before any of them can run.
		context = this;
		setContentView(R.layout.fragment_conversations_overview);
		viewModel = new ViewModelProvider(this).get(ConversationViewModel.class);
		setSupportActionBar(findViewById(R.id.toolbar));

		Util.loadLayout(findViewById(R.id.main_layout));

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// The inflated custom view replaces the default title. updateActionBarTitle writes into
		// txt_action_bar_title from this view as well as setting the bar's own title.
		View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

		getSupportActionBar().setCustomView(mCustomView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		txt_action_bar_title = findViewById(R.id.txt_action_bar_title);
		user_status = findViewById(R.id.user_status);
		user_status.setVisibility(View.GONE);

		bottomNavigationView = findViewById(R.id.bottom_navigation);
		activateLayout = findViewById(R.id.activate_layout);
		txtActivatePending = findViewById(R.id.txt_activate_pending);
		txtActivateView = findViewById(R.id.txtActivateView);
		txtActivatePending.setText(R.string.parent_verification_required);
		txtActivateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ActivateAccountActivity.class);
				startActivity(intent);
			}
		});
		floating_btn = findViewById(R.id.floating_btn);
		pendingReqLayout = findViewById(R.id.pending_req_layout);
		pendingParentReqLayout = findViewById(R.id.parent_req_layout);
		floating_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			 // The how_does_home flag is read from AppData on every tap. Until it is saved, a tap
			 // shows the explainer sheet instead of opening StartConversationNewActivity.
			 if (!AppData.getBoolean(activity, "how_does_home")){
				HowWorksHomeBottomSheet.Companion.showSheet(getSupportFragmentManager());
			} else {
				Intent intent = new Intent(context, StartConversationNewActivity.class);
				startActivity(intent);
			}
			}
		});
		onboard_layout = findViewById(R.id.onboard_layout);
		onboard_layout.setVisibility(View.GONE);
		appStateUpdate("ANDROID_onStart");

		// The keys match those written in onSaveInstanceState. A saved state_panel_open makes the
		// block below call openConversation rather than show the overview, although the selection
		// may stay null until the backend connects. The pending camera URI is restored so a
		// capture that returns after recreation still has its target.
		if (savedInstanceState != null) {
			this.mOpenConversationUuid = savedInstanceState.getString("state_open_conversation", null);
			Logger.d("CONVERSATIONX", "In on create " + this.mOpenConversationUuid);
			Logger.d("CONVERSATIONX", "In on create - List Size " + this.conversationList.size());
			if (this.mOpenConversationUuid != null) {
				selectConversationByUuid(this.mOpenConversationUuid);
			}
			this.showConversation = savedInstanceState.getBoolean("state_panel_open", false);
			String pendingUri = savedInstanceState.getString("state_pending_uri", null);
			if (pendingUri != null) {
				this.mPendingImageUri = Uri.parse(pendingUri);
			}
		}
		mContentView = findViewById(R.id.content_view_spl);
		this.mConversationParent = findViewById(R.id.conversation_parent);
		this.mListParent = findViewById(R.id.list_parent);
		this.mNetworkStatus = findViewById(R.id.network_status);
		this.mConversationFragment = new ConversationFragment();

		// The fragment is registered under the tag "conversation". attachFile and
		// selectEncryptionDialog look it up by that tag, so the tag must match. commit is
		// asynchronous, so the fragment is not attached yet when onCreate continues.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.selected_conversation, mConversationFragment, "conversation");
		transaction.commit();
		this.listView = findViewById(R.id.list);
		this.listAdapter = new ConversationAdapter(this, this.conversationList);
		this.listView.setAdapter(this.listAdapter);

		// With a restored open panel, the conversation views are shown directly. Otherwise
		// showConversationsOverview runs, which also sets the selection to null.
		if (showConversation) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			}
			openConversation();

		} else {
			showConversationsOverview();
		}

		handleTabClick(bottomNavigationView, Tabs.HOME);

		// Applies only when the content view is a SlidingPaneLayout. Parallax, the fade colour and
		// the slide callbacks are all neutralised, so the panel just slides.
		if (this.mContentView instanceof SlidingPaneLayout) {
			SlidingPaneLayout slidingPaneLayout = (SlidingPaneLayout) this.mContentView;
			slidingPaneLayout.setParallaxDistance(0);
			slidingPaneLayout.setShadowResource(R.drawable.es_slidingpane_shadow);
			slidingPaneLayout.setSliderFadeColor(0);
			slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

				@Override
				public void onPanelClosed(View view) {
				}

				@Override
				public void onPanelOpened(View view) {
				}

				@Override
				public void onPanelSlide(View view, float slideOffset) {

				}
			});
		}

		// Looks up the platform's own action bar title view by resource name. If it does not
		// exist, btnTitle is null and setOnClickListener throws; the catch absorbs that and the
		// title is simply not clickable.
		try {

			int android_action_bar_title_id = getResources().getIdentifier("action_bar_title", "id", "android");
			View btnTitle = findViewById(android_action_bar_title_id);
			btnTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openProfileActivity(getSelectedConversation());
				}
			});

		} catch (Exception e) {

		}

		// The update callback body is empty, so a required-update result causes nothing on this
		// screen.
		FirebaseUtil.isServerDownorUpdate(this, new UpdateAvailableCallBack() {

			public void updateRequired(String title, String desc, String btnName) {

			}
		});

		// Each contact the view model reports is marked deleted in the local database. This only
		// happens once the service and its database exist; otherwise the event is dropped, and
		// exceptions are only printed.
		viewModel.getUpdateContact().observe(this, new Observer<Contact>() {
			@Override
			public void onChanged(Contact contact) {
				try {
					if (xmppConnectionService != null && xmppConnectionService.databaseBackend != null) {
						xmppConnectionService.databaseBackend.markContactDeleted(contact);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The layout's tag holds the request count, or null when there are none.
		// onCreateOptionsMenu uses the tag to restore visibility when returning to the overview.
		// The banner is shown at once only if the overview is currently visible.
		viewModel.getParentList().observe(this, new Observer<List<String>>() {
			@Override
			public void onChanged(List<String> jids) {
				if (jids != null && jids.size() > 0) {
					pendingParentReqLayout.setTag(jids.size());
					if (isConversationsOverviewVisible()) {
						pendingParentReqLayout.setVisibility(View.VISIBLE);
					}

					pendingParentReqLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openStartConversationFromFloater();
						}
					});

					LayoutInflater inflater2 = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

					FrameLayout avatarContainer = findViewById(R.id.p_req_avtar_container);
					avatarContainer.removeAllViews();

					// Each avatar is 32 dp square and offset leftMargin times 10 dp inside a
					// FrameLayout, so the avatars overlap at 10, 20, 30 and 40 dp. After the
					// fourth one is added, leftMargin becomes 5 and the loop breaks, so at most
					// four are drawn whatever the list size.
					int leftMargin = 1;
					for (String jid : jids) {

						ImageView imageView = (ImageView) inflater2.inflate(
								R.layout.pending_avatar, avatarContainer, false);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT
						);
						lp.height = (int) (PixelUtil.pxFromDp(activity, 32));
						lp.width = (int) (PixelUtil.pxFromDp(activity, 32));
						lp.setMargins((int) (PixelUtil.pxFromDp(activity, leftMargin * 10)), 0, 0, 0);
						imageView.setLayoutParams(lp);

						Contact contact = DatabaseBackend.getInstance(context).getContactFromJid(jid);
						// With no profile photo URL, the avatar service draws a 100 px image from
						// the display name. If that returns null, the view keeps its inflated
						// image.
						if (TextUtils.isEmpty(contact.getProfilePhoto())) {
							Bitmap bitmap = xmppConnectionService.getAvatarService().get(contact.getDisplayName(), 100);
							if (bitmap != null) {
								Glide
										.with(activity)
										.load(bitmap)
										.placeholder(R.drawable.empty)
										.into(imageView);
							}
						} else {
							Glide
									.with(activity)
									.load(contact.getProfilePhoto())
									.placeholder(R.drawable.empty)
									.into(imageView);
						}
						leftMargin++;
						avatarContainer.addView(imageView);
						if (leftMargin > 4) {
							break;
						}
					}

					TextView txtParentReq = findViewById(R.id.txt_parent_req);
					// Picks the plural or singular string: three requests give p_add_requests with
					// 3, and one request gives p_add_request with 1.
					if (jids.size() > 1) {
						txtParentReq.setText(getString(R.string.p_add_requests, jids.size()));
					} else {
						txtParentReq.setText(getString(R.string.p_add_request, jids.size()));
					}
					avatarContainer.setVisibility(View.VISIBLE);

				} else {
					pendingParentReqLayout.setTag(null);
					pendingParentReqLayout.setVisibility(View.GONE);
				}
			}
		});

		// Stores each quick message under its id in the local database. Nothing is stored while
		// the service or its database is missing, and errors are only printed.
		viewModel.getUpdateQuickMessage().observe(this, new Observer<ArrayList<QuickMessage>>() {
			@Override
			public void onChanged(ArrayList<QuickMessage> messages) {
				try {
					if (xmppConnectionService != null && xmppConnectionService.databaseBackend != null) {
						for (QuickMessage m : messages) {
							xmppConnectionService.databaseBackend.addQuickMessageToDB(m.getMessageId(), m.getMessage());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		showInfoPopups();

		// Chooses the parent-verification UI from the server reply, in this order. Any open alert
		// is dismissed first, and a retCode other than "0" stops there. Status, email and days
		// left are then saved to AppData. verified or not_needed hides the banner. A missing date
		// of birth opens the DOB dialog, which asks again when it is dismissed. No days left shows
		// a blocking alert; otherwise the banner reflects the status.
		viewModel.getVerificationStatus().observe(this, new Observer<JSONObject>() {
			@Override
			public void onChanged(JSONObject object) {
				try {

					if (starsAlertDialog != null && starsAlertDialog.isShowing()) {
						starsAlertDialog.dismiss();
					}

					if (!object.getString("retCode").equals("0")) {
						return;
					}
					// getString, getBoolean and getJSONObject throw when a key is absent, and the
					// catch rethrows that as an unchecked exception on the main thread. The opt
					// calls fall back to "" or 0 instead.
					boolean isDobSet = object.getBoolean("dob_set");
					String parentStatus = object.getJSONObject("status").optString("parent_status");
					int dayRemaining = object.getJSONObject("status").optInt("days_remain");
					String parentEmail = object.getJSONObject("status").optString("parent_email");

					AppData.save(context, "PARENT_VERIFICATION", parentStatus);
					AppData.save(context, "PARENT_EMAIL", parentEmail);
					AppData.save(context, "VERIFICATION_DAY_LEFT", String.valueOf(dayRemaining));

					Logger.d("parentStatus", parentStatus + " == ");

					if (parentStatus.equalsIgnoreCase("verified") || parentStatus.equalsIgnoreCase("not_needed")) {
						activateLayout.setTag(null);
						activateLayout.setVisibility(View.GONE);
						return;
					}

					if (!isDobSet) {
						UpdateDOBDialogFragment updateDOBDialogFragment = new UpdateDOBDialogFragment();
						updateDOBDialogFragment.show(getSupportFragmentManager(), "");
						updateDOBDialogFragment.setListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								viewModel.getParentVerificationStatus(context);
							}
						});
						return;
					}

					// optInt returns 0 when days_remain is absent, so a missing count also reaches
					// this branch. The alert cannot be cancelled, so the user can only leave it
					// through ActivateAccountActivity.
					if (dayRemaining <= 0 && !parentStatus.equalsIgnoreCase("verified")) {

						if (starsAlertDialog != null && starsAlertDialog.isShowing()) {
							starsAlertDialog.dismiss();
						}

						starsAlertDialog = new StarsAlertDialog();
						starsAlertDialog.setCancelable(false);

						starsAlertDialog.setTitle(getString(R.string.parent_approval));
						starsAlertDialog.setDesc(getString(R.string.parent_approval_desc));

						starsAlertDialog.setPositiveBtnText(getString(R.string.request_approval));
						starsAlertDialog.setPositiveListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(context, ActivateAccountActivity.class);
								startActivity(intent);
							}
						});
						starsAlertDialog.show(getSupportFragmentManager(), "");
						return;
					}
					// Only the no_email and pending statuses show the banner; other statuses hide
					// it. For example, pending with days_remain 3 shows the banner with "3" in
					// parent_verification_required and tags it true, so onCreateOptionsMenu can
					// restore it.
					if (!parentStatus.equals("no_email") && !parentStatus.equals("pending")) {
						activateLayout.setTag(null);
						activateLayout.setVisibility(View.GONE);

					} else {
						activateLayout.setTag(true);
						activateLayout.setVisibility(View.VISIBLE);
						txtActivatePending.setText(getString(R.string.parent_verification_required
								, String.valueOf(dayRemaining)));
					}


				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		});

		requestNotificationPermission();
	}

	/**
	 * The runtime notification permission exists only from API 33, so older devices are never
	 * asked. Request code 10001 identifies this request in the permission result.
	 */
	private void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
			if (!EasyPermissions.hasPermissions(this, permissions)) {
				EasyPermissions.requestPermissions(this,
						"permission required to post notification",
						10001, permissions);
			}
		}
	}

	/**
	 * Ignores null; otherwise opens the profile using the full JID string of the conversation.
	 */
	public void openProfileActivity(Conversation c) {
		if (c != null) {
			openProfileActivity(c.getJid().toString());
		}
	}

	/**
	 * Called once per activity instance from onBackendConnected's first-launch block. The prompt
	 * appears only when the stored open count is exactly 20 or 120, the version code saved by an
	 * earlier answer differs from the current one, and an incoming message exists. For example,
	 * the twentieth counted start on a new version shows it. The count is incremented and saved
	 * after the check on every call.
	 */
	private void showRatingDialog() {
		int openCount = AppData.getInt(this, "OPEN_COUNT");
		int app_version = AppData.getInt(this, "APP_VERSION");
		boolean is_open_conversation = xmppConnectionService.databaseBackend.isIncomingMessageExists();
		int currentVersion = 0;
		try {
			// If the package lookup fails, currentVersion stays 0, and that 0 is what either
			// answer saves.
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if ((openCount == 20 || openCount == 120) && app_version != currentVersion && is_open_conversation) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rate this app")
					.setMessage("If you enjoy using Stars, would you mind taking a moment to rate it? It won't take more than a minute. Thank you for your support!");

			int finalCurrentVersion = currentVersion;
			// Both buttons save the current version code, so after any answer the prompt cannot
			// return until the version code changes.
			builder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							AppData.save(ConversationActivity.this, "APP_VERSION", finalCurrentVersion);
						}
					})
					.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AppData.save(ConversationActivity.this, "APP_VERSION", finalCurrentVersion);
							String appPackageName = getPackageName();
							try {
								// Tries the store app's market URI first; if no activity handles
								// it, opens the store's web page instead.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
							}
						}
					});

			//Creating dialog box
			AlertDialog alert = builder.create();
			alert.show();

		}

		openCount = openCount + 1;
		AppData.save(this, "OPEN_COUNT", openCount);

	}

	/**
	 * Records the group conversation as open and in the foreground in the notification service
	 * before leaving, then opens the details screen by uuid with the view_muc action. A null
	 * conversation does nothing.
	 */
	public void openConferenceDetailsActivity(Conversation c) {
		if (c != null) {
			xmppConnectionService.getNotificationService().setOpenConversation(c);
			xmppConnectionService.getNotificationService().setIsInForeground(true);
			Intent intent = new Intent(this, ConferenceDetailsActivity.class);
			intent.setAction("view_muc");
			intent.putExtra("uuid", c.getUuid());
			startActivity(intent);

		}
	}

	/**
	 * position indexes conversationList, the same list the adapter shows. The fragment is
	 * reinitialised only when a different conversation is picked, so tapping the current one keeps
	 * the fragment's state. The flag is set first, so the pane appears without animation;
	 * openConversation then updates the title, menu and read state.
	 */
	public void onConversationClicked(int position) {
		showConversation = true;
		if (getSelectedConversation() != conversationList.get(position)) {
			setSelectedConversation(conversationList.get(position));
			if (getSelectedConversation() != null) {
				this.mConversationFragment.reInit(getSelectedConversation());
			}
		}

		hideConversationsOverview();
		openConversation();


	}

	/**
	 * The selection changes immediately on the caller's thread. The fragment reinit and view
	 * changes go through runOnUiThread, which runs them at once on the UI thread or posts them
	 * from any other thread.
	 */
	@Override
	public void switchToConversation(Conversation conversation) {
		setSelectedConversation(conversation);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConversationFragment.reInit(getSelectedConversation());
				openConversation();
			}
		});

	}

	/**
	 * Shows the app name with no up button whenever the overview is active or nothing is selected.
	 * Otherwise the up button is enabled, and the title is the conversation name for one-to-one
	 * chats, or for groups when useSubjectToIdentifyConference is true. Remaining groups show
	 * their bare JID.
	 */
	private void updateActionBarTitle() {
		Conversation mConversation = getSelectedConversation();
		if (getSupportActionBar() != null) {
			if (!showConversation || mConversation == null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(false);
				getSupportActionBar().setTitle(R.string.app_name);
				txt_action_bar_title.setText(R.string.app_name);
				user_status.setVisibility(View.GONE);
			} else {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				// mode 0 is a one-to-one chat; status "-10" marks a deleted contact
				if (mConversation.getMode() == Conversation.MODE_SINGLE || useSubjectToIdentifyConference()) {
					txt_action_bar_title.setText(mConversation.getName());
					// The status view is visible only for a one-to-one chat whose contact does not
					// carry the deleted status.
					if (mConversation.getMode() == Conversation.MODE_SINGLE && !mConversation.getContact().getStatus().equalsIgnoreCase(String.valueOf(-10))) {
						user_status.setVisibility(View.VISIBLE);
					} else {
						user_status.setVisibility(View.GONE);
					}

				} else {
					this.user_status.setVisibility(View.GONE);
					txt_action_bar_title.setText(mConversation.getJid().toBareJid().toString());
				}
			}
		}
	}

	/**
	 * Puts the screen into the single-conversation state: it hides the list, floating button, all
	 * three banners and the bottom navigation. When bound, it records the open conversation for
	 * notifications and sends or marks read. The banners come back only when onCreateOptionsMenu
	 * runs for the overview and reads their tags.
	 */
	private void openConversation() {
		updateActionBarTitle();
		invalidateOptionsMenu();

		this.mConversationParent.setVisibility(View.VISIBLE);
		this.mListParent.setVisibility(View.GONE);
		floating_btn.setVisibility(View.GONE);
		pendingReqLayout.setVisibility(View.GONE);
		pendingParentReqLayout.setVisibility(View.GONE);
		activateLayout.setVisibility(View.GONE);
		bottomNavigationView.setVisibility(View.GONE);

		if (xmppConnectionServiceBound) {
			Conversation conversation = getSelectedConversation();
			this.xmppConnectionService.getNotificationService().setOpenConversation(conversation);
			this.xmppConnectionService.getNotificationService().setIsInForeground(true);
			Logger.e("ConversationDebug", "sendReadMarkerIfNecessary222");
			sendReadMarkerIfNecessary(conversation);
		}
		this.listAdapter.notifyDataSetChanged();

		// Both the parent-list observer and this method attach a click handler that leads to
		// openStartConversationFromFloater, so the banner works whichever of them ran last.
		pendingParentReqLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openStartConversationFromFloater();
			}
		});
	}

	/**
	 * Set when the contact screen is opened from a banner; the REFRESH_PENDING_CONTACTS receiver
	 * clears it before rebuilding the request banner.
	 */
	boolean hidePendingContactLayout = false;

	/**
	 * Opens the contact screen, then after 100 ms hides both request banners and clears their
	 * tags. Until new data retags them, onCreateOptionsMenu will not show them again on return.
	 */
	private void openStartConversationFromFloater() {
		hidePendingContactLayout = true;
		Intent intent = new Intent(context, StartConversationNewActivity.class);
		startActivity(intent);
		pendingReqLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				pendingReqLayout.setTag(null);
				pendingReqLayout.setVisibility(View.GONE);
				pendingParentReqLayout.setTag(null);
				pendingParentReqLayout.setVisibility(View.GONE);
			}
		}, 100);
	}

	/**
	 * Asks the service to refresh the sent-request list. In the callback, rebuilds the
	 * pending-request banner from the stored pending contacts. Nothing happens while the service
	 * is null. As with the parent banner, the tag carries the count, and the avatar stack uses the
	 * same four-item layout stepping by 10 dp.
	 */
	private void checkAccountSetup() {

		String debugLog = "size = " + SettingApiCall.getPendingContacts(StarsApplication.getInstance(), true).size() +
				", hidePendingContactLayout = " + hidePendingContactLayout
				;


		if (xmppConnectionService != null)
			xmppConnectionService.getSentRequestList(new EmptyResponseCallBack() {
				@Override
				public void onResponseReceived() {

					List<SentRequestModel> list = SettingApiCall.getPendingContacts(StarsApplication.getInstance(), true);

					final FrameLayout avatarContainer = findViewById(R.id.req_avatar_container);

					if (list.size() > 0) {
						pendingReqLayout.setTag(list.size());
						if (isConversationsOverviewVisible()) {
							pendingReqLayout.setVisibility(View.VISIBLE);
						}

						TextView txtViewReq = findViewById(R.id.txtViewReq);

						pendingReqLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openStartConversationFromFloater();
							}
						});

						LayoutInflater inflater2 = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						avatarContainer.removeAllViews();
						int leftMargin = 1;
						for (SentRequestModel request : list) {

							ImageView imageView = (ImageView) inflater2.inflate(
									R.layout.pending_avatar, avatarContainer, false);
							// set layout params

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT
							);

							lp.height = (int) (PixelUtil.pxFromDp(activity, 32));
							lp.width = (int) (PixelUtil.pxFromDp(activity, 32));
							lp.setMargins((int) (PixelUtil.pxFromDp(activity, leftMargin * 10)), 0, 0, 0);

							imageView.setLayoutParams(lp);

							// An empty image string loads the bundled empty drawable instead of a
							// URL, and load errors fall back to the same drawable.
							Glide
									.with(activity)
									.load(request.getImage().isEmpty()
											? R.drawable.empty
											: request.getImage())
									.placeholder(R.drawable.empty)
									.error(R.drawable.empty)
									.into(imageView);
							leftMargin++;
							avatarContainer.addView(imageView);
							if (leftMargin > 4) {
								break;
							}
						}

						TextView txtAddReq = findViewById(R.id.txt_add_req);
						if (list.size() > 1) {
							txtAddReq.setText(getString(R.string.add_requests, list.size()));
						} else {

							txtAddReq.setText(getString(R.string.add_request, list.size()));
						}
						avatarContainer.setVisibility(View.VISIBLE);

					} else {
						pendingReqLayout.setTag(null);
						pendingReqLayout.setVisibility(View.GONE);
					}
				}
			});
	}

	/**
	 * The server check runs until one reply with retCode "0" arrives. ACCOUNT_SETUP_CALL then
	 * stays true and later calls go straight to checkChallenge. A failed request or any other code
	 * leaves the flag unset, so the next call asks again.
	 */
	private void checkAccountSetupStatus() {
		if (!AppData.getBoolean(context, "ACCOUNT_SETUP_CALL")) {

			SettingApiCall.checkChallengeSetup(new ResponseListener() {
				@Override
				public void onResponse(int responseCode, int errorCode, String result) {
					try {
						JSONObject object = new JSONObject(result);
						if (object.optString("retCode").equals("0")) {
							boolean response = object.getBoolean("response");
							AppData.save(context, "ACCOUNT_SETUP_CALL", true);
							AppData.save(context, "ACCOUNT_SETUP_STATUS", response);
							checkChallenge();
						}
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}

				}

				@Override
				public void onFailed(int errorCode) {
				}
			});
		} else {
			checkChallenge();
		}
	}

	/**
	 * Only reapplies the home tab background. It is also the handler for recovery-update events
	 * from EventBus.
	 */
	private void checkChallenge() {
		setTabBg(bottomNavigationView, Tabs.HOME);
	}


	/**
	 * Does nothing while paused or when no conversation is given. An unread conversation gets a
	 * read marker sent through the service; one that is already read only gets markRead.
	 */
	public void sendReadMarkerIfNecessary(final Conversation conversation) {
		Logger.e("ConversationDebug", "sendReadMarkerIfNecessary");
		if (!this.mActivityPaused && conversation != null) {
			if (!conversation.isRead()) {
				xmppConnectionService.sendReadMarker(conversation);
			} else {
				xmppConnectionService.markRead(conversation);
			}
		}
	}


	/**
	 * Forwards list refreshes to the fragment. Calls that arrive before the fragment exists are
	 * dropped.
	 */
	@Override
	public void onListViewUpdate() {
		if (mConversationFragment != null)
			mConversationFragment.refreshListView();

	}

	private ListView listView;
	private ConversationAdapter listAdapter;
	private LinearLayout mListParent;
	private LinearLayout mConversationParent;

	private ConversationFragment mConversationFragment;
	private Button mNetworkStatus;

	/**
	 * Maps an upload's res_id to the ProgressBar showing it. Entries are read and removed by the
	 * receiver below, which drops an entry when it reaches 100.
	 */
	public final HashMap<String, ProgressBar> ongoingMessageMediaUploadProgressBarsHashMap = new HashMap<>();

	/**
	 * Registered with LocalBroadcastManager in onResume and removed in onPause, so progress is
	 * shown only while the screen is in front. An unknown res_id, or a missing progress extra read
	 * as -1, is ignored. Progress 40 shows the bar at 40; progress 100 hides it and drops the
	 * entry.
	 */
	private final BroadcastReceiver messageMediaUploadProgressPercentageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String resId = intent.getStringExtra("res_id");
			Integer progress = intent.getIntExtra("progress", -1);
			ProgressBar progressBar = ongoingMessageMediaUploadProgressBarsHashMap.get(resId);

			if (progressBar == null || progress == -1)
				return;

			progressBar.setProgress(progress);
			progressBar.setVisibility(View.VISIBLE);

			if (progress == 100) {
				ongoingMessageMediaUploadProgressBarsHashMap.remove(resId);
				progressBar.setVisibility(View.GONE);
			}

		}

	};

	/**
	 * Hands the jid extra to the service for a contact sync. It dereferences the service, so the
	 * service must be bound when the broadcast arrives.
	 */
	private final BroadcastReceiver syncContact = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("jid");
			Logger.d("synccontact","synccontact1 = "+data);
			xmppConnectionService.syncTrueCounterContact(data);
		}
	};

	/**
	 * Kept across recreation: onSaveInstanceState stores it as JSON under "uploads", and
	 * onRestoreInstanceState replaces it with the parsed map.
	 */
	public HashMap<String, uploadStatus> ongoingMessageMediaUploadStatusHashMap = new HashMap<>();
	/**
	 * True while a conversation pane is shown. The title, menu, banners and back handling all read
	 * it, and it is saved as state_panel_open.
	 */
	public boolean showConversation = false;

	/**
	 * Builds the menu and also sets the overview widgets, since invalidateOptionsMenu is called at
	 * most state changes. In the overview every item is hidden and each banner returns if its tag
	 * is non-null. In a conversation the banners are hidden and items depend on the selection. The
	 * lines at the end hide encryption, unblock, mute, unmute and contact details whatever the
	 * branches set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conversations, menu);
		final MenuItem invite = menu.findItem(R.id.action_invite);
		final MenuItem viewProfile = menu.findItem(R.id.action_view_profile);
		final MenuItem viewGrid = menu.findItem(R.id.action_view_gallery);
		final MenuItem viewContact = menu.findItem(R.id.action_view_stars_contacts_roster);
		final MenuItem addQuickMessage = menu.findItem(R.id.action_add_quick_messagge);
		final MenuItem videoInvite = menu.findItem(R.id.action_video_invite);
		final MenuItem audioInvite = menu.findItem(R.id.action_audio_invite);
		final MenuItem blockUser = menu.findItem(R.id.action_block_user);
		final MenuItem unblockUser = menu.findItem(R.id.action_unblock);
		final MenuItem attach = menu.findItem(R.id.action_attach_file);
		final MenuItem muteNotification = menu.findItem(R.id.action_mute);
		final MenuItem unmuteNotification = menu.findItem(R.id.action_unmute);
		final MenuItem addStyle = menu.findItem(R.id.action_add_style);

		final MenuItem encryption = menu.findItem(R.id.action_security);
		final MenuItem archive = menu.findItem(R.id.action_archive);
		final MenuItem muc = menu.findItem(R.id.action_muc_details);
		final MenuItem contact = menu.findItem(R.id.action_contact_details);

		contact.setIcon(getResources().getDrawable(R.drawable.ic_action_cancel));
		isConversationShown = true;
		if (!showConversation) {
			pendingParentReqLayout.setVisibility(pendingParentReqLayout.getTag() != null ? View.VISIBLE : View.GONE);
			pendingReqLayout.setVisibility(pendingReqLayout.getTag() != null ? View.VISIBLE : View.GONE);
			activateLayout.setVisibility(activateLayout.getTag() != null ? View.VISIBLE : View.GONE);
			floating_btn.setVisibility(View.VISIBLE);
			bottomNavigationView.setVisibility(View.VISIBLE);

			// The action view opens InviteManagerActivity on click but is set to gone. If the
			// service is missing or has no account, the avatar lookup throws and the catch leaves
			// the image unchanged.
			View iconView = MenuItemCompat.getActionView(viewProfile);
			View warningView = iconView.findViewById(R.id.view_warning);
			TextView pendingCount = iconView.findViewById(R.id.add_pending_count);

			myProfileImage = iconView.findViewById(R.id.profile_image);

			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, InviteManagerActivity.class);
					startActivity(intent);
				}
			});
			iconView.setVisibility(View.GONE);


			try {
				myProfileImage.setImageBitmap(avatarService().get(xmppConnectionService.getAccounts().get(0),
						getPixel(50)));
			} catch (Exception e) {
			}

			iconView.setVisibility(View.GONE);

			invite.setVisible(false);
			blockUser.setVisible(false);
			viewContact.setVisible(false);
			videoInvite.setVisible(false);
			audioInvite.setVisible(false);
			encryption.setVisible(false);
			attach.setVisible(false);
			archive.setVisible(false);
			muc.setVisible(false);
			contact.setVisible(false);
			unblockUser.setVisible(false);
			addQuickMessage.setVisible(false);
			viewGrid.setVisible(false);
			muteNotification.setVisible(false);
			unmuteNotification.setVisible(false);
			addStyle.setVisible(false);
			viewProfile.setVisible(false);
		} else {

			this.activateLayout.setVisibility(View.GONE);
			this.pendingReqLayout.setVisibility(View.GONE);
			this.pendingParentReqLayout.setVisibility(View.GONE);
			this.floating_btn.setVisibility(View.GONE);
			this.bottomNavigationView.setVisibility(View.GONE);
			attach.setVisible(false);
			blockUser.setVisible(false);
			viewGrid.setVisible(true);
			addStyle.setVisible(true);

			viewContact.setVisible(false);
			viewProfile.setVisible(false);

			if (getSelectedConversation() != null) {
				addQuickMessage.setVisible(true);
				// mode 1 is a group chat
				if (getSelectedConversation().getMode() == Conversation.MODE_MULTI) {
					contact.setVisible(false);
					videoInvite.setVisible(true);
					audioInvite.setVisible(true);
					blockUser.setVisible(false);
					// Invite follows the group's own canInvite permission from its MUC options.
					invite.setVisible(getSelectedConversation().getMucOptions().canInvite());
					archive.setVisible(true);
				} else {
					muc.setVisible(false);
					invite.setVisible(false);
				}
				// Call invites are hidden for the helper conversation in both chat types,
				// overriding what the group branch set above.
				videoInvite.setVisible(!getSelectedConversation().getJid().toBareJid().toString().equals("helper@chat.example"));
				audioInvite.setVisible(!getSelectedConversation().getJid().toBareJid().toString().equals("helper@chat.example"));
				// A muted conversation hides the mute item and an unmuted one hides unmute,
				// although both are hidden again below.
				if (getSelectedConversation().isMuted()) {
					muteNotification.setVisible(false);
				} else {
					unmuteNotification.setVisible(false);
				}
			}
		}

		encryption.setVisible(false);
		unblockUser.setVisible(false);
		muteNotification.setVisible(false);
		unmuteNotification.setVisible(false);
		contact.setVisible(false);
		return true;
	}

	// request codes: 769 pick photos, 770 take photo, 771 pick video,
	// 772 record voice, 773 location, 774 record video
	private void selectPresenceToAttachFile(final int attachmentChoice, final int encryption) {
		// Location with any encryption other than 2 (OTR in selectEncryptionDialog's values) goes
		// straight to the location picker after clearing the next counterpart. Under OTR it
		// reaches the switch instead, whose 773 case only sets the action.
		if (attachmentChoice == 773 && encryption != 2) {
			getSelectedConversation().setNextCounterpart(null);
			startActivityForResult(new Intent("eu.siacs.conversations.location.request"), attachmentChoice);
		} else {
			// Cases 769 and 771 open MediaPickerActivity themselves and leave intent empty. An
			// empty intent resolves to no activity, so the startActivityForResult at the end is
			// skipped for them.
			MediaOptions.Builder builder = new MediaOptions.Builder();
			Intent intent = new Intent();
			switch (attachmentChoice) {
			case 769:
				builder.selectPhoto();
				builder.canSelectMultiPhoto(true);
				MediaPickerActivity.open(this, 769, builder.build());
				break;
			case 770:
				// The photo target URI comes from the file backend. It is kept in
				// mPendingImageUri, which is also saved across recreation, so onActivityResult can
				// find the captured file. Every camera app that matches the intent gets read and
				// write grants, since the camera writes the image to that URI.
				mPendingImageUri = xmppConnectionService.getFileBackend().getTakePhotoUri(
						1, getApplicationContext());

				Logger.d("conversations", "SV Take photo uri A " + mPendingImageUri);
				mPendingImagePath = mPendingImageUri.getPath();
				Logger.d("conversations", "SV Take photo uri B " + mPendingImagePath);
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPendingImageUri);
				List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					Logger.d("conversations", "SV Take photo package permission " + packageName + " " + mPendingImageUri);
					getApplicationContext().grantUriPermission(packageName, mPendingImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getApplicationContext().grantUriPermission(packageName, mPendingImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				break;
			case 771:
				builder.selectVideo();
				builder.canSelectMultiPhoto(false);
				MediaPickerActivity.open(this, 771, builder.build());
				break;
			case 772:
				intent.setClass(this, RecordAudioActivity.class);
				break;
			case 773:
				intent.setAction("eu.siacs.conversations.location.request");
				break;
			case 774:

				mPendingImageUri = xmppConnectionService.getFileBackend().getTakePhotoUri(
						2, getApplicationContext());
				// Capture is limited to 15 seconds at quality 0, the low setting, and written to
				// the pending URI. The URI is also placed in ClipData so the grant flags on the
				// intent cover it.
				intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPendingImageUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				List<ResolveInfo> resInfoListVideo = getApplicationContext().getPackageManager().queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoListVideo) {
					String packageName = resolveInfo.activityInfo.packageName;
					getApplicationContext().grantUriPermission(packageName, mPendingImageUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				intent.setClipData(ClipData.newRawUri("",mPendingImageUri));
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				break;
			default:
				break;
			}
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, attachmentChoice);
			}
		}

	}

	/**
	 * Stops when isInvalidOperation rejects the selection. Encryption 1 needs a PGP app and a
	 * contact key. With a key id, the key is checked first, and any needed user action is launched
	 * with the attachment code as request code. Without a key id, the no-key dialog can switch
	 * this conversation to no encryption, saved before continuing. Other values go straight on.
	 */
	private void attachFile(final int attachmentChoice) {
		final Conversation conversation = getSelectedConversation();
		if (isInvalidOperation()) {
			return;
		}
		final int encryption = conversation.getNextEncryption(forceEncryption());
		if (encryption == 1) {
			if (hasPgp()) {
				if (conversation.getContact().getPgpKeyId() != 0) {
					xmppConnectionService.getPgpEngine().hasKey(conversation.getContact(),
							new UiCallback<Contact>() {

								@Override
								public void userInputRequired(PendingIntent pi, Contact contact) {
									runIntent(pi, attachmentChoice);
								}

								@Override
								public void success(Contact contact) {
									selectPresenceToAttachFile(attachmentChoice, encryption);
								}

								@Override
								public void error(int error, Contact contact) {
									displayErrorDialog(error);
								}
							});
				} else {
					ConversationFragment selectedFragment = (ConversationFragment) getFragmentManager()
							.findFragmentByTag("conversation");
					if (selectedFragment != null) {
						selectedFragment.showNoPGPKeyDialog(false,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										conversation.setNextEncryption(0);
										xmppConnectionService.databaseBackend.updateConversation(conversation);
										selectPresenceToAttachFile(attachmentChoice, 0);
									}
								});
					}
				}
			} else {
				showInstallPgpDialog();
			}
		} else {
			selectPresenceToAttachFile(attachmentChoice, encryption);
		}
	}

	/**
	 * Rejects a contact marked with the deleted status, with a toast, and silently rejects any
	 * conversation whose status is not 0. Only status 0 with a live contact passes. Both checks
	 * dereference the selection and its contact, so callers need a selected conversation.
	 */
	private boolean isInvalidOperation() {
		final Conversation conversation = getSelectedConversation();
		if (conversation.getContact().getStatus().equalsIgnoreCase(String.valueOf(-10))) {
			Toast.makeText(this, "Invalid Operation.", Toast.LENGTH_SHORT).show();
			return true;
		}

		if (conversation.getStatus() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Items not tied to a conversation are handled first. Conversation items run only with a
	 * selection, then fall through to the superclass, as unmatched items do. Home closes an open
	 * attachment panel before it goes back to the overview, matching onBackPressed.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (this.mConversationFragment != null && this.mConversationFragment.isAttachmentShowing()) {
				this.mConversationFragment.hideCircleReveal();
			} else {
				showConversationsOverview();
			}
			return true;
		} else if (item.getItemId() == R.id.action_view_stars_contacts_roster) {

			Logger.d("CONVERSATIONX", "Start Conversation A");
			Intent starContactsIntent = new Intent(this, StartConversationNewActivity.class);
			startActivity(starContactsIntent);
			return true;
		} else if (item.getItemId() == R.id.action_view_profile) {
			Intent viewProfileIntent = new Intent(this, InviteManagerActivity.class);
			startActivity(viewProfileIntent);
			return true;

		} else if (item.getItemId() == R.id.action_add_style) {
			// Acts only inside a conversation. The style picker gets the first account's local
			// part and password and is started from the fragment with request code 923, the same
			// code onActivityResult handles for a chosen style.
			if (showConversation) {
				if (isInvalidOperation()) {
					return true;
				}
				Intent selectStyleIntent = new Intent(this, AddStyleActivity.class);
				selectStyleIntent.putExtra("username", xmppConnectionService.getAccounts().get(0).getJid().getLocalpart());
				selectStyleIntent.putExtra("password", xmppConnectionService.getAccounts().get(0).getPassword());
				this.mConversationFragment.startActivityForResult(selectStyleIntent, 923);
			}
			return true;
		} else if (item.getItemId() == R.id.action_star_bot) {
			openBot();
			return true;

		} else if (getSelectedConversation() != null) {

			switch (item.getItemId()) {

			case R.id.action_add_quick_messagge:

				if (isInvalidOperation()) {
					return true;
				}

				openQuickMessageDialog();
				break;
			case R.id.action_audio_invite:
				if (xmppConnectionService != null) {

					if (isInvalidOperation()) {
						return true;
					}

					showAudioVideoMenuOption(false);
				}
				break;
			case R.id.action_video_invite:

				if (xmppConnectionService != null) {

					if (isInvalidOperation()) {
						return true;
					}

					showAudioVideoMenuOption(true);
				}

				break;

			case R.id.action_security:
				selectEncryptionDialog(getSelectedConversation());
				break;
			case R.id.action_muc_details:
				openConferenceDetailsActivity(getSelectedConversation());
				break;
			case R.id.action_contact_details:
				switchToContactDetails(getSelectedConversation().getContact());
				break;

			case R.id.action_block:

				BlockContactDialog.show(ConversationActivity.this, xmppConnectionService,
						getSelectedConversation());
				break;
			case R.id.action_unblock:

				BlockContactDialog.show(ConversationActivity.this, xmppConnectionService,
						getSelectedConversation());

				break;
			case R.id.action_invite:

				inviteToConversation(getSelectedConversation());
				break;
			case R.id.action_archive:

				deleteConversation(getSelectedConversation());
				break;

			case R.id.action_block_user:

				if (xmppConnectionService != null) {

					if (isInvalidOperation()) {
						return true;
					}

					mConversationFragment.blockUser();

				}

				break;

			case R.id.action_clear_history:

				clearHistoryDialog(getSelectedConversation());

				break;
			case R.id.action_view_gallery:

				if (mSelectedConversation != null) {
					Intent viewGalleryIntent = new Intent(activity, GridPictureActivity.class);
					viewGalleryIntent.putExtra("jid", mSelectedConversation.getJid().toBareJid().toString());
					startActivity(viewGalleryIntent);
				}
				break;
			case R.id.action_mute:

				muteConversationDialog(getSelectedConversation());
				break;
			case R.id.action_unmute:

				unmuteConversation(getSelectedConversation());

				break;
			case R.id.action_attach_file:

				attachFileDialog();

				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * On request code 1025, onActivityResult reads the chosen text from the qm extra and sends it
	 * through the fragment.
	 */
	protected void openQuickMessageDialog() {

		Intent intent = new Intent(this, SelectQuickMessageActivity.class);
		intent.putExtra("vid", xmppConnectionService.getAccounts().get(0).getJid().toBareJid().toString());
		intent.putExtra("vpass", xmppConnectionService.getAccounts().get(0).getPassword());

		startActivityForResult(intent, 1025);
	}

	/**
	 * The checkbox starts checked. When checked, each media message's relative path is parsed as a
	 * JSON object whose values are file paths, and every existing file is deleted. A path that is
	 * not JSON throws, is printed, and that message is skipped. Both Yes branches then call
	 * afterFileDeleteProcess with true.
	 */
	public void deleteConversation(final Conversation conversation) {

		final View dialogView = View.inflate(this, R.layout.dialog_delete_checkbox, null);
		final CheckBox checkBox = dialogView.findViewById(R.id.checkbox);
		checkBox.setChecked(true);
		checkBox.setText("Delete media from local storage");
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to clear messages in this chat?").setView(dialogView)
				.setCancelable(false)
				.setPositiveButton("Yes", (dialog, which) -> {
					if (checkBox.isChecked()) {

						ArrayList<Message> mMsgDownloadedList = xmppConnectionService.getMediaListOfConversation(conversation);

						for (Message msg : mMsgDownloadedList) {
							String filePath = msg.getRelativeFilePath();
							try {
								JSONObject fileObject = new JSONObject(filePath);
								Iterator<String> iterator = fileObject.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									try {
										String imagePath = fileObject.getString(key);
										File imageFile = new File(imagePath);
										if (imageFile.exists())
											imageFile.delete();
									} catch (JSONException e) {
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						afterFileDeleteProcess(conversation, true);
						String.valueOf(mMsgDownloadedList.size());

					} else {
						afterFileDeleteProcess(conversation, true);
					}
				})
				.setNegativeButton("No", (dialog, which) -> dialog.cancel()).show();

	}

	/**
	 * Deletes the conversation through the service, reselects the first remaining one, and clears
	 * in-memory messages when isChecked. It then restarts at SplashActivity in a cleared new task
	 * and finishes this activity, so the reselection only matters until the restart.
	 */
	public void afterFileDeleteProcess(Conversation conversation, boolean isChecked) {

		showConversationsOverview();

		xmppConnectionService.deleteConversation(conversation, isChecked);

		if (this.conversationList.size() > 0) {
			setSelectedConversation(conversationList.get(0));

			this.mConversationFragment.reInit(getSelectedConversation());

		} else {
			setSelectedConversation(null);
		}
		if (isChecked) {
			conversation.clearMessages();
		}

		this.listAdapter.notifyDataSetChanged();

		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Archives rather than deletes, and stays on this screen, reinitialising the fragment with the
	 * first listed conversation when the list is not empty.
	 */
	public void endConversation(Conversation conversation) {

		showConversationsOverview();

		xmppConnectionService.archiveConversation(conversation);

		if (this.conversationList.size() > 0) {
			setSelectedConversation(conversationList.get(0));

			this.mConversationFragment.reInit(getSelectedConversation());

		} else {
			setSelectedConversation(null);
		}

	}

	/**
	 * Clears history on confirm. When the end checkbox is ticked, the conversation is archived
	 * through endConversation; otherwise the list and the message view are refreshed in place.
	 */
	@SuppressLint("InflateParams")
	protected void clearHistoryDialog(final Conversation conversation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.clear_conversation_history));
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_clear_history, null);
		final CheckBox endConversationCheckBox = dialogView.findViewById(R.id.end_conversation_checkbox);
		builder.setView(dialogView);
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.delete_messages), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				xmppConnectionService.clearConversationHistory(conversation);
				if (endConversationCheckBox.isChecked()) {
					endConversation(conversation);
				} else {
					updateConversationList();
					mConversationFragment.updateMessages();
				}
			}
		});
		builder.create().show();
	}

	public void sendVideoInvite(boolean isVideo, boolean isJoin, String text) {
		this.mConversationFragment.sendVideoAudioInvite(isVideo, isJoin, text);
	}

	/**
	 * Anchors the popup to the audio-invite item's view even for video, and returns when that view
	 * is not on screen. Permissions are checked on each click. ask_to_join sends the invite with
	 * isJoin false and join_chat with isJoin true.
	 */
	protected void showAudioVideoMenuOption(final boolean isVideo) {
		final View anchor = findViewById(R.id.action_audio_invite);
		if (anchor == null) {
			return;
		}

		PopupMenu popupMenu = new PopupMenu(this, anchor);
		popupMenu.inflate(R.menu.audio_choice);
		popupMenu.getMenu().findItem(R.id.join_chat)
				.setTitle(getString(isVideo ? R.string.join_video_chat : R.string.join_audio_chat));
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {

				if (!StarsConnect.checkAppPermissions(ConversationActivity.this))
					return false;
				switch (menuItem.getItemId()) {
				case R.id.ask_to_join:
					ConversationActivity.this.mConversationFragment.sendVideoAudioInvite(isVideo, false, null);
					break;
				case R.id.join_chat:
					ConversationActivity.this.mConversationFragment.sendVideoAudioInvite(isVideo, true, null);
					break;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * Maps attachment types to the request codes selectPresenceToAttachFile knows. Without the app
	 * permissions it does nothing, and any other type is ignored.
	 */
	public void onClickAttachment(AttachmentType type) {

		if (!StarsConnect.checkAppPermissions(ConversationActivity.this))
			return;
		switch (type) {
		case GALLERY:
			attachFile(769);
			break;
		case TAKE_PHOTO:
			attachFile(770);
			break;
		case VIDEO_CAM:
			attachFile(774);
			break;
		case VIDEO_GALLERY:
			attachFile(771);
			break;
		case AUDIO:
			attachFile(772);
			break;
		default:
			break;
		}
	}

	/**
	 * The location entry stays only when some app handles the location-request action.
	 * attach_choose_file maps to 771, the video picker.
	 */
	protected void attachFileDialog() {
		final View anchor = findViewById(R.id.action_attach_file);
		if (anchor == null) {
			return;
		}

		PopupMenu attachFilePopup = new PopupMenu(this, anchor);
		attachFilePopup.inflate(R.menu.attachment_choices);
		final Menu menu = attachFilePopup.getMenu();

		final Intent attachLocationIntent = new Intent("eu.siacs.conversations.location.request");

		if (attachLocationIntent.resolveActivity(getPackageManager()) == null)
			menu.findItem(R.id.attach_location).setVisible(false);
		menu.findItem(R.id.attach_take_video).setVisible(true);
		attachFilePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!StarsConnect.checkAppPermissions(ConversationActivity.this))
					return false;
				switch (item.getItemId()) {
				case R.id.attach_choose_picture:
					attachFile(769);
					break;
				case R.id.attach_take_picture:
					attachFile(770);
					break;
				case R.id.attach_take_video:
					attachFile(774);
					break;
				case R.id.attach_record_voice:
					attachFile(772);
					break;
				case R.id.attach_choose_file:
					attachFile(771);
					break;
				case R.id.attach_location:
					attachFile(773);
					break;
				}
				return false;
			}
		});
		attachFilePopup.show();
	}

	/**
	 * Needs a valid OTR session in the ENCRYPTED state, otherwise it shows a toast. A null anchor
	 * view then does nothing. Each choice opens VerifyOTRActivity with the contact's and account's
	 * bare JIDs and its own mode value.
	 */
	public void verifyOtrSessionDialog(final Conversation conversation, View view) {
		if (!conversation.hasValidOtrSession()
				|| conversation.getOtrSession().getSessionStatus() != SessionStatus.ENCRYPTED) {
			Toast.makeText(this, R.string.otr_session_not_started, Toast.LENGTH_LONG).show();
			return;
		}
		if (view == null) {
			return;
		}
		PopupMenu popup = new PopupMenu(this, view);
		popup.inflate(R.menu.verification_choices);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent intent = new Intent(ConversationActivity.this, VerifyOTRActivity.class);
				intent.setAction("verify_contact");
				intent.putExtra("contact", conversation.getContact().getJid().toBareJid().toString());
				intent.putExtra("account", conversation.getAccount().getJid().toBareJid().toString());
				switch (menuItem.getItemId()) {
				case R.id.ask_question:
					intent.putExtra("mode", 1283);
					break;
				case R.id.manual_verification:
					intent.putExtra("mode", 1285);
					break;
				case R.id.scan_fingerprint:
					intent.putExtra("mode", -1282);
					break;
				}
				startActivity(intent);
				return true;
			}
		});
		popup.show();
	}

	/**
	 * After every choice, the listener saves the conversation and refreshes the fragment's input
	 * hint, even when PGP could not be set. PGP needs an installed PGP app and a pgp_signature key
	 * on the account; otherwise the announce flow starts. Group chats cannot pick OTR, and forced
	 * encryption hides the none option.
	 */
	protected void selectEncryptionDialog(final Conversation conversation) {
		final View anchor = findViewById(R.id.action_security);
		if (anchor == null) {
			return;
		}
		PopupMenu popup = new PopupMenu(this, anchor);
		final ConversationFragment selectedFragment = (ConversationFragment) getFragmentManager().findFragmentByTag("conversation");
		if (selectedFragment == null) {
			return;
		}
		// encryption values: 0 none, 1 PGP, 2 OTR
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
				case R.id.encryption_choice_none:
					conversation.setNextEncryption(0);
					menuItem.setChecked(true);
					break;
				case R.id.encryption_choice_otr:
					conversation.setNextEncryption(2);
					menuItem.setChecked(true);
					break;
				case R.id.encryption_choice_pgp:
					if (hasPgp()) {
						if (conversation.getAccount().getKeys().has("pgp_signature")) {
							conversation.setNextEncryption(1);
							menuItem.setChecked(true);
						} else {
							announcePgp(conversation.getAccount(), conversation);
						}
					} else {
						showInstallPgpDialog();
					}
					break;
				default:
					conversation.setNextEncryption(0);
					break;
				}
				xmppConnectionService.databaseBackend.updateConversation(conversation);
				selectedFragment.updateChatMsgHint();
				return true;
			}
		});
		popup.inflate(R.menu.encryption_choices);
		MenuItem otr = popup.getMenu().findItem(R.id.encryption_choice_otr);
		MenuItem none = popup.getMenu().findItem(R.id.encryption_choice_none);
		if (conversation.getMode() == Conversation.MODE_MULTI) {
			otr.setEnabled(false);
		} else if (forceEncryption()) {
			none.setVisible(false);
		}
		// The check mark follows the conversation's effective next encryption. Any value other
		// than 0, 1 or 2 checks none.
		switch (conversation.getNextEncryption(forceEncryption())) {
		case 1:
			popup.getMenu().findItem(R.id.encryption_choice_pgp).setChecked(true);
			break;
		case 0:
			none.setChecked(true);
			break;
		case 2:
			otr.setChecked(true);
			break;
		default:
			popup.getMenu().findItem(R.id.encryption_choice_none).setChecked(true);
		}
		popup.show();
	}

	/**
	 * durations pairs by index with the mute_options_descriptions array. -1 mutes until
	 * Long.MAX_VALUE. Any other value is seconds from now, multiplied as a long: 3600 gives now
	 * plus 3,600,000 ms.
	 */
	protected void muteConversationDialog(final Conversation conversation) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.disable_notifications);
		final int[] durations = getResources().getIntArray(R.array.mute_options_durations);
		builder.setItems(R.array.mute_options_descriptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final long till;
				if (durations[which] == -1) {
					till = Long.MAX_VALUE;
				} else {
					till = System.currentTimeMillis() + (durations[which] * 1000L);
				}
				conversation.setMutedTill(till);
				ConversationActivity.this.xmppConnectionService.databaseBackend.updateConversation(conversation);
				ConversationActivity.this.updateConversationList();
				ConversationActivity.this.mConversationFragment.updateMessages();
				invalidateOptionsMenu();
			}
		});
		builder.create().show();
	}

	/**
	 * Sets the muted-until time to 0, saves it, and refreshes the list, messages and menu so the
	 * mute items are rebuilt.
	 */
	public void unmuteConversation(final Conversation conversation) {
		conversation.setMutedTill(0);
		xmppConnectionService.databaseBackend.updateConversation(conversation);
		updateConversationList();
		mConversationFragment.updateMessages();
		invalidateOptionsMenu();
	}

	/**
	 * Back first closes the attachment panel, then returns from a conversation to the overview.
	 * Only from the overview does it move the task to the background, which keeps the activity
	 * alive.
	 */
	@Override
	public void onBackPressed() {
		if (this.mConversationFragment != null && this.mConversationFragment.isAttachmentShowing()) {
			this.mConversationFragment.hideCircleReveal();
		} else if (!isConversationsOverviewVisible()) {
			showConversationsOverview();
		} else {
			moveTaskToBack(true);
		}

	}

	/**
	 * While bound, a viewConversation intent is handled at once. Before binding, the intent is
	 * stored with setIntent, so onBackendConnected handles it when the service arrives. Other
	 * intent types get no handling here.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		Logger.d("onNewIntent", "onNewIntent");
		overridePendingTransition(0, 0);
		if (this.xmppConnectionServiceBound) {
			if (intent != null && "viewConversation".equals(intent.getType())) {
				handleViewConversationIntent(intent);
			}
		} else {
			setIntent(intent);
		}

		super.onNewIntent(intent);

	}

	/**
	 * When the installed version code is greater than the stored PREF_APP_VERSION_UPDATE, the
	 * stored credentials go to updateApiVersion. The default of -1 means an absent value always
	 * counts as older. Failures are only printed.
	 */
	private void checkAndUpdateVersion() {
		try {
			int newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			int oldVersion = StarsApplication.getInstance().sharedPreferences.getInt("PREF_APP_VERSION_UPDATE", -1);

			if (newVersion > oldVersion) {
				String vid_string = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
				String vpass_string = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");

				if (xmppConnectionService != null)
					xmppConnectionService.updateApiVersion(vid_string, vpass_string);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The isRegistered check prevents a second EventBus registration, which EventBus rejects.
	 * Clearing mRedirected rearms the redirects. While the service is already bound,
	 * onBackendConnected runs again here on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		Logger.d("CONVERSATIONX", "In Start");
		this.mRedirected = false;
		if (this.xmppConnectionServiceBound) {
			this.onBackendConnected();
		}
		if (this.conversationList.size() >= 1) {
			this.onConversationUpdate();
		}
	}

	/**
	 * True between onPause and onResume. sendReadMarkerIfNecessary does nothing while it is set.
	 */
	private boolean mActivityPaused = false;

	/**
	 * Stops local upload-progress updates and tells the notification service the screen is no
	 * longer in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.d("CONVERSATIONX", "In Pause");
		this.mActivityPaused = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageMediaUploadProgressPercentageReceiver);
		if (this.xmppConnectionServiceBound) {
			this.xmppConnectionService.getNotificationService().setIsInForeground(false);
		}
		appStateUpdate("ANDROID_onPause");

	}

	/**
	 * Receivers registered with RECEIVER_NOT_EXPORTED get only broadcasts from this app; they are
	 * unregistered in onDestroy. A theme or enter-key setting that differs from the one this
	 * activity was built with recreates it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(videoReceiver, new IntentFilter("VIDEO_RECEIVER"), RECEIVER_NOT_EXPORTED);
		registerReceiver(botReceiver, new IntentFilter("BOT_RECEIVER"), RECEIVER_NOT_EXPORTED);
		registerReceiver(syncContact, new IntentFilter("SYNC_CONTACT"), RECEIVER_NOT_EXPORTED);
		registerReceiver(syncStyle, new IntentFilter("SYNC_STYLE"), RECEIVER_NOT_EXPORTED);
		registerReceiver(refreshPendingContact, new IntentFilter("REFRESH_PENDING_CONTACTS"), RECEIVER_NOT_EXPORTED);
		registerReceiver(parentApproveReceiver, new IntentFilter("PARENT_APPROVE"), RECEIVER_NOT_EXPORTED);
		registerReceiver(parentRequestReceiver, new IntentFilter("PARENT_REQUEST"), RECEIVER_NOT_EXPORTED);

		final int theme = findTheme();
		final boolean usingEnterKey = usingEnterKey();
		Logger.d("CONVERSATIONX", "In on resume");
		Logger.d("CONVERSATIONX", "In on resume - List Size " + this.conversationList.size());
		if (mTheme != theme || usingEnterKey != mUsingEnterKey) {
			recreate();
		}
		this.mActivityPaused = false;
		if (xmppConnectionServiceBound) {
			this.xmppConnectionService.getNotificationService().setIsInForeground(true);
		}

		if (!isConversationsOverviewVisible() || !isConversationsOverviewHideable()) {
			Logger.e("ConversationDebug", "sendReadMarkerIfNecessary333");
			sendReadMarkerIfNecessary(getSelectedConversation());
		}

		// Registered on each resume, so it is taken off again in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageMediaUploadProgressPercentageReceiver,
				new IntentFilter("custom-event-name"));

		if (xmppConnectionService != null && xmppConnectionService.getAccounts().size() != 0) {
			Jid jid = this.xmppConnectionService.getAccounts().get(0).getJid();
			this.xmppConnectionService.onAppForeground();
		}

		registerReceiver(unsubscribePresenceReceived, new IntentFilter("UNSUBSCRIBE_PKT"), RECEIVER_NOT_EXPORTED);
		registerReceiver(userStatus, new IntentFilter("USER_STATUS"), RECEIVER_NOT_EXPORTED);
		registerReceiver(fetchName, new IntentFilter("FETCH_NAME"), RECEIVER_NOT_EXPORTED);
	}
	/**
	 * Triggers fetchName on a FETCH_NAME broadcast. Errors are printed so the receiver cannot
	 * crash the screen.
	 */
	BroadcastReceiver fetchName = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				fetchName();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	/**
	 * Releases the receivers registered in onResume and the EventBus subscription. Exceptions are
	 * only printed, and the static shown-flag is cleared.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(botReceiver);
			unregisterReceiver(videoReceiver);
			unregisterReceiver(syncContact);
			unregisterReceiver(syncStyle);
			unregisterReceiver(unsubscribePresenceReceived);
			unregisterReceiver(userStatus);
			unregisterReceiver(fetchName);
			unregisterReceiver(refreshPendingContact);
			unregisterReceiver(parentApproveReceiver);
			unregisterReceiver(parentRequestReceiver);
			EventBus.getDefault().unregister(this);
		}catch (Exception e){
			e.printStackTrace();
		}
		isConversationShown = false;
		super.onDestroy();
	}

	/**
	 * Counts runs of the referral poll that onBackendConnected starts; it is reset to 0 each time
	 * that method runs.
	 */
	int branchCount = 0;
	/**
	 * Runs when the binding completes and again on each onStart while bound. After the one-time
	 * block, it schedules group avatar fetches and refreshes status and the list. It then takes
	 * exactly one outcome from the if-else chain, replays at most one pending attachment, handles
	 * a deep link, and polls for a referral parameter.
	 */
	@Override
	void onBackendConnected() {

		// isFirstLaunch is reset only in onCreate. So this block runs once per activity instance,
		// even though onBackendConnected also runs on every onStart while bound. Without an account
		// it waits, and the redirect to the intro below runs instead.
		if (isFirstLaunch && xmppConnectionService.getAccounts().size() != 0) {

			showRatingDialog();


			isFirstLaunch = false;
			// The view model gets the account and service before its requests start. Their results
			// come back through the observers set up in onCreate.
			String fbToken = AppData.getString("GLOBAL_PREF", context, "FIREBASE_TOKEN");
			final Account account = xmppConnectionService.getAccounts().get(0);
			viewModel.setAccount(account);
			viewModel.setXmppService(xmppConnectionService);
			viewModel.getParentRequestList();
			viewModel.getParentVerificationStatus(this);
			viewModel.getStyleMessages(this);
			viewModel.getQuickMessages(account);
			viewModel.isContactDeletedAPI(this, account);
			xmppConnectionService.updateFirebaseToken(account.getJid().toBareJid().toString(),
					account.getPassword(), fbToken);

			checkAndUpdateVersion();
			// Asks the service to reconnect whenever the network callback reports a connection; a
			// disconnected status is only logged.
			ConnectionStateUtil.Companion.getNetworkState(this, new ConnectionStateUtil.ConnectionCallback() {
				@Override
				public void connected(boolean status) {
					if (status) {
						if (xmppConnectionService != null)
							xmppConnectionService.tryReconnect();
					}

					Logger.d("NetworkState", "status = " + status);
				}
			});

			checkAccountSetupStatus();
			checkAccountSetup();

		}



		//Fetch profile again if not already done
		Handler handler = new Handler();
		// After 10 seconds, starts an avatar download for each group conversation without a
		// profile_fetched attribute, using the list as it is then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AvatarDownloadUtil util = new AvatarDownloadUtil(activity);
				for (Conversation conv : conversationList) {
					if (conv.getMode() == Conversation.MODE_MULTI) {
						String fetched = conv.getAttribute("profile_fetched");
						if (fetched == null)
							util.downloadAndUpdate(ConversationActivity.this, conv, null);
					}
				}
			}
		}, 10000);


		updateNetworkStatus("BackendConnected");
		if (this.mOpenConversationUuid != null) {
			selectConversationByUuid(this.mOpenConversationUuid);
		}

		this.xmppConnectionService.getNotificationService().setIsInForeground(true);

		updateConversationList();


		// mRedirected guards both redirects. It starts true and onStart clears it, so the intro
		// redirect or the onboarding view runs at most once per start. With no account, the screen
		// hands over to AppIntroActivity and finishes.
		if (xmppConnectionService.getAccounts().size() == 0) {
			Logger.trackMixpanel(this, "conversation_noaccount_check", null);
			if (!this.mRedirected) {
				this.mRedirected = true;
				Logger.trackMixpanel(this, "conversation_redirect_to_intro", null);
				Intent intent = new Intent(this, AppIntroActivity.class);
				startActivity(intent);
				finish();
			}
		} else if (conversationList.size() <= 0) {

			if (!this.mRedirected) {
				this.mRedirected = true;
				showOnboardLayout();
			}
		} else if (conversationList.size() <= 0) {
			if (!this.mRedirected) {
				if (xmppConnectionService.getAccounts().get(0).getRoster().doesAccountHaveRoster()) {
					this.mRedirected = true;
					showOnboardLayout();
				} else {
					showOnboardLayout();
				}
			}
		} else if (getIntent() != null && "viewConversation".equals(getIntent().getType())) {
			handleViewConversationIntent(getIntent());
		} else if (selectConversationByUuid(this.mOpenConversationUuid)) {

			if (!showConversation) {
				showConversationsOverview();
			} else {
				openConversation();
			}
			this.mConversationFragment.reInit(getSelectedConversation());

			this.mOpenConversationUuid = null;
		} else if (getSelectedConversation() != null) {
			this.mConversationFragment.reInit(getSelectedConversation());
		} else {
			showConversationsOverview();
			this.mPendingImageUri = null;
			this.mPendingFileUri = null;
			this.mPendingGeoUri = null;
			if (this.mOpenConversationUuid != null) {
				selectConversationByUuid(this.mOpenConversationUuid);
			} else {
				setSelectedConversation(this.conversationList.get(0));
			}

			this.mConversationFragment.reInit(getSelectedConversation());
		}

		// Only the first non-null pending item is handled per call. Audio, file and location are
		// attached to the selected conversation, while a pending photo URI is only cleared.
		if (this.mPendingAudioFile != null) {

			attachAudioToConversation(getSelectedConversation(), this.mPendingAudioFile, this.audioSeconds);

			this.mPendingAudioFile = null;
		} else if (this.mPendingImageUri != null) {
			this.mPendingImageUri = null;
		} else if (this.mPendingFileUri != null) {
			attachFileToConversation(getSelectedConversation(), this.mPendingFileUri);
			this.mPendingFileUri = null;
		} else if (this.mPendingGeoUri != null) {
			attachLocationToConversation(getSelectedConversation(), this.mPendingGeoUri);
			this.mPendingGeoUri = null;
		}
		// Replaces the intent so a handled viewConversation intent is not handled again on the
		// next onStart.
		setIntent(new Intent());

		checkAndJoinGroup();

		// Checks the static referring_param once a second. branchCount counts runs, so there are
		// up to eight checks over about eight seconds. The first non-null value goes to
		// BranchIOUtil.init and is cleared, and the ninth run stops without reposting.
		branchCount = 0;
		final Handler branchHandler = new Handler();
		branchHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				branchCount++;
				if (branchCount <= 8) {
					if (referring_param != null) {
						branchHandler.removeCallbacks(this);
						BranchIOUtil.init(getApplicationContext(), referring_param);
						referring_param = null;
					} else {
						branchHandler.postDelayed(this, 1000);
					}
				} else {
					branchHandler.removeCallbacks(this);
				}

			}
		}, 1000);

		// Requests the name only while no full_name is stored in AppData.
		String fullName = AppData.getString(context, "full_name");

		if (fullName == null || fullName.isEmpty()){
			fetchName();
		}
		invalidateOptionsMenu();
	}

	/**
	 * Calls get_my_star_pin with the first account and its JID. It does nothing without a service
	 * or an account.
	 */
	private void fetchName() {
		if (xmppConnectionService != null && xmppConnectionService.getAccounts().size() != 0){
			Jid jid = this.xmppConnectionService.getAccounts().get(0).getJid();
			final Account account = xmppConnectionService.getAccounts().get(0);
			this.xmppConnectionService.get_my_star_pin(jid, account);
		}
	}


	public static JSONObject referring_param = null;

	String path;

	/**
	 * Consumes the static deep_link once: it is cleared as soon as a prefix matches, before any
	 * request. A /r/ link carries a group number and pin, so "/r/N&P" splits into N and P; an /i/
	 * link carries a user name and pin. Exactly two parts separated by & are required, otherwise
	 * the link is dropped without a message.
	 */
	private void checkAndJoinGroup() {
		String path = XmppActivity.deep_link;
		this.path = path;
		if (path != null && path.startsWith("/r/")) {
			String[] vidSplit = path.split("/r/");

			XmppActivity.deep_link = null;

			if (vidSplit.length > 1) {

				String groupDetail = vidSplit[1];

				String[] result = groupDetail.split("&");

				if (result.length == 2) {

					String groupNumber = result[0];
					String groupPin = result[1];

					try {
						Jid jid = xmppConnectionService.getAccounts().get(0).getJid();
						String password = xmppConnectionService.getAccounts().get(0).getPassword();

						String username = URLEncoder.encode(groupPin, "UTF-8");

						String url = AppUrl.VALIDATE_PIN_ADD_TO_GROUP;
						Logger.e("GroupJoin", url);

						HashMap<String, String> params = new HashMap<>();

						params.put("vid", jid.toBareJid().toString());
						params.put("vpasswd", password);
						params.put("group_number", groupNumber);
						params.put("group_pin", groupPin);
						OkHttpAsync okHttpAsync = new OkHttpAsync();
						// On ret_code 0, asks the user to confirm. On Continue, the group JID from
						// the reply is found or created as a group conversation and joined. A
						// failed request shows a generic error toast.
						okHttpAsync.callAsJsonReq(url, null, null, params, new ResponseCallback() {
							@Override
							public void onSuccess(JsonObject result) {
								if (result!=null){
									if (result.get("ret_code").getAsInt()==0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
										builder.setTitle(getString(R.string.app_name));
										builder.setMessage("You are about to join group.");
										builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try{
													Jid groupJid = Jid.fromString(result.get("group_jid").getAsString(),true);
													Conversation conversation = xmppConnectionService.findOrCreateConversation(xmppConnectionService.getAccounts().get(0), groupJid,
															true);
													xmppConnectionService.joinMuc(conversation);
													xmppConnectionService.updateConversationUi();
												}catch (Exception e){
													e.printStackTrace();
												}

											}
										});
										builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										builder.show();
									}
								}
							}

							@Override
							public void onFailed(Exception e) {
								Toast.makeText(context, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		} else if (path != null && path.startsWith("/i/")) {
			String[] vidSplit = path.split("/i/");

			XmppActivity.deep_link = null;


			if (vidSplit.length > 1) {

				String groupDetail = vidSplit[1];

				String[] result = groupDetail.split("&");

				if (result.length == 2) {

					String vid = result[0];
					String pin = result[1];


					Jid jid = xmppConnectionService.getAccounts().get(0).getJid();
					String password = xmppConnectionService.getAccounts().get(0).getPassword();
					String url = AppUrl.VALIDATE_STAR_PIN;

					Logger.d("conversations", "Request: " + url);

					final HashMap<String, String> params = new HashMap<>();
					params.put("vid", jid.toBareJid().toString());
					params.put("vpasswd", password);
					params.put("username", vid);
					params.put("star_pin", pin);
					try
					{

						OkHttpAsync okHttpAsync = new OkHttpAsync();
						// This endpoint answers with retCode, where the group endpoint uses
						// ret_code. On success and confirmation, a contact is created in ASKING
						// state and pushed to the server. A wakeup IQ of type add then goes to it
						// through the first account's connection; an invalid JID is ignored.
						okHttpAsync.callAsJsonReq(url, null, null, params, new ResponseCallback() {
							@Override
							public void onSuccess(JsonObject result) {

								if (result!=null){
									Logger.d("conversations", "Came back from validate pin " + result);
									int ret_code = result.get("retCode").getAsInt();
									if (ret_code == 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
										builder.setTitle(getString(R.string.app_name));
										builder.setMessage("You are about to add new star.");
										builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String cl_vid = result.get("contact_vid").getAsString();
												String cl_first_name = result.get("contact_first_name").getAsString();
												String cl_last_name = result.get("contact_last_name").getAsString();
												Logger.d("conversations",
														"Values from call " + cl_vid + " " + cl_first_name + " " + cl_last_name);
												Jid jid;
												try {
													jid = Jid.fromString(cl_vid, true);
													Contact contact = new Contact(jid);
													List<Account> accountList = xmppConnectionService.getAccounts();
													contact.setAccount(accountList.get(0));
													contact.setOption(Contact.Options.ASKING);
													xmppConnectionService.pushContactToServer(contact);

													IqPacket iqPacket = new IqPacket(IqPacket.TYPE.GET);
													iqPacket.setFrom(accountList.get(0).getJid());
													iqPacket.setTo(contact.getJid());
													iqPacket.addChild("wakeup xmlns=\"vclik:wakeup:iq\" type=\"add\" message=\"\"");
													Logger.d("conversations", "Add wakeup " + iqPacket);
													accountList.get(0).getXmppConnection().sendIqPacket(iqPacket, null);
												} catch (InvalidJidException e) {
												}
											}
										});
										builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										builder.show();
									}
								}
							}

							@Override
							public void onFailed(Exception e) {
								Toast.makeText(context, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}
	}

	/**
	 * Maps the first account's state to banner text. NO_INTERNET shows "No Network", OFFLINE or
	 * SERVER_NOT_FOUND shows "Trying to connect", and CONNECTING shows "Connecting ..". Every
	 * other state leaves the text empty, which hides the banner, and refreshes the list. ONLINE
	 * also triggers onAppForeground. The status is recorded as a NETWORK debug event.
	 */
	private void updateNetworkStatus(String fromWhere) {
		if (xmppConnectionService != null && xmppConnectionService.getAccounts().size() != 0) {

			Logger.d("updateNetworkStatus",
					"Called from " + fromWhere + " Status Changed in conversation "
							+ xmppConnectionService.getAccounts().get(0).getStatus());

			if (xmppConnectionService.getAccounts().get(0).getStatus() == Account.State.ONLINE) {
				this.xmppConnectionService.onAppForeground();
			}

			String newStatus = "";
			if (xmppConnectionService.getAccounts().get(0).getStatus() == Account.State.NO_INTERNET) {

				newStatus = "No Network";
			} else if (xmppConnectionService.getAccounts().get(0).getStatus() == Account.State.OFFLINE
					|| xmppConnectionService.getAccounts().get(0).getStatus() == Account.State.SERVER_NOT_FOUND) {
				newStatus = "Trying to connect";
			} else if (xmppConnectionService.getAccounts().get(0).getStatus() == Account.State.CONNECTING) {
				// Update status
				newStatus = "Connecting ..";
			} else if (xmppConnectionService.getAccounts().get(0).getStatus() == Account.State.ONLINE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConversationActivity.this.listAdapter.notifyDataSetChanged();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConversationActivity.this.listAdapter.notifyDataSetChanged();
					}
				});
			}

			updateStatus(newStatus);
			invalidateOptionsMenu();

			try {
				JSONObject properties = new JSONObject();
				properties.put("status", newStatus);
				DebugEvents.trackMixpanel(this, "NETWORK", properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replaces the upload-status map with the saved JSON when present, then removes the key from
	 * the bundle.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		Logger.d("CONVERSATIONX", "In on Restore");
		Logger.d("CONVERSATIONX", "In on Restore - List Size " + this.conversationList.size());
		super.onRestoreInstanceState(savedInstanceState);
		String uploadsJson = savedInstanceState.getString("uploads");
		if (uploadsJson != null && uploadsJson != "") {
			Logger.d("MessageAdapter", "Restoring from state " + uploadsJson);
			this.ongoingMessageMediaUploadStatusHashMap = ongoingMessageMediaUploadStatusGSON.fromJson(uploadsJson,
					new TypeToken<HashMap<String, uploadStatus>>() {}.getType());
		}
		savedInstanceState.remove("uploads");
	}

	/**
	 * Saves the selected uuid, the panel flag, the pending camera URI and the upload map as JSON.
	 * onCreate and onRestoreInstanceState read the same keys, so renaming any of them needs both
	 * sides.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		final Conversation conversation = getSelectedConversation();
		Logger.d("CONVERSATIONX", "In Save instance");
		Logger.d("CONVERSATIONX", "In on Save instance - List Size " + this.conversationList.size());
		if (conversation != null) {
			savedInstanceState.putString("state_open_conversation", conversation.getUuid());
		}

		savedInstanceState.putBoolean("state_panel_open", this.showConversation);
		if (this.mPendingImageUri != null) {
			savedInstanceState.putString("state_pending_uri", this.mPendingImageUri.toString());
		}
		String uploadsJson = serializeUploads();
		Logger.d("MessageAdapter", "Storing state " + uploadsJson);
		savedInstanceState.putString("uploads", uploadsJson);
		super.onSaveInstanceState(savedInstanceState);

	}

	/**
	 * Acts only when the uuid matches a listed conversation. A nick highlights that participant;
	 * otherwise the text extra, or "" when absent, is appended to the input. A message uuid with a
	 * file starts that download after the conversation is opened.
	 */
	private void handleViewConversationIntent(final Intent intent) {
		if (intent != null) {
			if (intent.getExtras() != null) {
				String uuid = (String) intent.getExtras().get("conversationUuid");
				String msgUuid = (String) intent.getExtras().get("messageUuid");
				String text = intent.getExtras().getString("text", "");
				String nick = intent.getExtras().getString("nick", null);
				if (selectConversationByUuid(uuid)) {
					this.mConversationFragment.reInit(getSelectedConversation());
					if (nick != null) {
						this.mConversationFragment.highlightInConference(nick);
					} else {
						this.mConversationFragment.appendText(text);
					}
					this.showConversation = true;
					hideConversationsOverview();
					openConversation();
					if (msgUuid != null) {
						Message interactedMessage = this.mSelectedConversation
								.findMessageWithFileAndUuid(msgUuid);
						if (interactedMessage != null) {
							this.mConversationFragment.messageListAdapter.startDownloadable(interactedMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search of conversationList by uuid. It returns false for null or no match and then
	 * leaves the selection unchanged. Before the service fills the list, it always returns false.
	 */
	private boolean selectConversationByUuid(String uuid) {
		if (uuid == null) {
			return false;
		}

		for (Conversation conversation : this.conversationList) {
			if (conversation.getUuid().equals(uuid)) {
				setSelectedConversation(conversation);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void unregisterListeners() {
		super.unregisterListeners();
	}

	/**
	 * Only RESULT_OK is handled; cancelled flows leave the pending fields as they were. Each
	 * request code is the one its flow started with in this class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("CONVERSATIONX", "In on activity result");
		Logger.d("CONVERSATIONX", "In on activity result - List Size " + this.conversationList.size());
		if (resultCode == RESULT_OK) {
			// 923: style picker
			if (requestCode == 923) {
				if (mConversationFragment != null) {
					mConversationFragment.updateStyle(data.getStringExtra("selected_style"));
				}

			}

			else if (requestCode == 514) {
				this.mConversationFragment.hideSnackbar();
				this.mConversationFragment.updateMessages();
			} else if (requestCode == 769) {


				// The picked items' original paths go to the caption dialog as a list.
				// mPendingFileUri is passed too, and becomes a uri argument only when it is
				// non-null.
				final ArrayList<String> selectedFile = new ArrayList<>();

				List<MediaItem> mediaItems = MediaPickerActivity.getMediaItemSelected(data);
				if (mediaItems != null) {
					for (MediaItem item : mediaItems) {
						selectedFile.add(item.getPathOrigin(this));
					}

				} else {
					Logger.e("ConversationActivity", "Error getting media, NULL");
				}

				showCaptionDialog(selectedFile, mPendingFileUri, requestCode);


			} else if (requestCode == 771) {

				// The picker allows a single video, so mPendingFileUri ends up as that item's
				// path. A file that fails the size check gets the too-large dialog instead of the
				// caption dialog. The pending URI is cleared either way, because the dialog holds
				// its own reference.
				List<MediaItem> mediaItems = MediaPickerActivity.getMediaItemSelected(data);
				if (mediaItems != null) {

					for(MediaItem item: mediaItems){
						mPendingFileUri = Uri.parse(item.getPathOrigin(this));
						Logger.d("ConversationActivity", "URI select processed " + mPendingFileUri);
					}
					String path = MediaFileUtils.getFilePath(mPendingFileUri, getApplicationContext());
					if (MediaFileUtils.checkFileSize(mPendingFileUri)) {
						MediaFileUtils.getVidInfo(path);
						showCaptionDialog(null, mPendingFileUri, requestCode);
					} else {
						showErrorFileSizeDialog();
					}
					mPendingFileUri = null;

				} else {
					Logger.e("ConversationActivity", "Error getting media, NULL");
				}

			} else if (requestCode == 772) {
				// A recording error is reported to the server. Otherwise the file and its seconds
				// are kept pending and sent at once when a conversation is selected; if none is,
				// onBackendConnected sends them later.
				Bundle bundle = data.getExtras();
				String exception = bundle.getString("EXCEPTION");
				Logger.d("CONVERSATIONX", "Exception: " + exception);
				if (exception != null) {
					// Send exception report
					xmppConnectionService.sendExceptionToServer("Audio Recording", exception);
				} else {
					this.mPendingAudioFile = bundle.getString("FILE");
					this.audioSeconds = bundle.getInt("SECONDS");
					Logger.d("CONVERSATIONX", "file: " + this.mPendingAudioFile);
					Logger.d("CONVERSATIONX", "seconds: " + this.audioSeconds);
					if (getSelectedConversation() != null) {

						attachAudioToConversation(getSelectedConversation(), this.mPendingAudioFile, this.audioSeconds);
						this.mPendingAudioFile = null;
					}
				}
			} else if (requestCode == 770 && mPendingImageUri != null) {

				Logger.d("mPendingImageUri1", mPendingImageUri.getPath());

				showCaptionDialog(null, mPendingImageUri, requestCode);
				mPendingImageUri = null;
			} else if (requestCode == 774) {
				Logger.d("mPendingImageUri1", mPendingImageUri.getPath());
				Uri uri = Uri.parse(mPendingImageUri.getPath().replace("file://", ""));

				showCaptionDialog(null, mPendingImageUri, requestCode);
				mPendingImageUri = null;
				mPendingFileUri = null;

			} else if (requestCode == 773) {
				// Absent extras read as 0, so 12.5 and 3.25 give "geo:12.5,3.25". When the service
				// is not bound, the URI stays pending for onBackendConnected.
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				this.mPendingGeoUri = Uri.parse("geo:" + latitude + "," + longitude);
				if (xmppConnectionServiceBound) {
					attachLocationToConversation(getSelectedConversation(), this.mPendingGeoUri);
					this.mPendingGeoUri = null;
				}
			} else if (requestCode == 1025) {

				String quickMessage = data.getStringExtra("qm");
				this.mConversationFragment.sendMessage(quickMessage);

			}
		}
	}

	private void showErrorFileSizeDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.error_video_too_large_title);
		alertDialog.setMessage(R.string.error_video_too_large);
		alertDialog.setPositiveButton(R.string.btn_ok, null);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Opens the caption dialog; on send, builds one upload message whose body is "title:" plus the
	 * caption. The uri argument is resolved by source: a recorded video through
	 * MediaFileUtils.getFilePath, a picked video by its URI path, and photos through
	 * FileBackend.getAbsoluteFilePath.
	 */
	protected void showCaptionDialog(ArrayList<String> allPaths, Uri mediaUri, int requestCode) {
		PictureDialogFragment pictureDialogFragment = new PictureDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("list", allPaths);
		if (mediaUri != null) {
			String uri = requestCode == 774
				? MediaFileUtils.getFilePath(mediaUri, getApplicationContext())
					: requestCode == 771 ? mediaUri.getPath()
					: FileBackend.getAbsoluteFilePath(mediaUri);
			bundle.putSerializable("uri", uri);
		}
		bundle.putInt("requestCode", requestCode);
		pictureDialogFragment.setArguments(bundle);
		pictureDialogFragment.show(getSupportFragmentManager(), "");

		pictureDialogFragment.setListener(new PictureDialogFragment.SendAction() {
			@Override
			public void onSendAction(final int requestCode, String caption) {

				final Conversation conversation = getSelectedConversation();
				String list = "";
				if (requestCode == 769) {

					// Non-GIF images get resized copies made in the cache. All paths are joined
					// with the three-bar separator, so a.jpg and b.gif give "a.jpg|||b.gif", which
					// becomes the message's relative file path.
					for (String str : allPaths) {
						File file = new File(str);
						Logger.e("Resize-Before", "" + file.length());
						if (!str.endsWith(".gif")) {
							MediaFileUtils.createResizedImagesInCache((XmppActivity) activity, getApplicationContext(), null, Uri.parse(str));
						}

						if (list.length() == 0) {
							Logger.e("Resize->After", "" + file.length());
							list = str;
						} else {
							list = list.concat("|||").concat(str);
						}

					}
				} else if (requestCode == 770) {
					Logger.d("conversations", "SV Take photo uri C2 " + String.valueOf(mediaUri) + " Path " + mediaUri.getPath());
						Logger.d("conversations", "SV Take photo uri C2b " + String.valueOf(mediaUri) + " Path " + MediaFileUtils.getFilePath(mediaUri, getApplicationContext()));
					String mPendingImagePath = FileBackend.getAbsoluteFilePath(mediaUri);
					MediaFileUtils.createResizedImagesInCache((XmppActivity) activity, getApplicationContext(), null, Uri.parse(mPendingImagePath));
				}

				final Message mess = new Message(conversation, "title:".concat(caption), 0);
				mess.setType(StarsConnect.TYPE_UPLOAD);
				mess.setDownloadable(new sharedFileHandler());
				if (requestCode == 769) {
					Logger.d("conversations", "SV Upload file list chosen " + list);

					mess.setRelativeFilePath(list);
				} else if (requestCode == 771) {
					Logger.d("conversations", "ATTACHMENT_CHOICE_CHOOSE_FILE" + FileBackend.getAbsoluteFilePath(mediaUri));
					Logger.d("conversations", "ATTACHMENT_CHOICE_CHOOSE_FILE" + MediaFileUtils.getFilePath(mediaUri, getApplicationContext()));
					mess.setRelativeFilePath(MediaFileUtils.getFilePath(mediaUri, getApplicationContext()));
					// Shows compression progress in the network-status banner; each outcome branch
					// below clears it.
					updateStatus("Compressing video ");
					try {
						Logger.d("Video Transcode", "Starting .. ");

						String path = MediaFileUtils.getFilePath(mediaUri, getApplicationContext());
						File vidFile = new File(path);
						ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open( vidFile,  ParcelFileDescriptor.MODE_READ_ONLY );
						Logger.d("Video Transcode", "Starting .. Got parcel - File size "+vidFile.length());
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						Logger.d("Video Transcode", "Starting .. Got file des " );
						File vidOut  = new File(FileBackend.getUploadFileName(path));

						if (vidOut.exists())
							vidOut.delete();

						// the media folder is made by the first capture or recording; a picked video may come first
						vidOut.getParentFile().mkdirs();
						if (!vidOut.exists()) vidOut.createNewFile();

						Logger.d("Video Transcode", "Starting .. Created out file " + vidOut);

						MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
							@Override
							public void onTranscodeProgress(double progress) {

								// progress runs from 0 to 1. The banner updates only when the
								// percentage exceeds the last shown value by more than 5: from 0
								// the first update is 6%, and the next needs more than 11%.
								int newProgress = (int) Math.round(progress * 100);

								if (newProgress > (currentVideoCompressionProgress + 5)) {
									currentVideoCompressionProgress = newProgress;
									Logger.d("Video Transcode", "Progress " + progress);
									updateStatus("Compressing video " + currentVideoCompressionProgress + "%");
								}
								Logger.d("Video Transcode", "Progress " + progress);
							}

							@Override
							public void onTranscodeCompleted() {

								Logger.d("Video Transcode", "COMPLETE " + vidOut.getPath() + " Size " + vidOut.length());
								updateStatus("");
								currentVideoCompressionProgress = 0;
								// The compressed output replaces the upload only when it is
								// smaller than the source; otherwise the original path stays.
								if (vidOut.length() < vidFile.length()) {
									mess.setUploadModifiedFilePath(vidOut.getPath());
								}

								// For video, the message is sent from these transcoder callbacks,
								// or from the catch below when transcoding cannot start. Completed,
								// canceled and failed all send it, with or without a compressed file.
								xmppConnectionService.sendMessage(mess);
							}

							@Override
							public void onTranscodeCanceled() {
								Logger.d("Video Transcode", "CANCEL ");
								xmppConnectionService.sendMessage(mess);
							}

							@Override
							public void onTranscodeFailed(Exception e) {
								Logger.d("Video Transcode", "FAIL ");
								updateStatus("");
								xmppConnectionService.sendMessage(mess);
								e.printStackTrace();
							}
						};

						// bitrate in kbps, lowered for larger source files
						int bitRate = 4000;
						// A 120,000,000-byte source gets bitRate 1000, passed as 1,000,000 to the
						// 720p strategy. A 60,000,000-byte source gets 2000. Anything up to
						// 50,000,000 bytes keeps 4000.
						if (vidFile.length()>100*1000*1000) {
							Logger.d("Video Transcode", " Changing bit rate to 2000 ");
							bitRate = 1000;
						} else if (vidFile.length()>50*1000*1000) {
							Logger.d("Video Transcode", " Changing bit rate to 2000 ");
							bitRate = 2000;
						}

							MediaTranscoder.getInstance()
										  .transcodeVideo(fileDescriptor, vidOut.getAbsolutePath(),
												  MediaFormatStrategyPresets.createAndroid720pStrategy(bitRate*1000), listener);


					} catch (Exception e) {
						Logger.d("Video Transcode", "Exception ");
						updateStatus("");
						xmppConnectionService.sendMessage(mess);
						e.printStackTrace();
					}

					// This return skips the shared send at the end of the method, because the
					// transcoder listener sends this message itself. If an exception is thrown
					// before transcoding starts, the catch sends it with the original file, as a
					// failed transcode does.
					return;
				} else if (requestCode == 774) {
					Logger.d("conversations", "SV Upload file list shot " + FileBackend.getAbsoluteFilePath(mediaUri));
					mess.setRelativeFilePath(MediaFileUtils.getFilePath(mediaUri, getApplicationContext()));
				} else {
					Logger.d("conversations", "SV Upload file list shot " + FileBackend.getAbsoluteFilePath(mediaUri));
					mess.setRelativeFilePath(FileBackend.getAbsoluteFilePath(mediaUri));
				}

				Logger.d("conversations", "SV Upload file list " + list);
				xmppConnectionService.sendMessage(mess);
				Logger.d("conversations", "SV Caption entered " + caption);

			}
		});
	}

	/**
	 * Last percentage shown for the running transcode. Completion resets it to 0 so the next video
	 * starts from 0.
	 */
	private int currentVideoCompressionProgress = 0;

	/**
	 * Posts to the UI thread, so transcoder callbacks on other threads can call it. An empty
	 * string hides the banner; any other text shows it. Exceptions are swallowed.
	 */
	private void updateStatus(final String status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					ConversationActivity.this.mNetworkStatus.setText(status);
					if (status.length() > 0) {
						ConversationActivity.this.mNetworkStatus.setVisibility(View.VISIBLE);
					} else {
						ConversationActivity.this.mNetworkStatus.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Sends the location message once the service has built it; user-input and error results are
	 * ignored.
	 */
	private void attachLocationToConversation(Conversation conversation, Uri uri) {
		xmppConnectionService.attachLocationToConversation(conversation, uri, new UiCallback<Message>() {

			@Override
			public void userInputRequired(PendingIntent pi, Message object) {

			}

			@Override
			public void success(Message message) {
				xmppConnectionService.sendMessage(message);

			}

			@Override
			public void error(int error, Message message) {

			}
		});
	}

	/**
	 * Shows a preparing toast until the service reports success, then sends the message. Errors
	 * open an error dialog and leave the toast to time out.
	 */
	private void attachFileToConversation(Conversation conversation, Uri uri) {
		this.prepareFileToast = Toast.makeText(getApplicationContext(), getText(R.string.preparing_file),
				Toast.LENGTH_LONG);
		this.prepareFileToast.show();
		xmppConnectionService.attachFileToConversation(conversation, uri, new UiCallback<Message>() {

			@Override
			public void userInputRequired(PendingIntent pi, Message object) {

			}

			@Override
			public void success(Message message) {
				hidePrepareFileToast();
				xmppConnectionService.sendMessage(message);
			}

			@Override
			public void error(int error, Message message) {
				displayErrorDialog(error);
			}
		});
	}

	/**
	 * Seconds under 10 get a leading zero: 7 gives "title:0:07" and 42 gives "title:0:42".
	 */
	private void attachAudioToConversation(Conversation conversation, String data, int audioSeconds) {

		Message message;
		if (audioSeconds < 10)
			message = new Message(conversation, "title:" + "0:" + "0" + Integer.toString(audioSeconds),
					0);
		else
			message = new Message(conversation, "title:" + "0:" + Integer.toString(audioSeconds), 0);
		// Voice clips use the same message type and downloadable handler as picked media. Only
		// the caption format differs.
		message.setType(StarsConnect.TYPE_UPLOAD);
		message.setDownloadable(new sharedFileHandler());
		message.setRelativeFilePath(data);
		xmppConnectionService.sendMessage(message);
	}

	private void hidePrepareFileToast() {
		if (prepareFileToast != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prepareFileToast.cancel();
				}
			});
		}
	}

	/**
	 * Refills the shared list in place from the service, ordered by the service, and notifies the
	 * adapter. Any conversation hides the onboarding view.
	 */
	public void updateConversationList() {
		this.xmppConnectionService.populateWithOrderedConversations(this.conversationList);
		this.listAdapter.notifyDataSetChanged();
		if (this.conversationList.size() != 0) {
			this.onboard_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the pending intent's sender for a result under the given request code. A failed send
	 * is ignored.
	 */
	public void runIntent(PendingIntent pi, int requestCode) {
		try {
			this.startIntentSenderForResult(pi.getIntentSender(), requestCode, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException ignored) {
		}
	}

	/**
	 * User input needed by the PGP engine is launched with request code 513. On success the
	 * encryption field is set to 3 before sending; errors are dropped.
	 */
	public void encryptTextMessage(Message message) {
		this.xmppConnectionService.getPgpEngine().encrypt(message, new UiCallback<Message>() {

			@Override
			public void userInputRequired(PendingIntent pi, Message message) {
				ConversationActivity.this.runIntent(pi, 513);
			}

			@Override
			public void success(Message message) {
				message.setEncryption(3);
				xmppConnectionService.sendMessage(message);
			}

			@Override
			public void error(int error, Message message) {
			}
		});
	}

	/**
	 * Reads the force_encryption preference, which is false when absent. It affects
	 * getNextEncryption and the encryption menu.
	 */
	public boolean forceEncryption() {
		return getPreferences().getBoolean("force_encryption", false);
	}

	/**
	 * The banner layouts' tags record whether they have something to show: the request count for
	 * the two request banners, true for activateLayout, and null otherwise.
	 */
	LinearLayout onboard_layout;
	LinearLayout pendingReqLayout;
	LinearLayout pendingParentReqLayout;
	private LinearLayout activateLayout;
	private TextView txtActivatePending,txtActivateView;
	ImageView myProfileImage;
	Context context;
	FloatingActionButton floating_btn;
	StarsAlertDialog starsAlertDialog;

	/**
	 * Fills the name, pin and welcome text from AppData, plus a 194 px avatar of the first
	 * account, so it needs a bound service with an account. The tip balloon over the floating
	 * button appears 500 ms later, only while IS_TIP_SHOWN is unset, and saving the flag when it
	 * is shown prevents repeats.
	 */
	private void showOnboardLayout() {
		this.onboard_layout.setVisibility(View.VISIBLE);
		TextView txt_stars_username = findViewById(R.id.txt_stars_username);
		TextView txt_stars_pin = findViewById(R.id.txt_stars_pin);

		ImageView imgAvatar = findViewById(R.id.imgAvatar);

		TextView txt_welcome_msg = findViewById(R.id.txt_welcome_msg);

		txt_stars_username.setText(AppData.getString(getBaseContext(), "user_name"));

		txt_stars_pin.setText(AppData.getString(getBaseContext(), "star_pin"));

		txt_welcome_msg.setText(AppData.getString(context, "full_name"));
		imgAvatar.setImageBitmap(avatarService().get(this.xmppConnectionService.getAccounts().get(0),
				getPixel(194)));

		if (!AppData.getBoolean(activity, "IS_TIP_SHOWN")) {
			floating_btn.postDelayed(() -> {
				Balloon balloon = new Balloon.Builder(context)
						.setArrowSize(10)
						.setArrowOrientation(ArrowOrientation.TOP)
						.setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
						.setArrowPosition(0.5f)
						.setTextGravity(Gravity.CENTER)
						.setWidth(Integer.MIN_VALUE)
						.setTextSize(15f)
						.setPadding(16)
						.setMarginRight(12)
						.setCornerRadius(4f)
						.setText(getString(R.string.tap_here_to_get_started))
						.setBackgroundColor(ContextCompat.getColor(this.context, R.color.primary))
						.setBalloonAnimation(BalloonAnimation.FADE)
						.build();
				balloon.showAlignTop(floating_btn);
				AppData.save(activity, "IS_TIP_SHOWN", true);
			}, 500);
		}
	}

	/**
	 * Refreshes the list, then redirects when there is no account, shows onboarding when the list
	 * is empty, or rebinds the fragment. The selection is swapped for the list's entry with the
	 * same JID so the fragment gets the fresh object and its messages.
	 */
	@Override
	public void refreshUiReal() {
		Logger.d(TAG, "refreshUiReal");
		updateConversationList();
		if (this.xmppConnectionService != null && this.xmppConnectionService.getAccounts().size() == 0) {
			Logger.trackMixpanel(this, "conversation_noaccount_check", null);
			if (!this.mRedirected) {
				this.mRedirected = true;
				Logger.trackMixpanel(this, "conversation_redirect_to_intro", null);
				Intent intent = new Intent(this, AppIntroActivity.class);
				startActivity(intent);
				finish();
			}
		} else if (this.conversationList.size() == 0) {
			showOnboardLayout();
		} else {
			Conversation listedConversation = getMessageFromConversation();
			if (listedConversation != null) {
				setSelectedConversation(listedConversation);
				this.mConversationFragment.updateConversation(listedConversation);

				ArrayList<Message> prevConversationMsgList = listedConversation.getMessages();
				if (prevConversationMsgList != null)
					this.mConversationFragment.updateMessages(prevConversationMsgList);

			} else {
				this.mConversationFragment.updateMessages();
			}
			updateActionBarTitle();
		}

	}

	/**
	 * Returns the list entry whose JID equals the selected one's, which after a refill may be a
	 * different object than the stored selection. Returns null when nothing is selected or nothing
	 * matches.
	 */
	public Conversation getMessageFromConversation() {
		Conversation mSelectedConversation = getSelectedConversation();

		if (mSelectedConversation != null) {

			for (Conversation conversation : this.conversationList) {
				if (conversation.getJid().equals(mSelectedConversation.getJid())) {
					Logger.e("ConversationDebug", "getMessageFromConversation = true");
					return conversation;
				}
			}

		} else {
			Logger.e("ConversationDebug", "getMessageFromConversation = null");
		}

		return null;
	}

	/**
	 * Updates the network banner before the general refresh, so the list and menu see the new
	 * account state.
	 */
	@Override
	public void onAccountUpdate() {
		updateNetworkStatus("AccountUpdate");
		refreshUi();
	}

	@Override
	public void onConversationUpdate() {
		refreshUi();
	}

	/**
	 * Refreshes the UI, then rebuilds the menu on the UI thread, since block-list updates may
	 * arrive on another thread.
	 */
	@Override
	public void OnUpdateBlocklist(final Status status) {
		refreshUi();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	public void unblockConversation(final Blockable conversation) {
		xmppConnectionService.sendUnblockRequest(conversation);

	}

	public boolean enterIsSend() {
		return getPreferences().getBoolean("enter_is_send", false);
	}

	/**
	 * Returns null when the map is empty, so "uploads" is stored as null and
	 * onRestoreInstanceState skips it.
	 */
	private String serializeUploads() {
		// Serialise our hashmap and store it in savedInstanceState
		if (this.ongoingMessageMediaUploadStatusHashMap != null &
				this.ongoingMessageMediaUploadStatusHashMap.size() > 0) {
			String statesJson = ongoingMessageMediaUploadStatusGSON.toJson(this.ongoingMessageMediaUploadStatusHashMap,
					HashMap.class);
			Logger.d("MessageAdapter", "Saving state " + statesJson);
			return statesJson;
		}
		return null;
	}

	/**
	 * Recovery updates from EventBus only reapply the home tab through checkChallenge.
	 */
	@Subscribe
	public void onRecoveryUpdated(MessageEvent.RecoveryUpdateEvent event) {
		Logger.d("EventBus", "onRecoveryUpdated");
		checkChallenge();
	}


	private void showInfoPopups() {

	}



	/**
	 * A true status brings the service to the foreground, pings it and refetches verification
	 * status; false moves the service to the background. Nothing happens without a service.
	 */
	BroadcastReceiver userStatus = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					if (xmppConnectionService != null) {
						xmppConnectionService.onAppForeground();
						xmppConnectionService.checkAppStateAndPing();
						viewModel.getParentVerificationStatus(context);
					}
				} else {
					if (xmppConnectionService != null) {
						xmppConnectionService.onAppGoesBackground();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reloads the first account's roster from the database, refreshes the list, and has the
	 * fragment recheck whether the conversation can still be used.
	 */
	BroadcastReceiver unsubscribePresenceReceived = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			xmppConnectionService.databaseBackend.readRoster(xmppConnectionService.getAccounts().get(0).getRoster());
			updateConversationList();
			if (mConversationFragment != null) {
				try {
					mConversationFragment.checkConversationStatus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private final BroadcastReceiver syncStyle = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			viewModel.getStyleMessages(context);
		}
	};

	/**
	 * Clears the banner-hidden flag and rebuilds the pending-request banner from fresh data.
	 */
	private final BroadcastReceiver refreshPendingContact = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			hidePendingContactLayout = false;
			checkAccountSetup();
		}
	};

	/**
	 * Refetches verification status so the observer in onCreate can update the banner or alerts.
	 */
	private final BroadcastReceiver parentApproveReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			viewModel.getParentVerificationStatus(context);
		}
	};

	/**
	 * Refetches the parent request list, which drives the parent banner observer.
	 */
	private final BroadcastReceiver parentRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			viewModel.getParentRequestList();
		}
	};

	/**
	 * Uuid restored from saved state. It stays set until onBackendConnected can match it against
	 * the filled list, then is cleared.
	 */
	private String mOpenConversationUuid = null;

	/**
	 * Pending results kept between onActivityResult and onBackendConnected. The camera URI is also
	 * saved across recreation.
	 */
	private Uri mPendingImageUri = null;
	private String mPendingImagePath = null;
	private Uri mPendingFileUri = null;
	private Uri mPendingGeoUri = null;

	private String mPendingAudioFile = null;
	private int audioSeconds = 0;

	/**
	 * Starts true so no redirect can run before the first onStart, which clears it.
	 */
	private boolean mRedirected = true;

}
