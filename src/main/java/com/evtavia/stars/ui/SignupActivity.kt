/*
 * Runs the signup screen as a stack of fragments over one container, then creates the XMPP account
 * and moves on according to its connection state. proceedAfterSuccess builds and registers
 * mAccount from the new vid and password, and later account changes arrive through
 * onAccountUpdate. When the account comes online the avatar is checked once, and every outcome of
 * that check reaches finishInitialSetup, which picks the next screen and closes this one. The view
 * model's isLoading drives the progress dialog.
 */
package com.evtavia.stars.ui

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.evtavia.stars.R
import com.evtavia.stars.databinding.ActivitySignupBinding
import com.evtavia.stars.entities.Account
import com.evtavia.stars.services.StarsConnect
import com.evtavia.stars.ui.fragment.SignupFirstPage
import com.evtavia.stars.ui.fragment.SignupSecondPage
import com.evtavia.stars.viewmodel.SignupViewModel
import com.evtavia.stars.xmpp.jid.InvalidJidException
import com.evtavia.stars.xmpp.jid.Jid
import com.evtavia.stars.xmpp.pep.Avatar
import com.brivania.networking.view.CustomProgress

class SignupActivity : XmppActivity(), StarsConnect.OnAccountUpdate {

    private var binding: ActivitySignupBinding? = null
    private var progress: CustomProgress? = null
    lateinit var mAccount: Account
    private lateinit var viewModel: SignupViewModel
    /**
     * Set when the avatar check starts. It keeps a second ONLINE update from starting another
     * check and makes a later non-ONLINE update send the user to ManageAccountActivity.
     */
    private var mFetchingAvatar = false

    /**
     * Success, error and user-input results all end setup the same way; only whether an avatar
     * came back changes the next screen.
     */
    private val mAvatarFetchCallback: UiCallback<Avatar> = object : UiCallback<Avatar> {
        override fun success(avatar: Avatar?) {
            finishInitialSetup(avatar)
        }

        override fun error(errorCode: Int, avatar: Avatar?) {
            finishInitialSetup(avatar)
        }

        override fun userInputRequired(pi: PendingIntent?, avatar: Avatar?) {
            finishInitialSetup(avatar)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignupBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        viewModel = ViewModelProvider(this)[SignupViewModel::class.java]
        progress = CustomProgress(context)
        loadFragment(SignupFirstPage.getInstance())
        viewModel.isLoading.observe(this) {
            if (it == true) progress!!.show() else progress!!.dismiss()
        }
        binding!!.imgBack.setOnClickListener {
            finish()
        }
    }

    override fun onBackendConnected() {
    }

    /**
     * Adds rather than replaces, so earlier pages stay under the new one, and each page goes on
     * the back stack that onBackPressed counts.
     */
    fun loadFragment(fragment: Fragment) {
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.add(R.id.container, fragment)
        transaction.addToBackStack("")
        transaction.commit()
    }

    /**
     * An unparsable vid returns silently and leaves mAccount uninitialized, so onAccountUpdate
     * relies on a successful call here before it reads mAccount.
     */
    fun proceedAfterSuccess(vid: String, password: String) {
        val jid: Jid
        try {
            jid = Jid.fromString(vid)
        } catch (e: InvalidJidException) {
            return
        }
        xmppConnectionService.updateFirebaseToken(vid, password, "")
        mAccount = Account(jid.toBareJid(), password)
        mAccount.setOption(0, true)
        mAccount.setOption(3, true)
        mAccount.setOption(2, false)
        xmppConnectionService.createAccount(mAccount)
    }

    override fun onBackPressed() {
        // With more than one page stacked, Back returns to the previous page. On the first page it
        // passes null to setFragment on both page classes and closes the activity.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            SignupFirstPage.setFragment(null)
            SignupSecondPage.setFragment(null)
            finish()
        }
    }

    /**
     * Runs on the UI thread because it starts activities and touches the menu.
     */
    override fun onAccountUpdate() {
        runOnUiThread {
            invalidateOptionsMenu()
            if (mAccount!!.status != Account.State.ONLINE && mFetchingAvatar) {
                val i: Intent = Intent(applicationContext, ManageAccountActivity::class.java)
                startActivity(i)
                finish()
            } else if (mAccount!!.status == Account.State.ONLINE && !mFetchingAvatar) {
                mFetchingAvatar = true
                xmppConnectionService.checkForAvatar(mAccount!!, mAvatarFetchCallback)

            }
        }
    }

    /**
     * After fetching avatar
     */
    protected fun finishInitialSetup(avatar: Avatar?) {
        // With an avatar present the user goes to InviteManagerActivity with init set. Otherwise
        // the user goes to PublishProfilePictureActivity for this account in setup mode.
        runOnUiThread {
            progress?.dismiss()
            val intent: Intent
            if (avatar != null) {
                intent =
                    Intent(applicationContext, com.evtavia.stars.ui.InviteManagerActivity::class.java)
                intent.putExtra("init", true)
            } else {
                intent = Intent(
                    applicationContext,
                    com.evtavia.stars.ui.PublishProfilePictureActivity::class.java
                )
                intent.putExtra("account", mAccount!!.jid.toBareJid().toString())
                intent.putExtra("setup", true)
            }
            startActivity(intent)
            finish()
        }
    }
}
