/*
 * Lets the user send a contact request by entering a username and pin, either typed or prefilled
 * from a deep link's query parameters or from intent extras. A button click runs validate_pin,
 * which checks the fields and calls AddStarViewModel.addStarAPI with the bare JID cached in
 * onBackendConnected and the first account's password. The activity observes the view model's
 * isLoading LiveData to show or dismiss a progress dialog, and its result JsonObject to finish the
 * request. On a zero retCode it builds a Contact, pushes it to the server and sends a wakeup IQ to
 * the contact. It then relabels the button with the OK string, so the next click closes the
 * activity with RESULT_OK.
 */
package com.evtavia.stars.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.evtavia.stars.R
import com.evtavia.stars.databinding.AddStarBinding
import com.evtavia.stars.entities.Contact
import com.evtavia.stars.viewmodel.AddStarViewModel
import com.evtavia.stars.xmpp.jid.InvalidJidException
import com.evtavia.stars.xmpp.jid.Jid
import com.evtavia.stars.xmpp.stanzas.IqPacket
import com.brivania.common.Logger
import com.brivania.networking.view.CustomProgress
import org.json.JSONObject

class AddStarActivity : XmppActivity() {

    private lateinit var binding: AddStarBinding
    private lateinit var viewModel: AddStarViewModel
    /**
     * Set only in onBackendConnected; validate_pin shows a toast and refuses to submit while it is
     * still null.
     */
    private var myJid: Jid? = null
    private lateinit var progress: CustomProgress
    /**
     * Holds the trimmed username from the last submit so the result observer can send it as
     * target_vid in the tracking event; the local userName inside onCreate shadows it.
     */
    private var userName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddStarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Scoped to this activity through ViewModelProvider, so the view model and its LiveData
        // outlive configuration changes.
        viewModel = ViewModelProvider(this)[AddStarViewModel::class.java]
        progress = CustomProgress(this)

        setSupportActionBar(binding.actionBar.toolbar)
        supportActionBar!!.title = getString(R.string.add_star_header)

        binding.addStarButton.setOnClickListener(AddStarListener)

        intent.data?.let {
            // Query parameters are read only from hierarchical URIs; for example, a link ending in
            // ?user_name=a&pin=1 fills the username field with a and the pin field with 1.
            if (it.isHierarchical) {
                val uri = intent.dataString
                Logger.i("MyApp", "Add friend Deep link clicked $uri")
                uri?.let { urlData ->
                    val verifyUri = Uri.parse(urlData)
                    Logger.i(
                        "MyApp",
                        "Add friend Deep link clicked 0 ${verifyUri.getQueryParameter("user_name")}"
                    )
                    Logger.i(
                        "MyApp",
                        "Add friend Deep link clicked 1 ${verifyUri.getQueryParameter("pin")}"
                    )
                    binding.enterStarUsername.setText(verifyUri.getQueryParameter("user_name"))
                    binding.enterStarPin.setText(verifyUri.getQueryParameter("pin"))
                    binding.enterStarPin.requestFocus()
                }
            }
        }

        // Prefill username and pin passed as intent extras
        try {
            // These extras are read after the deep link, so when both are present the extras win,
            // and only if username and star_pin are both non-null.
            val userName = intent.getStringExtra("username")
            val pin = intent.getStringExtra("star_pin")
            if (userName != null && pin != null) {
                binding.enterStarUsername.setText(userName)
                binding.enterStarPin.setText(pin)
                binding.enterStarPin.requestFocus()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        viewModel.isLoading.observe(this) {
            if (it) {
                progress.show()
            } else {
                progress.dismiss()
            }
        }

        //Callback of Add API
        viewModel.result.observe(this) {
            it?.let { data ->
                Logger.d("conversations", "Came back from validate pin $data")
                // Any non-zero retCode is shown as an invalid username or friend code, whatever
                // the error field holds.
                if (data["retCode"].asInt != 0) {
                    Logger.d("conversations", "Error from call ${data["error"]}")
                    binding.errorLabel.setText(getString(R.string.invalid_username_frnd_code))
                } else {
                    val contactVid = data["contact_vid"].asString
                    val contactFirstName = data["contact_first_name"].asString
                    val contactLastName = data["contact_last_name"].asString
                    Logger.d(
                        "conversations",
                        "Values from call $contactVid $contactFirstName $contactLastName"
                    )
                    try {
                        val jid = Jid.fromString(contactVid, true)
                        val contact = Contact(jid)
                        val accountsList = xmppConnectionService?.accounts
                        // The first account in the service's list is the one that sends the
                        // request, the same account whose password and JID were used to submit.
                        contact.setAccount(accountsList!![0])
                        // The contact is flagged with Contact.Options.ASKING before it is pushed
                        // to the server.
                        contact.setOption(Contact.Options.ASKING)
                        xmppConnectionService?.pushContactToServer(contact)
                        //======== Add wakeup xmlns start
                        val iq = IqPacket(IqPacket.TYPE.GET)
                        iq.from = accountsList[0].jid
                        iq.to = contact.jid
                        iq.addChild("wakeup xmlns=\"vclik:wakeup:iq\" type=\"add\" message=\"\"")
                        Logger.d("conversations", "Add wakeup $iq")
                        accountsList[0].xmppConnection.sendIqPacket(iq, null)
                        //======== Add wakeup xmlns end
                        binding.errorLabel.setText(getString(R.string.add_request_sent))
                        // The button label doubles as state: AddStarListener compares it to the OK
                        // string to decide between finishing and submitting again.
                        binding.addStarButton.setText(getString(R.string.ok))
                        Toast.makeText(activity,
                            getString(R.string.friend_request_sent),
                            Toast.LENGTH_SHORT).show()
                    } catch (e: InvalidJidException) {
                        e.stackTrace
                        // Leaves the observer early, so an unparsable contact_vid also skips the
                        // tracking event and the REFRESH_INVITE broadcast.
                        return@observe
                    }
                    try {
                        val pjob = JSONObject()
                        pjob.put("target_vid", userName)
                        Logger.trackMixpanel(this, "add_friend", pjob)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Broadcasts the REFRESH_INVITE action to any registered receiver after a
                    // successful add.
                    sendBroadcast(Intent("REFRESH_INVITE"))
                }
            }
        }
    }

    override fun onBackendConnected() {
        // Caches the first account's JID once the service is bound, which unblocks validate_pin.
        if (xmppConnectionService?.accounts!!.size > 0) myJid =
            xmppConnectionService?.accounts!![0].jid
    }

    override fun onBackPressed() {
        backPress()
    }

    private fun backPress() {
        // With the start_conversation extra set, the back action reopens
        // StartConversationNewActivity with animations suppressed by the no-animation flag and
        // overridePendingTransition(0, 0); otherwise it only finishes.
        if (intent.getBooleanExtra("start_conversation", false)) {
            finish()
            val addFriendIntent = Intent(this, StartConversationNewActivity::class.java)
            addFriendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            overridePendingTransition(0, 0)
            startActivity(addFriendIntent)
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the home-as-up button, runs backPress before the default
        // handling.
        backPress()
        return super.onOptionsItemSelected(item)
    }

    private val AddStarListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.add_star_button -> {
                // After a successful add the button reads OK, so this click returns RESULT_OK to
                // the caller instead of sending another request.
                if (binding.addStarButton.text.toString() == getString(R.string.ok)) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    hideKeyBoard()
                    binding.errorLabel.setText("")
                    Logger.d("conversations",
                        "Add star " + binding.enterStarUsername.text + " " + binding.enterStarPin.text)
                    validate_pin(v,
                        binding.enterStarUsername.text.toString().trim(),
                        binding.enterStarPin.text.toString().trim())
                }
            }
            R.id.cancel_button -> {
                Logger.d("conversations", "Cancel add")
                finish()
            }
        }
    }

    private fun validate_pin(v: View, un: String, pin: String) {
        Logger.d("conversations", "Add star - in validate pin $un $pin")
        // Errors from a previous attempt are cleared first; the checks then run username, pin,
        // then myJid, and the first failure returns, so an empty username with an empty pin marks
        // only the username field.
        binding.usernameLayout.error = null
        binding.starPinLayout.error = null

        if (un.length < 1) {
            Logger.d("conversations", "Add star - empty user $un $pin")
            binding.usernameLayout.error = getString(R.string.please_enter_stars_username)
            return
        }
        if (pin.length < 1) {
            Logger.d("conversations", "Add star - empty pin $un $pin")
            binding.starPinLayout.error = getString(R.string.please_enter_friend_code)
            return
        }

        if (myJid == null) {
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            return
        }

        val passKEY = xmppConnectionService?.accounts!![0].password
        val vid: String = myJid!!.toBareJid().toString()
        // Stored before the API call so it is still available when the asynchronous result reaches
        // the observer.
        userName = un
        viewModel.addStarAPI(vid, un, pin, passKEY)
        Logger.d("conversations", "DONE VALIDATE PIN")
    }
}
