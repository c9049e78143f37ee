/*
 * A dialog that asks for a date of birth, loads it from a server and saves it back. The "from"
 * argument picks the mode. With "settings" the field is prefilled by getDob and a cancel button is
 * shown. With any other value the cancel button is hidden and the save request carries an extra
 * "upgrade" flag. The field holds MM/dd/yyyy text, written by getDob or by onPositiveClick, and
 * the positive button converts that text and passes it to updateDob. While saving, showLoader
 * swaps the buttons for a progress view; a successful save broadcasts, dismisses, and onDismiss
 * then passes the dismissal to the listener given to setListener.
 */
package com.evtavia.stars.ui.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.gson.JsonObject
import com.evtavia.stars.R
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.databinding.DialogDobUpdateBinding
import com.evtavia.stars.utils.AppData
import com.evtavia.stars.utils.DateUtil
import com.dorroto.materialslidedatepicker.SlideDatePickerDialogCallback
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback
import com.brivania.networking.view.CustomProgress

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

class UpdateDOBDialogFragment : DialogFragment(), SlideDatePickerDialogCallback {
    var binding: DialogDobUpdateBinding? = null
        private set
    /**
     * Set through setListener before the dialog is shown; it is called only from onDismiss.
     */
    private var listener: DialogInterface.OnDismissListener? = null
    var progress: CustomProgress? = null
        private set
    /**
     * Read once in onCreateView, then checked again by showLoader and updateDob, so those calls
     * depend on onCreateView having run first.
     */
    private var from = ""

    fun setListener(listener: DialogInterface.OnDismissListener?) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DialogDobUpdateBinding.inflate(layoutInflater)
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside touches are blocked, so inside this class the dialog closes only
        // through btnNegative (settings mode) or after a successful save.
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        // With no arguments the safe call yields null and toString turns it into the text "null",
        // which fails the "settings" test, so the dialog takes the non-settings path.
        from = arguments?.getString("from", "").toString()

        // Opened from settings: existing date can be changed and the dialog can be closed
        if (from == "settings") {
            binding?.txtHeader?.text = getString(R.string.change_date_birth)
            binding?.txtDesc?.text = getString(R.string.change_your_date)
            binding?.btnNegative?.visibility = View.VISIBLE
            getDob()
        } else {
            binding?.txtHeader?.text = getString(R.string.date_of_birth)
            binding?.txtDesc?.text = getString(R.string.in_order_to_complay)
            binding?.btnNegative?.visibility = View.GONE
        }
        binding!!.btnNegative.setOnClickListener { dismiss() }
        binding!!.btnPositive.setOnClickListener {
            val date = binding!!.edDob.text.toString()

            // An empty field is rejected here, so no request is sent and the error shows on the
            // tilDob layout.
            if (TextUtils.isEmpty(date)) {
                binding!!.tilDob.error = getString(R.string.please_enter_date_of_birth)
            } else {
                // The field shows MM/dd/yyyy, but the request carries the date re-formatted to
                // DateUtil.formatYYYYMMDD.
                updateDob(
                    DateUtil.getFormatDate(
                        date, "MM/dd/yyyy", DateUtil.formatYYYYMMDD
                    )
                )
            }

        }

        // The picker opens at the field's current text; because this class implements
        // SlideDatePickerDialogCallback, its onPositiveClick writes the chosen date back into the
        // field.
        binding!!.edDob.setOnClickListener {
            val date = binding!!.edDob.text.toString()
            DateUtil.showDatePicker(
                context, childFragmentManager, date
            )
        }
        return binding!!.root
    }

    /**
     * Runs for every dismissal, including the one after a successful save. The same
     * DialogInterface is forwarded after the framework's own handling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(dialog)
    }

    /**
     * Hiding the loader restores the positive button, and the negative button when the dialog was
     * opened from settings.
     */
    fun showLoader(status: Boolean) {
        if (status) {
            binding!!.progress.visibility = View.VISIBLE
            binding!!.btnPositive.visibility = View.GONE
            binding!!.btnNegative.visibility = View.GONE
        } else {
            binding!!.progress.visibility = View.GONE
            binding!!.btnPositive.visibility = View.VISIBLE
            if (from == "settings") binding!!.btnNegative.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the stored PREF_VID and PREF_VPASS values as the form fields vid and vpasswd to
     * GET_USER_DOB. A retCode other than 0, a parse error or a network failure leaves the field
     * empty and editable.
     */
    fun getDob() {
        try {
            progress?.show()
            val vid = StarsApplication.getInstance().sharedPreferences.getString(
                "PREF_VID", ""
            )
            val vPass = StarsApplication.getInstance().sharedPreferences.getString(
                "PREF_VPASS", ""
            )
            val body = JsonObject()
            body.addProperty("vid", vid)
            body.addProperty("vpass", vPass)

            val bodyParams = HashMap<String, String>()
            bodyParams["vid"] = vid.toString()
            bodyParams["vpasswd"] = vPass.toString()
            val headers = HashMap<String, String>()
            OkHttpAsync().callAsJsonReq(AppUrl.GET_USER_DOB, headers, null,
                bodyParams,
                object : ResponseCallback {
                    override fun onSuccess(res: JsonObject) {
                        progress?.dismiss()
                        try {
                            val json = JSONObject(res.toString())
                            if (json.getInt("retCode") == 0) {
                                val dob =
                                    json.getJSONObject("dob_details").getString("dob")

                                // When the server forbids a change, the field is disabled, the
                                // description is replaced and the save button is hidden, so
                                // updateDob cannot be reached from this dialog.
                                if (!json.getJSONObject("dob_details")
                                        .getBoolean("change_allowed")
                                ) {
                                    binding?.edDob!!.isEnabled = false
                                    binding?.txtDesc!!.text =
                                        getString(R.string.dob_cant_changed)

                                    binding!!.btnPositive.visibility = View.GONE
                                }

                                // The server date is converted from DateUtil.formatYYYY_MM_DD
                                // into the MM/dd/yyyy form the field uses.
                                binding!!.edDob.setText(
                                    DateUtil.getFormatDate(
                                        dob, DateUtil.formatYYYY_MM_DD, "MM/dd/yyyy"
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                    }

                    override fun onFailed(e: Exception) {
                        progress?.dismiss()

                    }
                })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Posts a JSON body with vid, vpass and dob to API_URL under the header action=update_dob.
     * getDob, by contrast, sends form parameters.
     */
    fun updateDob(dob: String) {
        try {
            showLoader(true)
            val vid = StarsApplication.getInstance().sharedPreferences.getString(
                "PREF_VID", ""
            )
            val vPass = StarsApplication.getInstance().sharedPreferences.getString(
                "PREF_VPASS", ""
            )
            val body = JsonObject()
            body.addProperty("vid", vid)
            body.addProperty("vpass", vPass)
            body.addProperty("dob", dob)

            // Only the non-settings path marks the request with upgrade=true.
            if (from != "settings") {
                body.addProperty("upgrade", "true")
            }

            val headers = HashMap<String, String>()
            headers["action"] = "update_dob"
            OkHttpAsync().callAsJsonReq(AppUrl.API_URL, headers, body, null,
                object : ResponseCallback {
                    override fun onSuccess(res: JsonObject) {
                        // Any retCode but 0 means nothing was updated; the dialog stays open.
                        if (res.get("retCode")?.asInt != 0) {
                            showLoader(false)
                            Toast.makeText(context, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                            return
                        }
                        // On success the PARENT_VERIFICATION entry is cleared, and PARENT_APPROVE
                        // and GET_PROFILE are broadcast for any receivers registered for those
                        // actions.
                        AppData.save(context, "PARENT_VERIFICATION", "")
                        context!!.sendBroadcast(Intent("PARENT_APPROVE"))
                        context!!.sendBroadcast(Intent("GET_PROFILE"))

                        // The loader is reset before dismissing, so the buttons are back in place
                        // if this fragment instance is shown again.
                        showLoader(false)
                        dismiss()
                        Toast.makeText(
                            context, getString(R.string.date_of_birth_has_been_updated), Toast.LENGTH_SHORT
                        ).show()
                    }

                    // A network failure only restores the buttons; no message is shown and the
                    // dialog stays open for another try.
                    override fun onFailed(e: Exception) {
                        showLoader(false)

                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For example, day 5, month 3 and year 2001 become cal.set(2001, 2, 5), which formats as
     * "03/05/2001".
     */
    override fun onPositiveClick(day: Int, month: Int, year: Int, calendar: Calendar) {
        val cal: Calendar = Calendar.getInstance()
        // Picker months are 1-based, Calendar months are 0-based
        cal.set(year, month - 1, day)
        // Locale.US keeps the digits and separators in the fixed MM/dd/yyyy form that the positive
        // button parses, whatever the device locale.
        val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)




        binding!!.edDob.setText(sdf.format(cal.time))


    }
}
