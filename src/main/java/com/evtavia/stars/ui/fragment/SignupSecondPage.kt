/*
 * Collects the password and referral source for the second signup step, checks them and asks the
 * shared SignupViewModel to create the account. Username, email, date of birth and name arrive as
 * fragment arguments. The view model is taken from the host activity, so its signupResult and
 * isLoading outlive this view. Pressing done runs validate, which calls createAccount once every
 * check passes. The JSON reply then comes back through the signupResult observer, which either
 * stores the returned vid and hands control to the activity or shows a mapped error message. The
 * host activity must be both an XmppActivity and a SignupActivity, because the success path casts
 * it to each.
 */
package com.evtavia.stars.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evtavia.stars.R
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.databinding.FragmentSignupSecondBinding
import com.evtavia.stars.ui.SignupActivity
import com.evtavia.stars.ui.XmppActivity
import com.evtavia.stars.utils.AppData
import com.evtavia.stars.utils.InternetConnection
import com.evtavia.stars.viewmodel.SignupViewModel
import com.brivania.common.Logger
import com.brivania.common.MainApplication
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class SignupSecondPage : Fragment() {
    lateinit var name: String
    lateinit var dob: String
    lateinit var password: String
    lateinit var cpassword: String
    lateinit var username: String
    lateinit var email: String
    lateinit var viewModel: SignupViewModel
    lateinit var binding: FragmentSignupSecondBinding

    companion object {
        fun getInstance(): SignupSecondPage {
            return SignupSecondPage()
        }

        fun setFragment(page: SignupSecondPage?) {
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSignupSecondBinding.inflate(inflater)
        // A missing argument becomes an empty string, so these fields are always initialised and
        // are forwarded unchanged to createAccount.
        username = arguments?.getString("username") ?: ""
        email = arguments?.getString("email") ?: ""
        dob = arguments?.getString("dob") ?: ""
        name = arguments?.getString("name") ?: ""
        // Scoping to requireActivity returns the same SignupViewModel instance to anything else
        // that asks this activity for it, so state set there is seen here.
        viewModel = ViewModelProvider(requireActivity()).get(SignupViewModel::class.java)
        binding.btnDone.setOnClickListener { validate() }
        binding.terms.setMovementMethod(LinkMovementMethod.getInstance())
        // The observer is bound to the view's lifecycle and ignores null results.
        viewModel.signupResult.observe(viewLifecycleOwner, Observer { jsonElement ->
            if (jsonElement != null) {
                try {
                    // The password sent with the request, kept by validate, is passed on after
                    // success.
                    val mainObject = JSONObject(jsonElement.toString())
                    // getString throws JSONException when status is absent, which lands in the
                    // outer catch. Any present status other than exactly ok takes the else branch.
                    if (mainObject.getString("status") == "ok") {
                        // account creation success
                        val vid = mainObject.getString("vid")
                        // fallback vid
                        val userVid = if (TextUtils.isEmpty(vid)) "newUser@Registration" else vid
                        // The id is published to MainApplication before updateApiVersion reads it
                        // back, so these two lines must stay in this order.
                        MainApplication.vId = userVid
                        val connectionService = (activity as XmppActivity).xmppConnectionService
                        // This cast and the SignupActivity cast below throw ClassCastException for
                        // any other host, which the outer catch reports as the generic error.
                        connectionService.updateApiVersion(MainApplication.vId, password)

                        StarsApplication.getInstance().sharedPreferences.edit()
                            .putString("PREF_VID", userVid).apply()

                        val eventParams = JSONObject()
                        // A JSONException here only loses the remaining attributes, and the event
                        // is still tracked with whatever was already put.
                        try {
                            eventParams.put("uuid", userVid)
                            eventParams.put("app_locale", Locale.getDefault().language)
                            eventParams.put(
                                "app_language",
                                AppData.getString("GLOBAL_PREF", context, "selected_lang")
                            )
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        Logger.trackMixpanel(context, "create_account_success", eventParams)

                        // proceedAfterSuccess receives the raw vid from the response, while
                        // MainApplication and the preference hold userVid.
                        AppData.save(context, "full_name", name)
                        (activity as SignupActivity).proceedAfterSuccess(vid, password)


                    } else {
                        // isLoading is cleared on both failure paths here but not on the success
                        // path.
                        viewModel.isLoading.value = false
                        val errorStatusCode = mainObject.optString("status_code")
                        var message: String
                        if (!TextUtils.isEmpty(errorStatusCode)) {
                            // For example, a status_code of 12 looks up the string resource named
                            // error_code_12. When no such resource exists, getIdentifier returns 0
                            // and getString(0) throws, so the outer catch shows the generic
                            // message instead.
                            message = "error_code_$errorStatusCode"
                            val resId =
                                resources.getIdentifier(
                                    message,
                                    "string",
                                    context!!.packageName
                                )
                            message = getString(resId)
                        } else {
                            // Fallback to the error message from the response
                            message = mainObject.optString("error")
                        }
                        Logger.logRegistrationCallError(username, message)
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Catches malformed JSON, a missing status, failed casts and missing resources
                    // alike, then clears isLoading and shows a generic toast.
                    e.printStackTrace()
                    viewModel.isLoading.value = false
                    Toast.makeText(
                        activity,
                        getString(R.string.something_went_wrong_try_later),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        // Tapping the source field opens a picker instead of letting the user type.
        binding.edSource.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                showSourceList()
            }
        })

        return binding.getRoot()
    }

    private fun showSourceList() {
        val source = resources.getStringArray(R.array.source)
        val alert = AlertDialog.Builder(context)
        alert.setItems(source, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, selectedItem: Int) {
                binding.edSource.setText(source[selectedItem])
                // The last entry of R.array.source counts as the other choice. With a three-item
                // array, picking index 2 shows the free-text field and its label, and any other
                // pick hides them again.
                if (source.size - 1 == selectedItem) {
                    binding.tilSourceOther.setVisibility(View.VISIBLE)
                    binding.txtOther.setVisibility(View.VISIBLE)
                } else {
                    binding.tilSourceOther.setVisibility(View.GONE)
                    binding.txtOther.setVisibility(View.GONE)
                }
            }
        })
        alert.show()
    }

    /**
     * The checks run in order and stop at the first failure, and only when all pass is
     * createAccount called. Each input failure sets its error on the input layout and moves focus
     * there.
     */
    private fun validate() {
        password = binding.edPassword.text.toString()
        cpassword = binding.edConfirmPassword.text.toString()
        var pattern: Pattern? = null
        var matcher: Matcher? = null
        val passwordValidation = "^(?=.*\\d)([\\w]{6,})$\n"
        pattern = Pattern.compile(passwordValidation)
        matcher = pattern.matcher(password)
        // For example, abc12 has 5 characters and stops here even when it matches the
        // confirmation.
        if (password.length < 6) {
            binding.tilPassword.setError(getString(R.string.password_error))
            binding.edPassword.requestFocus()
        } else if (!checkURLencoding(password, "password")) {
            binding.tilPassword.setError(getString(R.string.url_encode_error))
            binding.edPassword.requestFocus()
        } else if (password != cpassword) {
            binding.tilCPassword.setError(getString(R.string.passwords_do_not_match))
            binding.tilCPassword.requestFocus()
        } else if (!InternetConnection.checkConnection(context)) {
            Toast.makeText(
                context,
                getString(R.string.no_internet_access),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Both values are trimmed before sending. The !! assertions make a field with no
            // Editable throw here.
            val source: String = binding.edSource.getText()!!.trim().toString().trim()
            val sourceOther: String = binding.edSourceOther.getText()!!.trim().toString()
                .trim()
            viewModel.createAccount(
                context!!,
                username,
                name,
                password,
                email,
                dob,
                source,
                sourceOther
            )
        }
    }

    /**
     * Tracks an event when the value can't be URL-encoded; the value is always accepted.
     */
    private fun checkURLencoding(in_value: String, type: String): Boolean {
        var encodedValue = ""
        try {
            // The JVM is required to support UTF-8, so this encode call does not throw in
            // practice.
            encodedValue = URLEncoder.encode(in_value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            val eventParams = JSONObject()
            try {
                eventParams.put("type", type)
                // The raw value is added to the event only when type is not password, so a
                // password never goes into this event.
                if (type != "password") {
                    eventParams.put("in_value", in_value)
                }
                eventParams.put("encoded_vaue", encodedValue)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            Logger.trackMixpanel(context, "create_account_attempt_urlencode_failed", eventParams)
        }

        return true
    }
}
