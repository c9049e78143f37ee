/*
 * Shows a screen where the user enters or confirms a parent email address and sees how many
 * verification days remain, using values stored in AppData. onCreate fills the form from stored
 * keys and shows one of two buttons: verify when no email is stored, resend otherwise. Each button
 * checks the email, asks for confirmation in a dialog, and then calls updateParentEmail or
 * resendEmail. Those methods post the stored vid and vpasswd with the email, save the email
 * locally when the status is "ok", and close the screen once the success alert is acknowledged.
 * The progress field is set in onCreate, and both requests rely on it.
 */
package com.evtavia.stars.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.google.gson.JsonObject
import com.evtavia.stars.R
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.databinding.ActivityActivateAccountBinding
import com.evtavia.stars.ui.fragment.StarsAlertDialog
import com.evtavia.stars.utils.AppData
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback
import com.brivania.networking.view.CustomProgress
import java.util.HashMap
import org.json.JSONObject

class ActivateAccountActivity : XmppActivity() {

    lateinit var binding: ActivityActivateAccountBinding
    lateinit var progress: CustomProgress
    /**
     * Parsed count of remaining verification days. It decides between the paused title and the
     * remaining-days title.
     */
    private var days = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivateAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val activity = this
        progress = CustomProgress(activity)
        var parentEmail = AppData.getString(context, "PARENT_EMAIL")
        val verification = AppData.getString(context, "PARENT_VERIFICATION")
        // The stored value must be an integer string. For example, "3" becomes 3, and any other
        // text makes toInt() throw here.
        days =
            AppData.getString(context, "VERIFICATION_DAY_LEFT").toInt()
        // The stored text can be the literal word "null", which is treated the same as having no
        // email.
        if (parentEmail == "null") {
            parentEmail = ""
        }
        binding.edEmail.setText(parentEmail)
        // With no stored email, the verify button sets one for the first time. With a stored
        // email, the resend button is offered instead.
        if (TextUtils.isEmpty(parentEmail)) {
            binding.imgVerify.visibility = View.VISIBLE
            binding.btnResend.visibility = View.GONE
        } else {
            binding.imgVerify.visibility = View.GONE
            binding.btnResend.visibility = View.VISIBLE
        }
        // The paused title appears only when the account is not "verified" and no days remain. For
        // example, "pending" with 0 days shows the paused title, "pending" with 3 days shows the
        // remaining title with 3, and "verified" with 0 days still shows the remaining title with
        // 0.
        if (!(verification == "verified") && days <= 0) {
            binding.txtTitle1.text = getString(R.string.account_paused)
            binding.txtSubTitle.text = ""
        } else {
            binding.txtTitle1.text = getString(R.string._7_days_remaining, days)
            binding.txtSubTitle.text = ""
        }
        // Formats the raw stored string rather than the parsed days value.
        binding.txtDayLeft.text = getString(
            R.string.day_left_for_approval,
            AppData.getString(context, "VERIFICATION_DAY_LEFT")
        )
        binding.imgBack.setOnClickListener {
            activity.finish()
        }
        binding.imgVerify.setOnClickListener {
            // Clears the last error first, so a corrected address no longer shows the old message.
            binding.tilEmail.error = null
            val email = binding.edEmail.text.toString()
            // An invalid address stops here with a field error, so no dialog opens and no request
            // is sent.
            if (!isValidEmail(email)) {
                binding.tilEmail.error = getString(R.string.invalid_email_address)
            } else {
                val alertFrag = StarsAlertDialog()
                val strMsg =
                    activity.getString(R.string.confirm_parent_email_msg, email)
                alertFrag.setTitle(activity.getString(R.string.confirm))
                alertFrag.setDesc(strMsg)
                alertFrag.show(supportFragmentManager, "")
                alertFrag.setShowNegativeBtn(true)
                alertFrag.setPositiveBtnText(activity.getString(R.string.yes))
                alertFrag.setNegativeBtnText(activity.getString(R.string.return_txt))
                // The email is read when the button is clicked, so later edits to the field do not
                // change what is sent.
                alertFrag.setPositiveListener {
                    alertFrag.dismiss()
                    updateParentEmail(email)
                }
                alertFrag.setNegativeListener {
                    alertFrag.dismiss()
                }
            }
        }
        // Follows the same steps as the verify button and differs only in the dialog text and in
        // calling resendEmail.
        binding.btnResend.setOnClickListener {
            binding.tilEmail.error = null
            val email = binding.edEmail.text.toString()
            if (!isValidEmail(email)) {
                binding.tilEmail.error = getString(R.string.invalid_email_address)
            } else {
                val alertFrag = StarsAlertDialog()
                alertFrag.setTitle(activity.getString(R.string.resend_email))
                alertFrag.setDesc(activity.getString(R.string.before_sending_email))
                alertFrag.show(supportFragmentManager, "")
                alertFrag.setShowNegativeBtn(true)
                alertFrag.setPositiveBtnText(activity.getString(R.string.resend).uppercase())
                alertFrag.setNegativeBtnText(activity.getString(R.string.return_txt))
                alertFrag.setPositiveListener {
                    alertFrag.dismiss()
                    resendEmail(email)
                }
                alertFrag.setNegativeListener {
                    alertFrag.dismiss()
                }
            }
        }
    }

    override fun onBackendConnected() {}

    /**
     * Reads the stored credentials, shows progress, and sends vid, vpasswd and parent_email to the
     * update endpoint. The result comes back asynchronously through the callback below.
     */
    private fun updateParentEmail(email: String) {
        try {
            val vid =
                StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
            val vpasswd =
                StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")
            progress.show()
            val requestBodyMap: HashMap<String, String> = HashMap()
            // When a key is missing, getString returns the default "", so the request is sent with
            // empty values.
            requestBodyMap.put("vid", vid!!)
            requestBodyMap.put("vpasswd", vpasswd!!)
            requestBodyMap.put("parent_email", email)
            val url = AppUrl.UPDATE_PARENT_EMAIL
            OkHttpAsync().callAsJsonReq(
                url, null, null, requestBodyMap,
                object : ResponseCallback {
                    override fun onSuccess(response: JsonObject) {
                        try {
                            // Progress is dismissed before the status is read, so it closes for
                            // both ok and error replies.
                            progress.dismiss()
                            val jsonObject = JSONObject(response.toString())
                            val status = jsonObject.getString("status")
                            // The status is compared without case, so "OK" and "ok" both count as
                            // success.
                            if (status.equals("ok", ignoreCase = true)) {
                                hideKeyBoard()
                                // Saving the email means the next visit shows it with the resend
                                // button.
                                AppData.save(this@ActivateAccountActivity, "PARENT_EMAIL", email)
                                showDefaultAlertV2(
                                    this@ActivateAccountActivity,
                                    getString(R.string.email_sent),
                                    null,
                                    false
                                ) {
                                    // The screen closes only after the user dismisses the success
                                    // alert.
                                    finish()
                                }
                            } else {
                                // Any other status shows the server's status_msg, and optString
                                // gives "" when that field is absent.
                                showSnackBar(jsonObject.optString("status_msg"))
                            }
                        } catch (e: Exception) {
                            // A reply without "status" makes getString throw, and it ends here
                            // with progress already dismissed.
                            e.printStackTrace()
                        }
                    }

                    // Transport failures show the exception message and leave the screen open for
                    // a retry.
                    override fun onFailed(e: Exception) {
                        progress.dismiss()
                        showSnackBar(e.message)
                    }
                })
        } catch (e: Exception) {
            // Errors thrown while the request is being built end here. If one comes from the !!
            // checks, progress has not yet been shown.
            e.printStackTrace()
        }
    }

    /**
     * Same flow as updateParentEmail, but it posts to the resend endpoint with the email currently
     * in the field.
     */
    private fun resendEmail(email: String) {
        try {
            val vid =
                StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
            val vpasswd =
                StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")
            progress.show()
            val requestBodyMap: HashMap<String, String> = HashMap()
            requestBodyMap.put("vid", vid!!)
            requestBodyMap.put("vpasswd", vpasswd!!)
            requestBodyMap.put("parent_email", email)
            val url = AppUrl.RESEND_PARENT_EMAIL
            OkHttpAsync().callAsJsonReq(
                url, null, null, requestBodyMap,
                object : ResponseCallback {
                    override fun onSuccess(response: JsonObject) {
                        try {
                            progress.dismiss()
                            val jsonObject = JSONObject(response.toString())
                            val status = jsonObject.getString("status")
                            if (status.equals("ok", ignoreCase = true)) {
                                hideKeyBoard()
                                // Stores the email that was just sent, which may differ from the
                                // one stored before.
                                AppData.save(this@ActivateAccountActivity, "PARENT_EMAIL", email)
                                showDefaultAlertV2(
                                    this@ActivateAccountActivity,
                                    getString(R.string.email_sent),
                                    null,
                                    false
                                ) {
                                    finish()
                                }
                            } else {
                                showSnackBar(jsonObject.optString("status_msg"))
                            }
                        } catch (e: Exception) {
                            // A missing status field ends here, and the screen stays open.
                            e.printStackTrace()
                        }
                    }

                    override fun onFailed(e: Exception) {
                        progress.dismiss()
                        // Progress is dismissed before the snackbar, so the user can press resend
                        // again.
                        showSnackBar(e.message)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
