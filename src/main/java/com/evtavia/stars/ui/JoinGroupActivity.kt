/*
 * Lets the user join a group chat by entering a group number and pin, which can be prefilled from
 * a deep link's query or from intent extras. A tap on the join button checks that both fields are
 * non-empty and asks JoinGroupViewModel to run the join call with the account's bare jid and
 * password. The view model's isLoading drives the progress dialog, and its result JSON picks
 * either an error message or the join path, which creates the conversation, joins it, announces
 * the join and bookmarks it. onBackendConnected must run before a join can be sent, because it
 * supplies the account credentials. After a join, the button's text switches to "go to group", and
 * the same listener then opens the conversation.
 */
package com.evtavia.stars.ui

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.evtavia.stars.R
import com.evtavia.stars.databinding.JoinGroupBinding
import com.evtavia.stars.entities.Conversation
import com.evtavia.stars.network.contact.GetAllContactsUtil
import com.evtavia.stars.viewmodel.JoinGroupViewModel
import com.evtavia.stars.xmpp.jid.Jid
import com.brivania.common.Logger
import com.brivania.networking.view.CustomProgress
import org.json.JSONObject

class JoinGroupActivity : XmppActivity() {

    private lateinit var binding: JoinGroupBinding
    private lateinit var viewModel: JoinGroupViewModel
    lateinit var progress:CustomProgress
    private var mGroupJid: String? = null // to save the jid of the new conversation that needs to be created.
    private var mGroupSubject: String? = null // to save the subject of the group that needs to be created.
    private var mConversation: Conversation? = null
    private var myJid: Jid? = null
    private var myPasswd: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = JoinGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this)[JoinGroupViewModel::class.java]
        progress = CustomProgress(this)

        setSupportActionBar(binding.actionBar.toolbar)

        binding.joinGroupButton.setOnClickListener(joinGroupListener)

        // Deep-link values are applied first; the extras block below runs afterwards, so when both
        // carry a number and pin, the extras win.
        val uri = getIntent().getData()
        if (uri != null && uri.isHierarchical()) {

            val clickedLink = (getIntent().getDataString())
            // The link carries the group pin, so only the group number is logged
            var uri = Uri.parse(clickedLink)
            Logger.i("MyApp", "Join group Deep link clicked " + uri.getQueryParameter("group_number"))
            binding.enterGroupNumber.setText(uri.getQueryParameter("group_number"))
            binding.enterGroupPin.setText(uri.getQueryParameter("group_pin"))
            // Focus on the pin field
            binding.enterGroupPin.requestFocus()
        }
        try {
            val groupNumber = intent.getStringExtra("group_number")
            val groupPin = intent.getStringExtra("group_pin")
            // if both the params are non-null set the values
            if (groupNumber != null && groupPin != null) {
                binding.enterGroupNumber.setText(groupNumber)
                binding.enterGroupPin.setText(groupPin)
                binding.enterGroupPin.requestFocus()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        // Shows or hides the progress dialog to follow each loading change the view model posts.
        viewModel.isLoading.observe(this) {
            if (it)
                progress.show()
            else
                progress.dismiss()
        }
        viewModel.result.observe(this) {
            if (it != null) {
                // The ret_code picks the outcome. 1 and 3 mean an invalid number, and 2 means a
                // system error. Any other value, for example 0, falls to the else branch, which
                // reads group_jid and group_subject as a successful lookup.
                val returnCode = it["ret_code"].asInt
                when(returnCode) {
                    1, 3 -> {
                        binding.errorLabel.text = getString(R.string.invalid_group_number)
                    }
                    2 -> {
                        binding.errorLabel.text = getString(R.string.system_error)
                    }
                    else -> {
                        mGroupJid = it["group_jid"].asString
                        // check if this group conversation already exists
                        val mucConversations: List<Conversation> = xmppConnectionService.databaseBackend.getConversations(2)
                        var found = false
                        for (conversation in mucConversations) {
                            var jid = conversation.jid.toString()
                            // This is a prefix match, so a stored jid that carries a resource,
                            // such as "g1@muc/me" against the group jid "g1@muc", still counts as
                            // already joined.
                            if (jid.startsWith(mGroupJid!!)) {
                                found = true
                                break
                            }
                        }
                        if (found) {
                            // Already have this conversation
                            binding.errorLabel.text = getString(R.string.you_have_already_joined)
                        } else {
                            // Create a jid for this group and start the conversation.
                            mGroupSubject = it["group_subject"].asString
                            binding.errorLabel.text = getString(R.string.joining_group)
                            Logger.d("conversations", "Values from call " + mGroupJid + " group subject" + mGroupSubject)
                            val mucJid = Jid.fromString(mGroupJid, true)

                            val conversation =
                                xmppConnectionService.findOrCreateConversation(xmppConnectionService.accounts[0], mucJid, true)
                            xmppConnectionService.joinMuc(conversation)
                            mConversation = conversation
                            GetAllContactsUtil.findAndSync(mucJid.localpart, xmppConnectionService)
                            xmppConnectionService.updateConversationUi()
                            // The button text now doubles as the state flag: joinGroupListener
                            // compares it with go_to_group to decide between opening the group and
                            // sending another join.
                            binding.errorLabel.text = "Joined $mGroupSubject"
                            binding.joinGroupButton.text = getString(R.string.go_to_group)
                            // Send joined_group event to the group conversation
                            val senderNumber = myJid!!.toBareJid()
                            // The event text is "joined_group|||" followed by the user's bare jid,
                            // so the group sees who joined.
                            xmppConnectionService.pushEventToConversation(
                                mConversation,
                                "joined_group|||$senderNumber"
                            )
                            xmppConnectionService.createConferenceBookmark(mConversation)
                            // A failure while building or sending the analytics event is caught
                            // here, so it cannot undo or interrupt the join that already happened.
                            try {
                                val prop = JSONObject()
                                prop.put("group_number", binding.enterGroupNumber.text.toString())
                                Logger.trackMixpanel(this, "group_joined_by_pin", prop)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // Handled once: a screen made anew (rotation) must not take the same answer again.
                viewModel.result.value = null
            }
        }

    }

    /**
     * Only the first account is read. Until this runs, myJid and myPasswd stay null, and join taps
     * do nothing.
     */
    override fun onBackendConnected() {
        myJid = xmppConnectionService.accounts[0].jid
        myPasswd = xmppConnectionService.accounts[0].password
    }

    /**
     * User has clicked "Add group"
     */
    private val joinGroupListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.join_group_button -> {
                // If button text is go to group - navigate to group
                if (binding.joinGroupButton.text.toString() == getString(R.string.go_to_group)) {
                    // The keyboard is hidden before this screen is left for the conversation.
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    switchToConversation(mConversation)
                    finish()
                } else {
                    // The old message is cleared so that a stale error or "Joined" text does not
                    // linger while a new request is made.
                    binding.errorLabel.text = ""
                    Logger.d("conversations", "Add star " + binding.enterGroupNumber.text)
                    validate_add_group_pin(
                        view,
                        binding.enterGroupNumber.text.toString(),
                        binding.enterGroupPin.text.toString()
                    )
                }
            }

            R.id.cancel_button -> {
                Logger.d("conversations", "Cancel add")
                finish()
            }
        }
    }

    /**
     * Every menu item, including the home/up arrow enabled in onCreate, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return super.onOptionsItemSelected(item)
    }

    private fun validate_add_group_pin(v: View, group_number: String, group_pin: String) {
        Logger.d("conversations", "Add star - in validate pin " + group_number)
        // Reset errors.
        binding.groupNumberLayout.error = null
        binding.groupPinLayout.error = null
        // Only an empty string fails this check; a value made only of spaces passes. The number is
        // checked first, so at most one of the two field errors shows at a time.
        if (group_number.length < 1) {
            // If the user is empty show error and return.
            Logger.d("conversations", "Add star - empty user " + group_number)
            binding.groupNumberLayout.error = getString(R.string.please_enter_group_number)
            return
        } else if (group_pin.length < 1) {
            // If the pin is empty show error and return
            Logger.d("conversations", "Add star - empty pin " + group_number)
            binding.groupPinLayout.error = getString(R.string.please_enter_group_code)
            return
        } else {
            // Here the number and pin are non-empty so lets call Add star from backend.
            // Until onBackendConnected has run there is no account to join with, so the tap waits.
            val jid: String = (myJid ?: return).toBareJid().toString()
            // myPasswd is set together with myJid in onBackendConnected, so it is non-null once
            // the guard above has passed.
            viewModel.joinGroupAPI(jid, myPasswd!!, group_number, group_pin)
            Logger.d("conversations", "DONE VALIDATE AND ADD GROUP PIN")
        }
    }

}
