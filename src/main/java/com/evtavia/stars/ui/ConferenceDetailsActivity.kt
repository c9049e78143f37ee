/*
 * Runs the details screen for one group chat: it shows the group's name, picture, number and PIN
 * and its member list, and offers invite, copy-invite, PIN reset, rename, leave, delete and
 * per-member moderation. When the XMPP backend connects, onBackendConnected looks up the
 * conversation by uuid and acts on any pending invitee or new picture left by earlier activity
 * results. It then fetches members (and, for users who can invite, the number and PIN) over HTTP
 * on a worker thread and calls updateView. updateView rebuilds the member rows from mucOptions,
 * using names from remoteUserList, and switches the admin controls by canInvite and canDelete.
 * Moderation calls changeAffiliationInConference or changeRoleInConference and pushes "kind|||jid"
 * text events into the conversation, and the affiliation and role callbacks rejoin the room. Many
 * handlers dereference mConversation with !!, so they need the backend connected and the uuid
 * resolved first.
 */
package com.evtavia.stars.ui

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.JsonObject
import com.evtavia.stars.Config
import com.evtavia.stars.R
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.entities.Contact
import com.evtavia.stars.entities.Conversation
import com.evtavia.stars.entities.MucOptions
import com.evtavia.stars.services.ActivityLogWorker
import com.evtavia.stars.services.StarsConnect
import com.evtavia.stars.services.TempNotificationService
import com.evtavia.stars.ui.fragment.ShareOneTouchAlertNewBottom
import com.evtavia.stars.utils.AppData
import com.evtavia.stars.utils.AvatarDownloadUtil
import com.evtavia.stars.utils.inputUtil.InputDialogUtil
import com.evtavia.stars.xmpp.jid.Jid
import com.evtavia.stars.xmpp.stanzas.IqPacket
import com.brivania.common.Logger
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.caller.OkHttpSync
import com.brivania.networking.caller.OkHttpUpload
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback
import com.brivania.networking.listener.UploadListener

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import org.openintents.openpgp.util.OpenPgpUtils

import vn.tungdx.mediapicker.activities.MediaPickerActivity

/**
 * Implements the service's update and result listener interfaces, so roster, conversation,
 * affiliation, role and conference-option events all land in this activity.
 */
class ConferenceDetailsActivity : XmppActivity(), StarsConnect.OnConversationUpdate,
    StarsConnect.OnMucRosterUpdate, StarsConnect.OnAffiliationChanged, StarsConnect.OnRoleChanged,
    StarsConnect.OnConferenceOptionsPushed {

    /**
     * Toggled from the options menu. When true, member rows show PGP key ids and getStatus appends
     * the role to the affiliation.
     */
    private var mAdvancedMode: Boolean = false
    /**
     * Uuid of the shown conversation. It comes from saved state or, for the "view_muc" action,
     * from the intent extras in onBackendConnected.
     */
    private var uuid: String? = null
    /**
     * Local path of a picked picture that has not been uploaded yet. cropImage or onActivityResult
     * sets it, and onBackendConnected hands it to updateGroupPic and then clears it.
     */
    private var mNewGroupPic: String? = null
    /**
     * Fetched PIN stored with a leading space. It stays null until getGroupPin or resetPinValue
     * fills it, and getUserList and getInviteDetails both check it for null.
     */
    private var mGroupPinValueString: String? = null
    /**
     * Group number from getGroupPin, also with a leading space. getInviteDetails returns null
     * while it is still null.
     */
    private var mGroupNumValueString: String? = null
    /**
     * Member whose row opened the context menu. onContextItemSelected and removeFromRoom read it
     * after the menu closes.
     */
    private var mSelectedUser: MucOptions.User? = null
    private var mConversation: Conversation? = null
    /**
     * Contact picked in ChooseContactActivity (request 259). onBackendConnected invites it and
     * then resets it to null so the invite is not sent twice.
     */
    private var mJid: Jid? = null
    /**
     * Bare group JID set by updateView. updateGroupPic names the avatar file after its localpart,
     * so updateView must have run before an upload starts.
     */
    private var mConfJid: Jid? = null
    private var mAddButton: LinearLayout? = null
    private var mTellFriends: LinearLayout? = null
    private var mCopy: TextView? = null
    private var mEditSubjectButton: ImageButton? = null
    private var mEditPinButton: TextView? = null
    private var mLeaveButton: LinearLayout? = null
    private var mDeleteButton: LinearLayout? = null
    private var mMoreDetails: LinearLayout? = null
    private var membersView: LinearLayout? = null
    private var mGroupNumValue: TextView? = null
    private var mGroupNum: TextView? = null
    private var mGroupPin: TextView? = null
    private var mGroupPinValue: TextView? = null
    private var group_detail_layout: LinearLayout? = null
    private var img_edit_name: TextView? = null
    private var mGroupName: TextView? = null
    private var mGroupPhoto: ImageView? = null
    private var progress_profile: ProgressBar? = null
    private var mButtonGroup: TableLayout? = null
    private var avatarUri: Uri? = null
    /**
     * Members as returned by the members endpoint. updateView takes each row's display name from
     * here, matching on bare JID.
     */
    private var remoteUserList: List<MucOptions.User>? = ArrayList()
    private var member_progress: ProgressBar? = null
    /**
     * Lets the avatar download in onBackendConnected run only until its first callback clears this
     * flag.
     */
    private var isFirstInstance = true
    fun setRemoteUserList(remoteUserList: List<MucOptions.User>?) {
        this.remoteUserList = remoteUserList
    }

    override fun onConversationUpdate() {
        refreshUi()
    }

    override fun onMucRosterUpdate() {
        refreshUi()
    }

    /**
     * Redraws the whole screen through updateView.
     */
    override fun refreshUiReal() {
        updateView()
    }

    /**
     * Wraps the base context in the app's locale configuration so resources load in the chosen
     * language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(StarsApplication.createLocaleConfiguration(base))
    }


    /**
     * Restores uuid, number and PIN under the same keys that onSaveInstanceState writes. The
     * conversation itself is only looked up later, in onBackendConnected.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            this.uuid = savedInstanceState.getString("state_conversation_uuid")
            this.mGroupNumValueString = savedInstanceState.getString("state_group_num")
            this.mGroupPinValueString = savedInstanceState.getString("state_group_pin")
        }
        setContentView(R.layout.activity_muc_details)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar?)

        mGroupName = findViewById(R.id.group_name)
        mGroupPhoto = findViewById<ImageView>(R.id.group_photo)

        // Tapping the photo opens the crop screen when StarsConnect reports the app permissions as
        // granted, and otherwise shows its confirm dialog. The cropped result is handled by
        // cropImage.
        mGroupPhoto?.setOnClickListener {
            if (StarsConnect.checkAppPermissions(this)) {
                cropImage.launch(CropImageContractOptions(null, CropImageOptions(true, true)))
            } else {
                StarsConnect.showConfirmDialog(context)
            }
        }


        progress_profile = findViewById(R.id.progress_profile)
        mAddButton = findViewById(R.id.add_contact_to_group)
        mTellFriends = findViewById(R.id.tell_friends)
        mCopy = findViewById(R.id.copy)
        mLeaveButton = findViewById(R.id.leave_group)
        mDeleteButton = findViewById(R.id.delete_group)
        mAddButton?.setOnClickListener(addListener)
        mMoreDetails = findViewById(R.id.muc_more_details)
        mMoreDetails?.setVisibility(View.GONE)
        membersView = findViewById(R.id.muc_members)
        group_detail_layout = findViewById(R.id.group_detail_layout)
        img_edit_name = findViewById(R.id.img_edit_name)
        mGroupNum = findViewById(R.id.group_num)
        mGroupNumValue = findViewById(R.id.group_num_value)
        mEditSubjectButton = findViewById(R.id.edit_subject_button)
        mGroupPin = findViewById(R.id.group_pin)
        mGroupPinValue = findViewById(R.id.group_pin_value)
        mEditPinButton = findViewById(R.id.txt_reset)
        mButtonGroup = findViewById(R.id.buttonGroup)
        member_progress = findViewById(R.id.member_progress)
        // The members progress bar stays hidden until getUserList shows it through
        // showHideProgress.
        member_progress!!.visibility = View.GONE

        if (getSupportActionBar() != null) {
            getSupportActionBar()?.setHomeButtonEnabled(true)
            getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setTitle("")
        }



        mLeaveButton?.setOnClickListener {
            leaveRoom()
        }
        mDeleteButton?.setOnClickListener {
            destroyRoom()
        }


        // Renaming through this button pushes the new subject and then a "topic_changed|||<name>"
        // event. Note that updateView sets this button to GONE in both branches.
        mEditSubjectButton?.setOnClickListener {
            quickEdit(mConversation!!.getName()) { name ->
                xmppConnectionService.pushSubjectToConference(
                    mConversation,
                    name
                )
                xmppConnectionService.pushEventToConversation(
                    mConversation,
                    "topic_changed|||$name"
                )
            }
        }

        // Asks for confirmation first; resetPinValue runs only if the user presses OK.
        mEditPinButton?.setOnClickListener {
            resetPinDialog()
        }

        mTellFriends?.setOnClickListener { onCreateTellFriends() }
        mCopy?.setOnClickListener { generateCopy() }

        // The collapsed toolbar title is drawn in white; the listener below decides its text.
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        collapsingToolbarLayout.setCollapsedTitleTextColor(_getColor(R.color.white))

        val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        val offsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {
            var scrollRange = -1

            override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
                // The scroll range is read on the first callback and then cached. For example,
                // with a range of 300, an offset of -300 gives a sum of 0, so the group name is
                // shown; an offset of -120 gives 180, so a single space is shown.
                if (scrollRange == -1) {
                    scrollRange = layout.totalScrollRange
                }
                // the group name is shown as title only while the toolbar is collapsed
                collapsingToolbarLayout.title =
                    if (scrollRange + verticalOffset == 0) mConversation?.name else " "
            }
        }
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener)

        // Opens the nickname dialog with the current name. An unchanged name returns early, and a
        // name that trims to nothing (for example "   ") pushes nothing. Otherwise the subject and
        // a "topic_changed" event go out and the keyboard is hidden.
        img_edit_name?.setOnClickListener(View.OnClickListener {
            InputDialogUtil.showInsertNickName(context, getString(R.string.edit_group_name), mConversation!!.name) {
                if (mConversation!!.name == it) {
                    return@showInsertNickName
                }

                if (it.trim { ch -> ch <= ' ' }.isNotEmpty()) {
                    xmppConnectionService.pushSubjectToConference(
                        mConversation,
                        it
                    )
                    xmppConnectionService.pushEventToConversation(
                        mConversation,
                        "topic_changed|||$it"
                    )
                    hideKeyboard(true)
                }
            }

        })

        // Tells TempNotificationService that the details screen is showing; onStop sets it back to
        // false. Any failure here is only printed.
        try {
            TempNotificationService(context).setOnConversationDetail(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Logs an analytics event with the group number, then opens the share bottom sheet with the
     * group name, number and PIN as arguments. The number and PIN may still be null if getGroupPin
     * has not finished yet.
     */
    private fun onCreateTellFriends() {
        try {
            val properties = JSONObject()
            properties.put("group_number", mGroupNumValueString)
            Logger.trackMixpanel(
                context,
                "groupinvite_button_click",
                properties
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val lGroupName = mConversation?.getJid()!!.localpart
        val lGroupNum = mGroupNumValueString
        val lGroupPin = mGroupPinValueString
        val shareOneTouchAlertNew = ShareOneTouchAlertNewBottom()
        shareOneTouchAlertNew.setAccount(
            mConversation!!.account,
            mConversation?.account?.jid!!
        )
        val bundle = Bundle()
        bundle.putBoolean("from_group", true)
        bundle.putString("group_name", mConversation?.getName())
        bundle.putString("group_number", lGroupNum)
        bundle.putString("group_pin", lGroupPin)
        shareOneTouchAlertNew.setArguments(bundle)
        shareOneTouchAlertNew.setAccount(
            mConversation!!.account,
            mConversation?.account?.jid!!
        )
        shareOneTouchAlertNew.show(supportFragmentManager, "")
    }

    /**
     * Clears the details-screen flag set in onCreate before the activity stops.
     */
    override fun onStop() {
        try {
            TempNotificationService(context).setOnConversationDetail(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()
    }

    /**
     * Reads the same three keys that onCreate reads. It only logs when the service is not bound;
     * loading the conversation is left to onBackendConnected.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        uuid = savedInstanceState.getString("state_conversation_uuid")
        mGroupNumValueString = savedInstanceState.getString("state_group_num")
        mGroupPinValueString = savedInstanceState.getString("state_group_pin")
        Logger.d("Group Add", "In restore : ${uuid}")
        if (!xmppConnectionServiceBound || xmppConnectionService == null) {
            Logger.d("Group Add", "On restore instance : NOT CONNECTED ")
        }
    }

    /**
     * Saves the uuid, number and PIN so that onCreate and onRestoreInstanceState can get them back
     * after the activity is recreated.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString("state_conversation_uuid", uuid)
        savedInstanceState.putString("state_group_num", mGroupNumValueString)
        savedInstanceState.putString("state_group_pin", mGroupPinValueString)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Does not change any group state itself. It only stores the picked contact (mJid) or picture
     * path (mNewGroupPic), and onBackendConnected acts on them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (xmppConnectionService != null) {

                // This first pass only runs when the service is available; when it is not, an
                // error toast is shown, although the second block below still runs.
                if (requestCode == 44067) {
                    val mediaItems = MediaPickerActivity.getMediaItemSelected(data)
                    if (mediaItems != null) {
                        for (mediaItem in mediaItems) {
                            Uri.parse(mediaItem.getPathOrigin(this))
                        }
                    } else {
                        Logger.e("ConversationActivity", "Error getting media, NULL")
                    }
                }

            } else {
                Toast.makeText(this, R.string.some_error_occured, Toast.LENGTH_SHORT).show()
            }
        }

        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 259 is the request code that inviteToGroup uses when it starts
                // ChooseContactActivity. If the "contact" extra is missing or cannot be parsed,
                // the exception is swallowed and mJid keeps its old value.
                259 -> try {
                    var contactIdentifier = data!!.getStringExtra("contact")
                    this.mJid = Jid.fromString(contactIdentifier)
                } catch (e: Exception) {
                }
                // Each selected item overwrites mNewGroupPic, so with several items only the last
                // one's path is kept.
                44067 -> {
                    val mediaItems = MediaPickerActivity.getMediaItemSelected(data)
                    if (mediaItems != null) {
                        for (mediaItem in mediaItems) {
                            val file = mediaItem.getPathOrigin(this)
                            mNewGroupPic = file
                            Logger.d("ConfPicChange", "on return from pic select file path$mNewGroupPic")
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on the worker thread that onBackendConnected starts. It writes the picture as the
     * group's avatar file, uploads it, saves the returned resource id to the group over HTTP, and
     * only when that works posts the event and updates local state.
     */
    private fun updateGroupPic(filenameNew: String) {

        // Upload image to the server and get resource value
        // Save resource value to the group on the server
        // Notify this change as event to a group -> group_pic_changed
        // Update local system

        val filesBackend = xmppConnectionService.fileBackend
        // The avatar file is named after the group localpart, for example "g42.png", and it
        // depends on mConfJid having been set by updateView.
        val imagePath = filesBackend.getAvatarPath("${mConfJid!!.localpart}.png")
        Logger.d("Group Pic", "Updating file  ${filenameNew}")
        makeToast("Updating group picture ..")
        try {
            val bmp = BitmapFactory.decodeFile(filenameNew)
            val outstream: OutputStream = FileOutputStream(File(imagePath!!))
            val imageFormat = Config.AVATAR_FORMAT
            // The picture is re-encoded in Config.AVATAR_FORMAT at quality 100, and this local
            // file is what gets uploaded and later stored as the avatar attribute.
            bmp.compress(imageFormat, 100, outstream)
            outstream.flush()
            outstream.close()

            // 1 - Upload image and get resource value
            val url = AppUrl.VCLIK_ADD_URL
            val header: HashMap<String, String> = HashMap<String, String>()
            header["Content-Encoding"] = "gzip"
            header["vid"] = mConversation!!.account.jid.toBareJid().toString()
            header["passwd"] = mConversation!!.account.password
            header["client_type"] = "Android"
            // The MIME value is the lower-cased format name; for example, a CompressFormat of JPEG
            // gives "jpeg". The same string is also passed to addMedia.
            header["res_mime"] = imageFormat.toString().lowercase(Locale.getDefault())
            header["res_type"] = "avatar"

            val client: OkHttpUpload = OkHttpUpload()
            client.addMedia(imageFormat.toString().lowercase(Locale.getDefault()), File(imagePath), "picture")

            client.call(url, header, null, object : UploadListener {
                override fun progress(progress: Int) {}
                override fun onSuccess(response: JsonObject) {
                    var success = false
                    // Only the status "success" counts; then "res_id" is the resource id written
                    // to the group in the next step.
                    if (response["status"].asString == "success") {
                        val resourceValue = response["res_id"].asString

                        // 2 - Save resource value to the group on the server
                        try {
                            Logger.d("Group Pic", "2 - File uploaded ${resourceValue}")
                            val updateGroupUrl = AppUrl.VCLIK_GROUP_UPDATE
                            val params: HashMap<String, String> = HashMap<String, String>()
                            params["group_name"] = mConversation!!.jid.localpart
                            params["vid"] = mConversation!!.account.jid.toBareJid().toString()
                            params["vpasswd"] = accountEncodedPassword
                            params["group_photo"] = resourceValue

                            // The group update is a synchronous call made inside the upload
                            // callback. It sends the group localpart, the account's bare JID, the
                            // password and the new resource id.
                            val syncClient: OkHttpSync = OkHttpSync()
                            val response = syncClient.call(updateGroupUrl, null, null, params)
                            Logger.d("Group Pic", "3 - Updated resource value  ${resourceValue}")
                            // Any non-null response is treated as success; its contents are not
                            // checked.
                            if (response != null) {

                                // 3 - Notify this change as event to a group -> group_pic_changed
                                xmppConnectionService.pushEventToConversation(
                                    mConversation,
                                    "group_pic_changed|||$resourceValue"
                                )

                                // 4 - Update local system
                                mConversation!!.setAttribute("avatar", imagePath)

                                // Saves the new avatar path to the database and clears the cached
                                // avatar, so the next lookup builds it from the new file.
                                xmppConnectionService.databaseBackend.updateConversation(
                                    mConversation
                                )
                                xmppConnectionService.avatarService.clear(mConversation)
                                Logger.d("Group Pic", "4 - Updated local system  ${mConversation!!.name}")
                                success = true
                            }
                        } catch (e: Exception) {
                            Logger.d("ConferenceDetailsAct", "Error uploading group pic to Acme server")
                        }
                    } else {
                        Logger.d("ConferenceDetailsAct", "Error uploading group pic to Acme server")
                    }

                    // The profile progress bar is hidden on success and on failure.
                    if (success) {
                        showHideProfileProgress(false)
                        makeToast("Group picture changed successfully!")
                    } else {
                        showHideProfileProgress(false)
                        makeToast("Group picture change failed!")
                    }
                }

                // A failed transfer hides the progress bar and shows the failure toast, the same
                // result as a bad status.
                override fun onFailed(e: Exception) {
                    showHideProfileProgress(false)
                    makeToast("Group picture change failed!")
                }


            })

        } catch (e: Exception) {
            Logger.d("ConferenceDetailsAct", "Error uploading group pic to Acme server")
        }


    }

    /**
     * Posts to the UI thread so that the upload thread and its callbacks can show toasts.
     */
    fun makeToast(text: String?) {
        runOnUiThread {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.muc_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_delete_bookmark -> deleteBookmark()

            // Flips the checkbox state, rebuilds the menu and redraws the members, so key ids and
            // role text show or hide at once.
            R.id.action_advanced_mode -> {
                mAdvancedMode = !item.isChecked
                item.isChecked = mAdvancedMode
                invalidateOptionsMenu()
                updateView()
            }

            // Adds a bookmark for this conference through the service.
            R.id.action_save_as_bookmark -> xmppConnectionService.createConferenceBookmark(
                mConversation
            )
        }
        return super.onOptionsItemSelected(item)
    }


    override fun getShareableUri(): String? {
        return if (mConversation != null) {
            "xmpp:" + mConversation!!.getJid()
                .toBareJid() + "?join"
        } else {
            ""
        }
    }

    /**
     * Only member rows carry a MucOptions.User tag (set in updateView), so other views get just
     * the default menu. The rules below hide or show items based on the viewer's own affiliation
     * and the selected member's affiliation.
     */
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        val tag = v?.tag
        if (tag is MucOptions.User) {
            val inflater = menuInflater
            if (inflater != null) {
                inflater.inflate(R.menu.muc_details_context, menu)
            }
            val self = mConversation!!.mucOptions.self
            mSelectedUser = tag
            val name: String?
            if (mSelectedUser?.name != null) {
                name = mSelectedUser?.name
            } else {
                name = mSelectedUser?.jid?.localpart
            }
            menu?.setHeaderTitle(name)
            val startConversation = menu?.findItem(R.id.start_conversation)
            val addStar = menu?.findItem(R.id.add_star)
            val giveAdminPrivileges = menu?.findItem(R.id.give_admin_privileges)
            val removeAdminPrivileges = menu?.findItem(R.id.remove_admin_privileges)
            val removeFromRoom = menu?.findItem(R.id.remove_from_room)
            val banFromGroup = menu?.findItem(R.id.ban_from_conference)
            val unBlockGroup = menu?.findItem(R.id.un_block_from_group)



            // When an owner opens an owner's row, the method returns right after the header is
            // set, so the items keep their visibility from the menu XML.
            if (self.affiliation == MucOptions.Affiliation.OWNER && mSelectedUser?.affiliation == MucOptions.Affiliation.OWNER) {
                return
            }
            // There is no chat-with entry on the user's own row; the two localparts are compared.
            if (self.jid.localpart == mSelectedUser?.jid?.localpart) {
                startConversation?.isVisible = false
            }
            // A blocked (outcast) member offers unblock; anyone else offers remove and ban. Later
            // rules may override both.
            if (mSelectedUser?.affiliation == MucOptions.Affiliation.OUTCAST) {
                unBlockGroup?.isVisible = true
                startConversation?.isVisible = false
            } else {
                removeFromRoom?.isVisible = true
                banFromGroup?.isVisible = true
            }
            // Only owners get the admin toggle: grant for non-admins, revoke for admins.
            if (self.affiliation == MucOptions.Affiliation.OWNER) {
                if (mSelectedUser?.affiliation != MucOptions.Affiliation.ADMIN) {
                    giveAdminPrivileges?.isVisible = true
                } else {
                    removeAdminPrivileges?.isVisible = true
                }
            }
            // An admin viewing another admin cannot revoke; only a viewer who is not an admin sees
            // the revoke entry.
            if (mSelectedUser?.affiliation == MucOptions.Affiliation.ADMIN) {
                removeAdminPrivileges?.isVisible = self.affiliation != MucOptions.Affiliation.ADMIN
            }

            if (mSelectedUser?.affiliation == MucOptions.Affiliation.ADMIN) {
                banFromGroup?.isVisible = false
                removeFromRoom?.isVisible = false
            }


            // Plain members, and anyone viewing an owner's row, lose every moderation entry.
            if (self.affiliation == MucOptions.Affiliation.MEMBER || mSelectedUser?.affiliation == MucOptions.Affiliation.OWNER) {
                removeFromRoom?.isVisible = false
                giveAdminPrivileges?.isVisible = false
                unBlockGroup?.isVisible = false
                banFromGroup?.isVisible = false
                removeAdminPrivileges?.isVisible = false
            }


            // Relation -1 hides chat and offers add-star; 1 and 0 hide chat; 3 shows chat; any
            // other value leaves the earlier choice in place.
            if (mSelectedUser!!.relation == -1) {
                startConversation?.isVisible = false
                addStar?.isVisible = true
            } else if (mSelectedUser!!.relation == 1) {
                startConversation?.isVisible = false
            } else if (mSelectedUser?.relation == 0) {
                startConversation?.isVisible = false
            } else if (mSelectedUser?.relation == 3) {
                startConversation?.isVisible = true
            }
            unBlockGroup?.isVisible = false
            banFromGroup?.isVisible = false
        }
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    /**
     * Reads the JSON array saved under "DELETED_CONTACT_LIST" and checks each "deleted_vid"
     * against the given bare JID. For example, [{"deleted_vid":"a@x"}] with "a@x" returns true. A
     * missing or unparsable value returns false.
     */
    fun isMemberDeletedFromContact(jid: String): Boolean {
        var array = JSONArray()
        val data = AppData.getString(this, "DELETED_CONTACT_LIST")
        try {
            array = JSONArray(data)
            for (i in 0 until array.length()) {
                val jo = array.getJSONObject(i)
                if (jo.getString("deleted_vid") == jid) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return false
    }

    /**
     * Shared roster callback: on success it redraws on the UI thread, and on error it shows the
     * string resource named by the error code.
     */
    private var mucRosterCallback: UiCallback<Conversation?> = object : UiCallback<Conversation?> {
        override fun success(conv: Conversation?) {
            runOnUiThread { updateView() }
        }

        override fun error(errorCode: Int, `object`: Conversation?) {
            runOnUiThread { Toast.makeText(this@ConferenceDetailsActivity, getString(errorCode), Toast.LENGTH_SHORT).show() }
        }

        override fun userInputRequired(pi: PendingIntent?, `object`: Conversation?) {
        }
    }

    /**
     * Re-fetches the member list 1000 ms later, after the admin grant or revoke calls. The bare
     * Handler() uses the looper of the calling thread, here the main thread.
     */
    private fun refreshDataAfterASecond() {
        Handler().postDelayed({
            refreshData(mucRosterCallback)

        }, 1000)
    }


    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.start_conversation -> startConversation(mSelectedUser)
            // If the member appears in the deleted-contacts list, AddStarActivity opens instead of
            // a friend request being sent.
            R.id.add_star -> {
                val mSelectedContactId = mSelectedUser!!.jid.toBareJid().toString()
                val isDeleted = isMemberDeletedFromContact(mSelectedContactId)
                if (isDeleted) {
                    startActivity(Intent(activity, AddStarActivity::class.java));
                } else {
                    addStar(mSelectedUser)
                }
            }
            // The affiliation change to MEMBER is sent before the "added_to_group" event, and both
            // use the member's JID.
            R.id.give_membership -> {
                val jid = mSelectedUser!!.jid.toBareJid()
                // this command gives permission to the user
                xmppConnectionService.changeAffiliationInConference(
                    this.mConversation,
                    mSelectedUser!!.jid,
                    MucOptions.Affiliation.MEMBER,
                    this
                )
                xmppConnectionService.pushEventToConversation(
                    mConversation,
                    "added_to_group|||$jid"
                )
            }
            // Granting and revoking admin both schedule a delayed re-fetch so the role labels
            // refresh.
            R.id.give_admin_privileges -> {
                xmppConnectionService.changeAffiliationInConference(
                    this.mConversation,
                    mSelectedUser!!.jid,
                    MucOptions.Affiliation.ADMIN,
                    this
                )
                refreshDataAfterASecond()
            }
            R.id.remove_admin_privileges -> {
                xmppConnectionService.changeAffiliationInConference(
                    this.mConversation,
                    mSelectedUser!!.jid,
                    MucOptions.Affiliation.MEMBER,
                    this
                )
                refreshDataAfterASecond()
            }
            R.id.remove_from_room -> removeFromRoom(mSelectedUser)
            // Unblocking posts the event, sets the affiliation to MEMBER, the role by nick to
            // PARTICIPANT, and then re-invites the member. The role call uses the member's name
            // rather than the JID.
            R.id.un_block_from_group -> {
                val jid = mSelectedUser!!.jid.toBareJid()
                xmppConnectionService.pushEventToConversation(
                    mConversation,
                    "unbanned_from_group|||$jid"
                )
                xmppConnectionService.changeAffiliationInConference(
                    this.mConversation,
                    mSelectedUser!!.jid,
                    MucOptions.Affiliation.MEMBER,
                    this
                )
                xmppConnectionService.changeRoleInConference(
                    this.mConversation,
                    mSelectedUser!!.name,
                    MucOptions.Role.PARTICIPANT,
                    this
                )
                xmppConnectionService.invite(mConversation, mSelectedUser!!.jid)
            }
            // Banning posts the event first, then sets the affiliation to OUTCAST and the role to
            // NONE.
            R.id.ban_from_conference -> {
                val jid = mSelectedUser!!.jid.toBareJid()
                xmppConnectionService.pushEventToConversation(
                    mConversation,
                    "banned_from_group|||$jid"
                )
                xmppConnectionService.changeAffiliationInConference(
                    this.mConversation,
                    mSelectedUser!!.jid,
                    MucOptions.Affiliation.OUTCAST,
                    this
                )
                xmppConnectionService.changeRoleInConference(
                    this.mConversation,
                    mSelectedUser!!.name,
                    MucOptions.Role.NONE,
                    this
                )
            }
            else -> return super.onContextItemSelected(item)
        }
        // Returns true so the item counts as handled; unknown ids go to the superclass instead.
        return true
    }

    /**
     * Members-only rooms remove the member (event, affiliation NONE, role NONE, local roster entry
     * dropped) and then ask for a PIN reset 500 ms later. Other rooms show a ban dialog that sets
     * OUTCAST and role NONE without posting any event.
     */
    private fun removeFromRoom(user: MucOptions.User?) {
        if (mConversation!!.mucOptions.membersOnly()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.remove_from_room)
            builder.setMessage(getString(R.string.remove_member_msg))
            builder.setNegativeButton(R.string.cancel, null)
            builder.setPositiveButton(
                R.string.remove
            ) { dialog: DialogInterface?, which: Int ->
                val jid = mSelectedUser!!.jid.toBareJid()
                xmppConnectionService.pushEventToConversation(
                    mConversation,
                    "removed_from_group|||$jid"
                )
                xmppConnectionService.changeAffiliationInConference(
                    mConversation,
                    user!!.jid,
                    MucOptions.Affiliation.NONE,
                    this
                )
                xmppConnectionService.changeRoleInConference(
                    this.mConversation,
                    mSelectedUser!!.name,
                    MucOptions.Role.NONE,
                    this
                )

                // Local roster entries are keyed by the bare JID string, so the removed row is
                // gone at the next updateView.
                mConversation!!.mucOptions.deleteUser(user.jid.toBareJid().toString())
                Handler(
                    Looper.getMainLooper()
                )
                    .postDelayed({ resetPinDialog() }, 500)
            }
            builder.create().show()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.ban_from_conference)
            builder.setMessage(getString(R.string.removing_from_public_conference, user!!.name))
            builder.setNegativeButton(R.string.cancel, null)
            builder.setPositiveButton(
                R.string.ban_now
            ) { dialog: DialogInterface?, which: Int ->
                xmppConnectionService.changeAffiliationInConference(
                    mConversation,
                    user.jid,
                    MucOptions.Affiliation.OUTCAST,
                    this
                )
                xmppConnectionService.changeRoleInConference(
                    this.mConversation,
                    mSelectedUser!!.name,
                    MucOptions.Role.NONE,
                    this
                )
            }
            builder.create().show()
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Ticking "leave silently" skips the
     * "left_group" event, while every other step still runs.
     */
    private fun leaveRoom() {
        val view = View.inflate(this, R.layout.dialog_delete_checkbox, null)
        val cb = view.findViewById<CheckBox>(R.id.checkbox)
        cb.setText(R.string.leave_silently)
        AlertDialog.Builder(this)
            .setMessage(R.string.leave_group)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.leave
            ) { dialog, which ->
                if (!cb.isChecked) {
                    val jid = mConversation!!.getAccount().getJid().toBareJid()
                    xmppConnectionService.pushEventToConversation(
                        mConversation,
                        "left_group|||$jid"
                    )
                }
                val account = mConversation!!.getAccount()
                // The bookmark is removed only if the account holds one for this group.
                if (account.hasBookmarkFor(mConversation!!.jid.toBareJid())) {
                    deleteBookmark()
                }

                // The HTTP leave call, the status change and the database update come before
                // finish, so the conversation list sees the new state.
                removeGroupEntry()
                try {
                    val properties = JSONObject()
                    properties.put("jid", mConversation!!.jid.toBareJid().toString())
                    Logger.trackMixpanel(this, "leave_group", properties)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }


                // destroyRoom uses the same status value and update sequence.
                mConversation!!.setStatus(2)
                xmppConnectionService.updateConversation(mConversation)
                onConversationUpdate()
                finish()
            }
            .setNegativeButton(R.string.cancel
            ) { dialog, which -> dialog.cancel() }.show()
    }

    /**
     * Posts "delete_group" with the conversation JID as returned by getJid, not reduced to the
     * bare form, then drops the bookmark, logs analytics, calls the destroy endpoint and marks the
     * conversation before closing.
     */
    private fun destroyRoom() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.delete_group_action)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(
            R.string.delete
        ) { dialog: DialogInterface?, which: Int ->
            val jid = mConversation!!.getJid()
            xmppConnectionService.pushEventToConversation(
                mConversation,
                "delete_group|||$jid"
            )
            val account = mConversation!!.account
            if (account.hasBookmarkFor(mConversation!!.jid.toBareJid())) {
                deleteBookmark()
            }
            try {
                val properties = JSONObject()
                properties.put("group_number", mGroupNumValueString)
                Logger.trackMixpanel(this, "group_deleted", properties)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            deleteGroupEntry()

            mConversation!!.setStatus(2)
            xmppConnectionService.updateConversation(mConversation)
            onConversationUpdate()
            finish()
        }
        builder.create().show()
    }

    /**
     * This dialog also opens automatically after a member is removed from a members-only room.
     */
    private fun resetPinDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.reset_group_pin)
        builder.setMessage(R.string.reset_group_pin_desc)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(
            R.string.btn_ok
        ) { dialog: DialogInterface?, which: Int -> resetPinValue() }
        builder.create().show()
    }


    /**
     * Asks the server for a new PIN. Here "vid" is the group's full bare JID, while the leave and
     * delete calls send only the localpart. Failures are ignored, and the shown PIN then keeps its
     * old value.
     */
    private fun resetPinValue() {
        try {
            val lGroupName = mConversation!!.jid.toBareJid().toString()
            val lCallerVid = mConversation!!.account.jid.toBareJid().toString()
            val url = AppUrl.CREATE_STAR_PIN
            val params: HashMap<String, String> = HashMap<String, String>()
            params["vid"] = lGroupName
            params["caller_vid"] = lCallerVid
            params["vpasswd"] = accountEncodedPassword

            val client: OkHttpAsync = OkHttpAsync()
            client.callAsJsonReq(url, null, null, params, object : ResponseCallback {
                override fun onSuccess(response: JsonObject) {
                    if (!response["star_pin"].isJsonNull and true) {
                        // The PIN is stored and shown with a leading space, for example " 4821",
                        // the same form that getGroupPin uses.
                        mGroupPinValueString = " " + response["star_pin"].asString
                        mGroupPinValue!!.text = mGroupPinValueString
                    }
                }

                override fun onFailed(e: Exception) {

                }


            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The map is named header, but it is passed in the same argument position that the other
     * OkHttpSync calls here use for form parameters. Any exception is only printed.
     */
    private fun removeGroupEntry() {
        try {
            val lGroupName = mConversation!!.jid.localpart
            val lVid = mConversation!!.account.jid.toBareJid().toString()
            val lPass = accountEncodedPassword
            val url = AppUrl.LEAVE_GROUP
            val header: HashMap<String, String> = HashMap<String, String>()
            header["group_name"] = lGroupName
            header["vid"] = lVid
            header["vpasswd"] = lPass
            val client: OkHttpSync = OkHttpSync()
            client.call(url, null, null, header)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same request shape as removeGroupEntry, sent to the destroy-group endpoint instead.
     */
    private fun deleteGroupEntry() {
        try {
            val lGroupName = mConversation!!.jid.localpart
            val lVid = mConversation!!.account.jid.toBareJid().toString()
            val lPass = accountEncodedPassword
            val url = AppUrl.DESTROY_GROUP
            val header: HashMap<String, String> = HashMap<String, String>()
            header["group_name"] = lGroupName
            header["vid"] = lVid
            header["vpasswd"] = lPass
            val client: OkHttpSync = OkHttpSync()
            client.call(url, null, null, header)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds or creates the one-to-one conversation with the member's bare JID and switches to it.
     * A member with no JID does nothing.
     */
    protected fun startConversation(user: MucOptions.User?) {
        if (user!!.jid != null) {
            val conversation = xmppConnectionService.findOrCreateConversation(
                mConversation!!.account,
                user.jid.toBareJid(), false
            )
            switchToConversation(conversation)
        }
    }

    /**
     * Adds the member to the roster with the ASKING option and sends an IQ get to the member with
     * a "wakeup" child of type "add" and an empty message, then shows a confirmation toast.
     */
    protected fun addStar(user: MucOptions.User?) {
        val acc = mConversation!!.account
        val destJid = user!!.jid.toBareJid()
        val contact = Contact(user.jid)
        contact.setAccount(mConversation!!.account)
        contact.setOption(Contact.Options.ASKING)
        xmppConnectionService.pushContactToServer(contact)
        val packet = IqPacket(IqPacket.TYPE.GET)
        packet.setFrom(mConversation!!.account.jid)
        packet.setTo(contact.jid)
        val msg = ""
        val child = "wakeup xmlns=\"vclik:wakeup:iq\" type=\"add\" message=\"" + msg + "\""
        packet.addChild(child)
        mConversation!!.account.xmppConnection.sendIqPacket(
            packet,
            null
        )
        Toast.makeText(activity, "Friend request sent!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Unregisters the conversation from its bookmark, removes the bookmark from the account and
     * pushes the updated list. Any exception, such as a missing bookmark, is only printed.
     */
    protected fun deleteBookmark() {
        try {
            val account = this.mConversation!!.account
            val bookmark = this.mConversation!!.bookmark
            bookmark.unregisterConversation()
            account.bookmarks.remove(bookmark)
            xmppConnectionService.pushBookmarks(account)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showHideProfileProgress(status: Boolean) {
        if (status) {
            progress_profile!!.setVisibility(View.VISIBLE)
        } else {
            progress_profile!!.setVisibility(View.GONE)
        }
    }

    /**
     * This is the main entry once the service binds. It resolves the conversation, acts on pending
     * state from activity results, starts the roster fetch and draws the screen. Both the extras
     * log line and the "view_muc" branch require the intent to carry extras.
     */
    override fun onBackendConnected() {
        if (!xmppConnectionServiceBound || xmppConnectionService == null) {
            Logger.d("Group Add", "On Backend connected : NOT CONNECTED ")
        }

        Logger.d("Group Add", "On Backend connected : A ${this.intent.action}${uuid}")
        Logger.d("Group Add", "On Backend connected : ${intent.action} uuid ${intent.extras!!.getString("uuid")}")
        // For the "view_muc" action, the intent's uuid replaces any restored one.
        if (intent.action == "view_muc") {
            uuid = intent.extras!!.getString("uuid")
        }

        if (uuid != null && xmppConnectionService != null) {
            mConversation = xmppConnectionService.findConversationByUuid(uuid)
            if (mConversation != null && mConversation!!.mucOptions != null) {
                // A room the user was removed from hides the leave button.
                if (mConversation!!.mucOptions.get_is_removed()) {
                    mLeaveButton!!.setVisibility(View.GONE)
                }
            }

            // A contact picked through inviteToGroup is invited here, announced with an
            // "added_to_group" event, recorded in the activity log and analytics, then cleared.
            if (mJid != null) {
                xmppConnectionService.invite(mConversation, mJid)
                Logger.d("Group Add", "On Back end connected 1: adding  ${mJid!!.localpart}")
                val jid = mJid!!.toBareJid()
                xmppConnectionService.pushEventToConversation(
                    mConversation,
                    "added_to_group|||$jid"
                )

                Logger.d("Group Add", "On Back end connected 2: added  ${mJid!!.localpart}")

                val contactJid = mJid!!.toBareJid().toString()
                // The activity log takes seconds; for example, 123456 ms becomes 123.
                val timestamp = System.currentTimeMillis() / 1000
                val groupJid = mConversation!!.jid.toBareJid().toString()
                val mReason: String = "added_to_group"
                ActivityLogWorker.sendGroupEventDirectly(context, contactJid, mReason, timestamp, groupJid)
                ActivityLogWorker.sendLogsV2(applicationContext)

                try {
                    val properties = JSONObject()
                    properties.put("jid", mJid!!.toBareJid().toString())
                    Logger.trackMixpanel(context, "group_member_added", properties)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                mJid = null
            }

            // Handler updating new group pic
            if (mNewGroupPic != null) {
                showHideProfileProgress(true)
                // The runnable copies the path when it is built, because the field is set to null
                // right after the thread starts.
                Thread(object : Runnable {
                    private val lNewGroupPic: String

                    init {
                        lNewGroupPic = mNewGroupPic!!
                    }

                    override fun run() {
                        updateGroupPic(lNewGroupPic)
                    }


                }).start()
                mNewGroupPic = null
            }


            // The member fetch runs on its own thread, while updateView draws at once from the
            // current local roster; the callback redraws when the fetch returns.
            if (mConversation != null) {
                Thread {
                    refreshData(mucRosterCallback)
                }.start()
                Logger.d("Group Roster", "On Backend connected : Continuing to update view ")

                updateView()
            }


        }

        if (mConversation != null) {
            if (isFirstInstance) {
                // The avatar is downloaded only until the first callback clears isFirstInstance;
                // that callback then redraws the picture.
                AvatarDownloadUtil(this).downloadAndUpdate(this, mConversation) { conversation ->
                    isFirstInstance = false
                    updateProfilePic(conversation)
                }
            }
        }
    }

    /**
     * The account's bare JID goes out as vid and the group's localpart as group_name.
     */
    private fun refreshData(callback: UiCallback<Conversation?>) {
        val lVid = mConversation!!.account.jid.toBareJid().toString()
        val lGroupName = mConversation!!.jid.toBareJid().localpart
        getUserList(lVid, lGroupName, callback)
    }

    /**
     * A stored "avatar" attribute is treated as a URI, centre-cropped to a 400 px square and drawn
     * with CENTER_CROP. Without it, the avatar service's 200 px image is drawn with CENTER.
     */
    private fun updateProfilePic(conversation: Conversation?) {
        var attr = conversation!!.mucOptions.conversation.getAttribute("avatar")
        Logger.e("updateProfilePic", attr)
        if (attr != null) {
            mGroupPhoto!!.scaleType = ImageView.ScaleType.CENTER_CROP
            val bitmap = xmppConnectionService.fileBackend.cropCenterSquareBitmap(Uri.parse(attr), 400)
            mGroupPhoto!!.setImageBitmap(bitmap)
        } else {
            mGroupPhoto!!.scaleType = ImageView.ScaleType.CENTER
            mGroupPhoto!!.setImageBitmap(avatarService().get(mConversation, getPixel(200)))
        }
    }

    /**
     * Called from many places, such as service updates, roster callbacks and the menu toggle. It
     * rebuilds everything from scratch each time, so it must run on the UI thread and needs
     * mConversation to be set.
     */
    private fun updateView() {
        val mucOptions = mConversation!!.mucOptions
        val self = mucOptions.self

        updateProfilePic(mConversation!!)

        setTitle("Group details")
        // This is where mConfJid gets its value; updateGroupPic needs it.
        mConfJid = mConversation!!.getJid().toBareJid()
        mGroupName!!.text = mConversation!!.name
        // The more-details area shows when the room is online; the canInvite block below may still
        // hide it.
        if (mucOptions.online()) {
            mMoreDetails?.visibility = View.VISIBLE
            getStatus(self)
        }
        val inflater =
            this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Old rows are removed and one is inflated per member, so repeated calls never duplicate
        // entries.
        membersView!!.removeAllViews()
        val users = ArrayList<MucOptions.User>()
        users.addAll(mConversation!!.mucOptions.users)
        // Sorts by name ignoring case; for example, "bob", "Alice", "carol" becomes Alice, bob,
        // carol.
        users.sortWith { a: MucOptions.User, b: MucOptions.User ->
            a.name.compareTo(b.name, ignoreCase = true)
        }
        for (user in users) {
            val view = inflater.inflate(R.layout.group_contact, membersView, false)
            view.setOnClickListener { v: View? ->
                highlightInMuc(
                    mConversation,
                    user.name
                )
            }
            // The User tag is what onCreateContextMenu checks to build the per-member menu.
            registerForContextMenu(view)
            view.tag = user
            val contactDisplayName = view.findViewById<TextView>(R.id.contact_display_name)
            val contactRole = view.findViewById<TextView>(R.id.contact_sub_state)
            val pgpKey = view.findViewById<TextView>(R.id.key)
            val addpending = view.findViewById<LinearLayout>(R.id.add_pending_ui)
            // Key ids show only in advanced mode and only when the member has a non-zero key id;
            // tapping one opens the key through the PGP engine.
            if (mAdvancedMode) {
                if (user.pgpKeyId != 0L) {
                    pgpKey.visibility = View.VISIBLE
                    pgpKey.setOnClickListener { v: View? -> viewPgpKey(user) }
                    pgpKey.text = OpenPgpUtils.convertKeyIdToHex(user.pgpKeyId)
                }
            }
            val contact = user.contact
            val bm: Bitmap
            // Members who are known contacts use the contact avatar; others get one generated from
            // their name, at 48 dp.
            if (contact != null) {
                bm = avatarService().get(contact, getPixel(48))
            } else {
                bm = avatarService().get(
                    user.name,
                    getPixel(48)
                )
                contactDisplayName.text = user.name
            }
            (view.findViewById<View>(R.id.contact_photo) as ImageView).setImageBitmap(bm)

            // A name from the members endpoint replaces the local one when the bare JIDs match;
            // otherwise the local name stays.
            var userName = user.name
            if (remoteUserList != null) {
                for (remoteUser in remoteUserList!!) {
                    if (remoteUser.jid.toBareJid()
                            .toString() == user.jid.toBareJid()
                            .toString()
                    ) {
                        userName = remoteUser.name
                        break
                    }
                }
            }
            contactDisplayName.text = userName

            // Owner is shown as "Creator", outcast as "Blocked", and members get an empty label.
            if (user.affiliation == MucOptions.Affiliation.ADMIN) {
                contactRole.text = "Admin"
            } else if (user.affiliation == MucOptions.Affiliation.OWNER) {
                contactRole.text = "Creator"
            } else if (user.affiliation == MucOptions.Affiliation.OUTCAST) {
                contactRole.text = "Blocked"
            } else {
                contactRole.text = ""
            }

            // Relation 0 shows the pending indicator on the row.
            if (user.relation == 0) {
                addpending.visibility = View.VISIBLE
            } else {
                addpending.visibility = View.GONE
            }
            membersView!!.addView(view)
        }
        mGroupNumValue!!.text = mGroupNumValueString
        mGroupPinValue!!.text = mGroupPinValueString

        // Users who can invite see the number, PIN, reset, copy, share, add and rename controls;
        // everyone else has them hidden and the photo made unclickable.
        if (mConversation!!.mucOptions.canInvite()) {
            mAddButton?.visibility = View.VISIBLE
            mGroupNum?.visibility = View.VISIBLE
            mGroupNumValue?.visibility = View.VISIBLE
            mEditSubjectButton?.visibility = View.GONE
            mGroupPin?.visibility = View.VISIBLE
            mGroupPinValue?.visibility = View.VISIBLE
            mEditPinButton?.visibility = View.VISIBLE
            mButtonGroup?.visibility = View.VISIBLE
            mCopy?.visibility = View.VISIBLE
            mTellFriends?.visibility = View.VISIBLE
            mMoreDetails?.visibility = View.VISIBLE
            img_edit_name?.visibility = View.VISIBLE
            group_detail_layout?.visibility = View.VISIBLE
        } else {
            mAddButton?.visibility = View.GONE
            mGroupNum?.visibility = View.GONE
            mGroupNumValue?.visibility = View.GONE
            img_edit_name?.visibility = View.GONE

            mEditSubjectButton?.visibility = View.GONE
            mGroupPin?.visibility = View.GONE
            mGroupPinValue?.visibility = View.GONE
            mEditPinButton?.visibility = View.GONE
            mButtonGroup?.visibility = View.GONE
            mGroupPhoto?.setClickable(false)
            mCopy?.visibility = View.GONE
            mTellFriends?.visibility = View.GONE
            mMoreDetails?.visibility = View.GONE
            group_detail_layout?.visibility = View.GONE
        }

        // Exactly one of delete and leave is shown, depending on canDelete.
        if (mConversation!!.mucOptions.canDelete()) {
            mDeleteButton!!.visibility = View.VISIBLE
            mLeaveButton!!.visibility = View.GONE
        } else {
            mDeleteButton!!.visibility = View.GONE
            mLeaveButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * A blocking call. It is reached from getUserList, both on the worker thread and from the
     * delayed main-thread refresh. Both values get a leading space, for example "4821" becomes "
     * 4821", and they are set only when "star_pin" is not null.
     */
    private fun getGroupPin(group_name: String, caller_jid: String) {
        try {
            val url = AppUrl.GET_STAR_PIN
            val params: HashMap<String, String> = HashMap<String, String>()
            params["vid"] = group_name
            params["vpasswd"] = accountEncodedPassword
            params["caller_vid"] = caller_jid

            val client = OkHttpSync()
            val response = client.call(url, null, null, params)
            Logger.d("conversations", "SV: In get star pin response: $response")
            if (!response["star_pin"].isJsonNull) {
                mGroupPinValueString = " " + response["star_pin"].asString
                mGroupNumValueString = " " + response["group_number"].asString
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getUserList(jid: String, group_name: String, callback: UiCallback<Conversation?>) {
        // The PIN is fetched only for users who can invite and only while it is unknown, so later
        // refreshes skip it.
        if (mConversation!!.mucOptions.canInvite() && mGroupPinValueString == null) {
            val lGroupName = mConversation!!.jid.toBareJid().toString()
            val lCallerVid = mConversation!!.account.jid.toBareJid().toString()
            getGroupPin(lGroupName, lCallerVid)
        }

        val url = AppUrl.GET_GROUP_MEMBERS
        Logger.e("GroupMember", "$url")
        val params: HashMap<String, String> = HashMap<String, String>()
        params["group_name"] = group_name
        params["vid"] = jid
        params["vpasswd"] = accountEncodedPassword

        // The spinner shows here; it is hidden again in onSuccess, though not in onFailed.
        showHideProgress(true)
        try {
            val client = OkHttpAsync()
            client.callAsJsonReq(url, null, null, params, object : ResponseCallback {
                override fun onSuccess(response: JsonObject) {
                    try {
                        showHideProgress(false)
                        // A missing or null "members" field only hides the spinner and leaves the
                        // roster unchanged.
                        if (response.has("members")) {
                            if (!response["members"].isJsonNull) {
                                val userArray =
                                    response["members"].asJsonArray
                                // The JSON members are merged into mucOptions, and a snapshot of
                                // the merged list becomes the name source for updateView.
                                mConversation!!.mucOptions.add_to_user_list(userArray)
                                setRemoteUserList(ArrayList<MucOptions.User>(mConversation!!.mucOptions.getUsers()))
                                Logger.d("Group Roster", "SV: Async roster $userArray")
                                // Redraws through the callback and again directly on the UI
                                // thread, so the list is rebuilt twice per success.
                                callback.success(mConversation)
                                runOnUiThread { updateView() }
                            }
                        }
                    } catch (e: Exception) {
                        // Parsing errors are reported to the server with the raw response and
                        // stack trace, and the user sees a generic toast.
                        e.printStackTrace()
                        val sw = StringWriter()
                        e.printStackTrace(PrintWriter(sw))
                        xmppConnectionService.sendExceptionToServer(
                            "Group Roster 2 Json ",
                            response.toString() + sw
                        )
                        displayToast("Oops .. something went wrong. Please try again ..")
                    }

                    showHideProgress(false)
                }

                // Transport failures report the URL and stack trace to the server and show the
                // same toast.
                override fun onFailed(e: Exception) {
                    Logger.d("Group Roster", "SV: Exception $e")
                    val sw = StringWriter()
                    e.printStackTrace(PrintWriter(sw))
                    xmppConnectionService.sendExceptionToServer(
                        "Group Roster 1 - $url",
                        sw.toString()
                    )
                    displayToast("Oops .. something went wrong. Please try again ..")
                }


            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posting to the view's queue makes this callable from the network callback threads.
     */
    private fun showHideProgress(status: Boolean) {
        member_progress!!.post {
            if (status) {
                member_progress!!.visibility = View.VISIBLE
            } else {
                member_progress!!.visibility = View.GONE
            }
        }
    }

    /**
     * In advanced mode it returns "<affiliation> (<role>)" from string resources; otherwise just
     * the affiliation.
     */
    private fun getStatus(user: MucOptions.User): String {
        if (mAdvancedMode) {
            return getString(user.affiliation.resId) + " (" + getString(user.role.resId) + ")"
        } else {
            return getString(user.affiliation.resId)
        }
    }

    private fun viewPgpKey(user: MucOptions.User) {
        // Returns without doing anything if no PGP engine is available. A failed intent send is
        // ignored.
        val pgp = xmppConnectionService.pgpEngine ?: return
        val intent = pgp.getIntentForKey(mConversation!!.account, user.pgpKeyId)
        if (intent != null) {
            try {
                startIntentSenderForResult(intent.intentSender, 0, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
            }
        }
    }

    /**
     * Opens the contact picker; the chosen contact returns through onActivityResult with request
     * code 259.
     */
    private val addListener = View.OnClickListener { v: View? -> inviteToGroup(mConversation) }

    override fun onAffiliationChangedSuccessful(jid: Jid?) {
        // Successful affiliation and role changes both rejoin the room so the local roster picks
        // up the change.
        xmppConnectionService.joinMuc(mConversation)
    }

    override fun onAffiliationChangeFailed(jid: Jid, resId: Int) {
        // The failure text is formatted with the bare JID of the affected member.
        val msg = getString(resId, jid.toBareJid().toString())
        displayToast(msg)
    }

    override fun onRoleChangedSuccessful(nick: String?) {
        Logger.d("onRoleChangedSuccessful", "onRoleChangedSuccessful = $nick")
        xmppConnectionService.joinMuc(mConversation)
    }

    override fun onRoleChangeFailed(nick: String?, resId: Int) {
        // Role failures are reported with the nick, because role changes are addressed by nick.
        val msg = getString(resId, nick)
        displayToast(msg)
    }

    override fun onPushSucceeded() {
        val msg = getString(R.string.modified_conference_options)
        displayToast(msg)
    }

    override fun onPushFailed() {
        val msg = getString(R.string.could_not_modify_conference_options)
        displayToast(msg)
    }

    /**
     * Posts to the UI thread so the service and network callbacks can call it.
     */
    private fun displayToast(msg: String?) {
        runOnUiThread {
            Toast.makeText(
                this@ConferenceDetailsActivity,
                msg,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun generateCopy() {
        // Silently does nothing until both the number and PIN have been fetched, since
        // getInviteDetails returns null without them. The request is synchronous.
        val inviteJson = getInviteDetails("combo")
        if (inviteJson == null) {
            return
        }
        if (!inviteJson["invite_subject"].isJsonNull) {
            inviteJson["invite_subject"].asString
        }
        // Missing invite text copies an empty string; the toast only reports whether the clipboard
        // write worked.
        val mText = if (!inviteJson["invite_text"].isJsonNull) inviteJson["invite_text"].asString else ""
        val isSuccess = copyTextToClipboard(mText, R.string.stars_group)
        if (isSuccess) {
            Toast.makeText(this, R.string.group_copied_to_clipboard, Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(
                this,
                R.string.group_copied_to_clipboard_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
        Logger.trackMixpanel(context, "groupinvite_link_copy", null)
    }

    /**
     * Trims the leading space added when the values were stored; for example, " 4821" is sent as
     * "4821". It sends a JSON body with the action header "get_group_invite" and returns the
     * parsed reply, or null on any exception.
     */
    private fun getInviteDetails(channel: String?): JsonObject? {
        if (mGroupNumValueString != null && mGroupPinValueString != null) {
            val mGroupName = mConversation!!.name
            val mGroupNumber = mGroupNumValueString!!.trim { it <= ' ' }
            val mGroupPin = mGroupPinValueString!!.trim { it <= ' ' }
            val mJid = mConversation!!.account.jid.toBareJid().toString()
            val mPass = mConversation!!.account.password
            val mName = AppData.getString(context, "user_name")
            val url = AppUrl.GET_STARS_APP
            val params = JsonObject()
            params.addProperty("vid", mJid)
            params.addProperty("vpass", mPass)
            params.addProperty("type", "togroup")
            params.addProperty("group_number", mGroupNumber)
            params.addProperty("group_pin", mGroupPin)
            params.addProperty("group_name", mGroupName)
            params.addProperty("feature", "invite")
            params.addProperty("campaign", "new user")
            params.addProperty("channel", "SMS")
            params.addProperty("stage", "new user")
            params.addProperty("sender_user_name", mName)
            params.addProperty("link_vendor", "firebase")
            // the password is left out of the logged request
            val logParams = params.deepCopy()
            logParams.remove("vpass")
            Logger.e("getInviteDetails", logParams.toString())
            return try {
                val header: HashMap<String, String> = HashMap<String, String>()
                header["action"] = "get_group_invite"
                val client: OkHttpSync = OkHttpSync()
                client.call(url, header, params)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                null
            }
        } else {
            return null
        }
    }

    /**
     * Passes the current members' bare JIDs as a filter so the picker leaves them out. A single
     * chat passes only its own JID. The picker returns under request code 259.
     */
    protected fun inviteToGroup(conversation: Conversation?) {
        val intent = Intent(this.applicationContext, ChooseContactActivity::class.java)
        val groupJids: MutableList<String> = ArrayList()

        if (conversation!!.mode == Conversation.MODE_MULTI) {
            for (user in conversation.mucOptions.users) {
                if (user.jid != null) {
                    groupJids.add(user.jid.toBareJid().toString())
                }
            }
        } else {
            groupJids.add(conversation.jid.toBareJid().toString())
        }
        intent.putExtra(
            "filter_contacts",
            groupJids.toTypedArray()
        )

        intent.putExtra("conversation", conversation.uuid)
        intent.putExtra("multiple", true)
        startActivityForResult(intent, 259)
    }

    /**
     * Returns the account password as Account holds it; every HTTP call here sends it as vpasswd
     * or vpass.
     */
    private val accountEncodedPassword: String
        get() {
            val account = mConversation!!.account
            return account.password
        }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the result API requires. On success it copies the cropped file into local storage, previews
     * it and sets mNewGroupPic; the upload starts when onBackendConnected sees that field.
     */
    private val cropImage =
        registerForActivityResult(CropImageContract()) {
            if (it.isSuccessful) {

                val resultUri = it.uriContent

                try {
                    val uri = Uri.fromFile(File(it.getUriFilePath(context, true)!!))
                    val file = xmppConnectionService.fileBackend.moveFileToLocal(uri)

                    avatarUri = file

                    if (file != null) {
                        // Clearing the image first makes the view reload even when the new URI
                        // equals the one already shown.
                        mGroupPhoto!!.setImageURI(null);
                        mGroupPhoto!!.invalidate();
                        mGroupPhoto!!.setImageURI(file);
                    }

                    mGroupPhoto!!.scaleType = ImageView.ScaleType.CENTER_CROP
                    // If moveFileToLocal returned null, this line throws, and the catch below
                    // shows the generic error toast.
                    mNewGroupPic = file!!.path
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity,
                        getString(R.string.some_error_occured),
                        Toast.LENGTH_SHORT
                    ).show()

                }


            } else {
                // an error occurred
                val exception = it.error
            }
        }
}
