/*
 * Lets the user change their password by checking three text fields on the device, then asking
 * ChangePasswordViewModel to call the change-password API with an ID read from shared preferences.
 * The view model's isLoading LiveData shows or hides a progress dialog, and its response LiveData
 * is parsed as JSON. On "success" the new password is saved to preferences and to the first
 * account of the XMPP service's database. A closing alert then finishes the activity. Observers
 * are registered in onCreate, before the submit button can be clicked.
 */
package com.evtavia.stars.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.evtavia.stars.R
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.databinding.ActivityChangePasswordBinding
import com.evtavia.stars.entities.Account
import com.evtavia.stars.services.StarsConnect
import com.evtavia.stars.viewmodel.ChangePasswordViewModel
import com.brivania.networking.view.CustomProgress
import org.json.JSONObject

class ChangePasswordActivity : XmppActivity(), View.OnClickListener {

    lateinit var viewModel: ChangePasswordViewModel

    private lateinit var binding: ActivityChangePasswordBinding

    private var accounts: List<Account>? = null
    private var progress: CustomProgress? = null

    override fun onBackendConnected() {
        accounts = xmppConnectionService.accounts
        val jid = accounts!![0].jid.toBareJid().toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView((binding.root))

        viewModel = ViewModelProvider(this).get(ChangePasswordViewModel::class.java)

        setSupportActionBar(binding.actionBar.toolbar)
        progress = CustomProgress(context)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.change_password_header)
        }

        binding.btnSubmit.setOnClickListener(this)

        viewModel.changePasswordResponse.observe(this) {
            if (it != null) {
                parseResponse(it.toString())
            }
        }

        // Any dialog already showing is dismissed first, so each loading change starts from a
        // hidden dialog before deciding whether to show it.
        viewModel.isLoading.observe(this) { isLoading ->
            progress?.also { if(it.isShowing) it.dismiss() }
            if (isLoading) {
                progress?.show()
            } else {
                progress?.dismiss()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_submit -> {
                val oldPwd = binding.edOldPwd.text.toString()
                val newPwd = binding.edNewPwd.text.toString()
                val confirmPwd = binding.edConfirmPwd.text.toString()

                // Old errors are cleared first, and the checks below form an else-if chain, so
                // only the first failing field shows an error; empty old password plus a
                // three-character new password shows only the old-password error.
                binding.oldPwdLayout.error = ""
                binding.newPwdLayout.error = ""
                binding.confirmPwdLayout.error = ""

                if (oldPwd.isEmpty()) {
                    binding.oldPwdLayout.error = getString(R.string.old_password_can_t_be_empty)
                } else if (newPwd.isEmpty()) {
                    binding.newPwdLayout.error = getString(R.string.new_password_can_t_be_empty)
                } else if (newPwd.length < 6) {
                    binding.newPwdLayout.error = getString(R.string.new_pwd_should_atleast)
                } else if (newPwd != confirmPwd) {
                    binding.confirmPwdLayout.error = getString(R.string.confirm_password_does_not_match)
                } else {
                    val vNumber = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
                    viewModel.changePasswordAPI(context, vNumber!!, oldPwd, newPwd, confirmPwd)
                }
            }
        }
    }

    private fun parseResponse(response: String) {
        try {
            val obj = JSONObject(response)
            // optString gives an empty string when "status" is absent, and the else-if then calls
            // getString, which throws; the catch turns that into the generic toast.
            if (obj.optString("status") == "success") {
                val newPwd = binding.edNewPwd.text.toString()
                // The preference is written before the service check, so it holds the new password
                // even when the service is null and the toast path runs.
                StarsApplication.getInstance().sharedPreferences.edit().putString("PREF_VPASS", newPwd).apply()

                val service = xmppConnectionService
                if (service != null) {
                    updateAccountPassword(service, newPwd)
                } else {
                    Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show()
                }

            } else if (obj.getString("status") == "error") {
                showSnackBar(obj.getString("status_msg"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateAccountPassword(service: StarsConnect, newPwd: String) {
        val enabledAccounts = service.accounts
        // Only index 0 is updated, and an empty account list would throw here.
        val singleAccount = enabledAccounts[0]

        singleAccount.setPassword(newPwd)
        service.databaseBackend.updateAccount(singleAccount)

        // finish is passed as the alert's callback, so the screen stays open until the alert
        // invokes it.
        showDefaultAlert(context, getString(R.string.your_password_changed_successfully), false) {
            finish()
        }
    }
}
