/*
 * The first signup page: it checks name, username, email and date of birth locally, then asks the
 * activity-scoped SignupViewModel whether the email and username are free. Control runs from
 * btnNext to validate, which sets checking and sends the request. The result observer registered
 * in onCreateView then either opens SignupSecondPage with the trimmed fields in a Bundle or marks
 * the taken fields. The date picker callback writes the birth date into edDob as MM/dd/yyyy, and
 * the observer converts it again before handing it on.
 */
package com.evtavia.stars.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.evtavia.stars.R
import com.evtavia.stars.databinding.FragmentSignupFirstBinding
import com.evtavia.stars.ui.SignupActivity
import com.evtavia.stars.ui.XmppActivity
import com.evtavia.stars.utils.DateUtil
import com.evtavia.stars.utils.InternetConnection
import com.evtavia.stars.viewmodel.SignupViewModel
import com.dorroto.materialslidedatepicker.SlideDatePickerDialogCallback
import com.brivania.common.Logger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class SignupFirstPage : Fragment(), SlideDatePickerDialogCallback {

    private lateinit var binding: FragmentSignupFirstBinding
    private lateinit var viewModel: SignupViewModel
    /**
     * True only from the moment validate sends a check until the observer receives its reply;
     * while false, every emission of viewModel.result is ignored.
     */
    private var checking = false

    companion object {

        fun getInstance(): SignupFirstPage {
            return SignupFirstPage()
        }

        fun setFragment(fragment: SignupFirstPage?) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = FragmentSignupFirstBinding.inflate(layoutInflater)

        // Scoping to requireActivity() gives every fragment of the host activity the same
        // SignupViewModel instance, so its result LiveData outlives this view.
        viewModel = ViewModelProvider(requireActivity()).get(SignupViewModel::class.java)

        binding.btnNext.setOnClickListener {
            validate()
        }

        binding.edDob.setOnClickListener {
            DateUtil.showDatePicker(context, childFragmentManager, binding.edDob.text.toString())
        }

        // Both info buttons cast the host to XmppActivity, so hosting this fragment in any other
        // activity throws ClassCastException on click.
        binding.imgEmailInfo.setOnClickListener {
            (activity as XmppActivity).showDefaultAlertV2(
                activity,
                getString(R.string.why_need_email),
                getString(R.string.email_info),
                true,
                null
            )
        }

        binding.imgDobInfo.setOnClickListener {
            (activity as XmppActivity).showDefaultAlertV2(
                activity,
                getString(R.string.why_need_dob),
                getString(R.string.dob_info),
                true,
                null
            )
        }

        // A null result means the check failed. The "email" and "username" flags must both be true
        // to continue. optBoolean reads a missing key as false, so that field is marked as already
        // taken. Only the reply to this page's own check is handled, so a result the activity-scoped
        // model still holds is not replayed to a new view.
        viewModel.result.observe(viewLifecycleOwner) {
            if (!checking) return@observe
            // Clearing the flag before handling means a later re-emission is ignored until the
            // next validate call.
            checking = false
            if (it != null) {

                val email = it.optBoolean("email")
                val username = it.optBoolean("username")

                if (email && username) {

                    val fragment = SignupSecondPage.getInstance()
                    val bundle = Bundle()
                    bundle.putString("username", binding.edUsername.text!!.trim().toString())
                    bundle.putString("name", binding.edName.text!!.trim().toString())
                    bundle.putString("email", binding.edEmail.text!!.trim().toString())
                    // The date is parsed with the MM/dd/yyyy pattern that onPositiveClick writes
                    // and re-emitted in DateUtil.formatYYYYMMDD.
                    bundle.putString(
                        "dob",
                        DateUtil.getFormatDate(
                            binding.edDob.text!!.trim().toString(), "MM/dd/yyyy",
                            DateUtil.formatYYYYMMDD
                        )
                    )

                    fragment.arguments = bundle
                    (context as SignupActivity).loadFragment(fragment)

                } else {

                    // Both checks run independently, so a reply with both flags false shows both
                    // errors at once.
                    if (!email)
                        binding.tilEmail.error = getString(R.string.email_id_already_exist)

                    if (!username)
                        binding.tilUsername.error = getString(R.string.username_already_exists)
                }


            } else {
                Toast.makeText(context, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }

        return binding.root
    }

    /**
     * First clears all four field errors, then checks name, username, email and date of birth in
     * that order. It stops at the first failure, showing its error and focusing that field, and
     * sends the server check only when every field passes and a connection exists.
     */
    private fun validate() {
        binding.tilUsername.error = null
        binding.tilName.error = null
        binding.tilEmail.error = null
        binding.tilDob.error = null

        val name = binding.edName.text!!.trim().toString()
        val username = binding.edUsername.text!!.trim().toString()
        val email = binding.edEmail.text!!.trim().toString()
        val dobText = binding.edDob.text.toString()

        //// Name
        if (name.length < 3) {
            binding.tilName.error = getString(R.string.name_error)
            binding.edName.requestFocus()
            return
        } else {
            if (!checkURLencoding(name, "name")) {
                binding.tilName.error = getString(R.string.url_encode_error)
                binding.edName.requestFocus()
                return
            }
        }

        //// User Name
        if (username.length < 6) {
            binding.tilUsername.error = getString(R.string.user_name_error)
            binding.edUsername.requestFocus()
            return
        } else {
            if (!checkURLencoding(username, "user_name")) {
                binding.tilUsername.error = getString(R.string.url_encode_error)
                binding.edUsername.requestFocus()
                return
            } else {
                // Only runs of two or more spaces are rejected; "john doe" passes, while "john
                // doe" fails.
                if (username.contains("  ")) {
                    binding.tilUsername.error = getString(R.string.user_name_multi_space_error)
                    binding.edUsername.requestFocus()
                    return
                }
            }
        }

        //// Email
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.tilEmail.error = getString(R.string.email_error)
            binding.edEmail.requestFocus()
            return
        } else {
            if (!checkURLencoding(email, "email")) {
                binding.tilEmail.error = getString(R.string.url_encode_error)
                binding.edEmail.requestFocus()
                return
            }
        }

        //// DOB
        if (dobText.isEmpty()) {
            binding.tilDob.error = getString(R.string.please_enter_date_of_birth)
            binding.edDob.requestFocus()
            return
        }

        // Without a connection only a toast is shown; checking stays false, so no stale reply is
        // acted on.
        if (!InternetConnection.checkConnection(context)) {
            Toast.makeText(context, getString(R.string.no_internet_access), Toast.LENGTH_SHORT).show()
            return
        }

        // Set before the request so that the observer accepts the reply it produces.
        checking = true
        viewModel.checkEmailOrUsernameExist(email, username)
    }

    /// To check URL Encoding; a failure is only tracked
    private fun checkURLencoding(in_value: String, type: String): Boolean {
        try {

            URLEncoder.encode(in_value, "UTF-8")

        } catch (e: UnsupportedEncodingException) {

            val jsonObject = JSONObject()
            try {
                jsonObject.put("type", type)
                jsonObject.put("in_value", in_value)
                jsonObject.put("encoded_vaue", "")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            Logger.trackMixpanel(context, "create_account_attempt_urlencode_failed", jsonObject)
            return true
        }

        return true
    }

    override fun onPositiveClick(day: Int, month: Int, year: Int, calendar: Calendar) {

        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so the one-based month is reduced by one; day 7, month
        // 3, year 1995 gives month index 2, which is March, and then "03/07/1995".
        cal[year, month - 1] = day

        // Locale.US keeps the digits ASCII whatever the device locale, matching the MM/dd/yyyy
        // pattern that the result observer parses.
        val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val formatted = sdf.format(cal.time)

        binding.edDob.setText(formatted)

    }

}
