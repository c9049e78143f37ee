/*
 * Runs two sign-up network calls and publishes their outcomes through LiveData for an observing
 * screen. checkEmailOrUsernameExist sends the username and email and posts the parsed reply to
 * result, or null on failure. createAccount splits the full name and tries to URL-encode fields
 * for analytics events. It then records an attempt event and builds a header map with profile,
 * client and referral-source data, and posts the raw reply to signupResult. Each call sets
 * isLoading true at its start; failures clear it, and after a successful createAccount it is left
 * for observers to clear.
 */
package com.evtavia.stars.viewmodel

import android.content.Context
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.JsonObject
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.ui.ConversationActivity
import com.evtavia.stars.ui.XmppActivity
import com.evtavia.stars.utils.AppData
import com.brivania.common.Logger
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class SignupViewModel : ViewModel() {
    /**
     * Raw reply of createAccount, set only when the request succeeds.
     */
    val signupResult = MutableLiveData<JsonObject?>()
    /**
     * True from the start of either request until a failure path or the existence-check reply
     * clears it.
     */
    val isLoading = MutableLiveData<Boolean?>()
    /**
     * Reply of the existence check converted to org.json; null means that request failed.
     */
    val result = MutableLiveData<JSONObject?>()

    fun checkEmailOrUsernameExist(email: String, username: String) {
        isLoading.value = true
        try {
            val inputParams = JsonObject()
            inputParams.addProperty("user_name", username)
            inputParams.addProperty("email_address", email)
            val headers = HashMap<String, String>()
            headers["action"] = "check_username_email"

            // Username and email go in the JSON body; the only header is action.
            OkHttpAsync().callAsJsonReq(
                AppUrl.API_URL, headers,
                inputParams,
                null,
                object : ResponseCallback {
                    override fun onSuccess(res: JsonObject) {
                        isLoading.value = false
                        // Re-serializes the Gson object and parses it with org.json, so observers
                        // receive a JSONObject.
                        result.value = JSONObject(res.toString())
                    }

                    override fun onFailed(e: Exception) {
                        isLoading.value = false
                        result.value = null
                    }
                }
            )

        } catch (e: Exception) {
            // Only prints, so if setting up the call throws, isLoading stays true and result is
            // not updated.
            e.printStackTrace()
        }
    }

    fun createAccount(
        context: Context,
        userName: String,
        name: String,
        password: String,
        email: String,
        dob: String,
        source: String,
        sourceText: String,
    ) {
        isLoading.value = true
        val client_type = XmppActivity.getClientType()

        // split into first name and the rest as last name
        val nameSplit = name.split(" ".toRegex(), 2).toTypedArray()
        // The split stops after the first space: "Ana Maria Lopez" gives fname "Ana" and lname
        // "Maria Lopez", and a single word leaves lname empty.
        val fname = nameSplit[0]
        val lname = if (nameSplit.size > 1) nameSplit[1] else ""
        // url_encoding
        var isUrlEncoded = false
        // These stay empty until their encode call runs, so the failure event below shows which
        // fields were encoded before the exception.
        var encodedName = ""
        var encodedUsername = ""
        var encodedLname = ""

        try {
            // The flag is raised before any request and is not lowered on the failure paths below.
            StarsApplication.IS_NEW_REGISTER = true

            val pref = StarsApplication.getInstance().sharedPreferences
            val uuid = pref.getString("PREF_MIXPANEL_UUID", "")

            encodedUsername = URLEncoder.encode(userName, "UTF-8")
            encodedName = URLEncoder.encode(fname, "UTF-8")
            encodedLname = URLEncoder.encode(lname, "UTF-8")
            URLEncoder.encode(email, "UTF-8")
            URLEncoder.encode(uuid, "UTF-8")

            // Reached only if no encode call threw UnsupportedEncodingException.
            isUrlEncoded = true
        } catch (e: UnsupportedEncodingException) {
        }
        val url = AppUrl.VCLIK_CREATE_USER_ACCOUNT
        // Runs only when encoding failed; the event carries both the possibly empty encoded values
        // and the raw ones.
        if (!isUrlEncoded) {
            val eventData = JSONObject()
            try {
                eventData.put("username_encode", encodedUsername)
                eventData.put("fname_encode", encodedName)
                eventData.put("lname_encode", encodedLname)
                eventData.put("email_encode", email)
                eventData.put("username", userName)
                eventData.put("fname", fname)
                eventData.put("dob", dob)
                eventData.put("lname", lname)
                eventData.put("email", email)
                Logger.e("mixpanel_event", eventData.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Logger.trackMixpanel(
                context,
                "create_account_attempt_urlencode_failed",
                eventData
            )
        }
        var headers: HashMap<String, String?> = HashMap()
        try {
            // mix panel event
            val eventData = JSONObject()
            try {
                // The attempt event uses the encoded name fields and the raw email, plus the
                // device language and the stored selected_lang.
                eventData.put("username", encodedUsername)
                eventData.put("fname", encodedName)
                eventData.put("lname", encodedLname)
                eventData.put("email", email)
                eventData.put("app_locale", Locale.getDefault().language)
                eventData.put(
                    "app_language", AppData.getString(
                        "GLOBAL_PREF", context, "selected_lang"
                    )
                )
                Logger.e("mixpanel_event", eventData.toString())
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
            Logger.trackMixpanel(context, "create_account_attempt", eventData)
            StarsApplication.IS_NEW_REGISTER = true
            val pref = StarsApplication.getInstance().sharedPreferences
            // This preference value becomes analytics_id, while the uuid header is read from the
            // application's MIXPANEL_UUID field instead.
            val uuid = pref.getString("PREF_MIXPANEL_UUID", "")
            // Every sign-up field, the password included, is put into the header map; no body is
            // built for this request.
            headers["fname"] = fname
            headers["lname"] = lname
            headers["vpasswd"] = password
            headers["username"] = userName
            headers["email"] = email
            headers["dob"] = dob
            headers["source"] = source
            headers["source_text"] = sourceText
            headers["client_type"] = client_type
            headers["app_version"] = "0.1.176"
            headers["uuid"] = StarsApplication.getInstance().MIXPANEL_UUID
            headers["analytics_id"] = uuid

            // A failure while reading the referral data is kept in e rather than thrown, and a
            // non-null e skips the source tagging below.
            var referring_param: JSONObject? = null
            var e: Exception? = null
            try {
                referring_param = ConversationActivity.referring_param
            } catch (ex: Exception) {
                e = ex
            }
            // Source precedence is app invite, then group invite, then non-empty UTM params as
            // ad_campaign. Without a referral object only the UTM case applies, and if none match,
            // user_source is left unset.
            if (e == null && referring_param != null) {
                try {
                    val referringType = referring_param.optString("type")
                    if (TextUtils.isEmpty(referringType) == false
                        && referringType == "get_app_invite"
                    ) {
                        val invitedBy = referring_param.optString("sender_user_name")
                        headers["user_source"] = "invite"
                        headers["invited_by"] = invitedBy
                    } else if (TextUtils.isEmpty(referringType) == false
                        && referringType == "get_group_invite"
                    ) {
                        val invitedGroup = referring_param.optString("group_number")
                        val invitedBy = referring_param.optString("invited_by")
                        headers["user_source"] = "group_invite"
                        headers["invited_to_group"] = invitedGroup
                        headers["invited_by"] = invitedBy
                    } else if (TextUtils.isEmpty(StarsApplication.getUtmParams()) == false) {
                        headers["user_source"] = "ad_campaign"
                        headers["campaign_params"] = StarsApplication.getUtmParams()
                    }
                } catch (ex: Exception) {
                    e = ex
                }
            } else if (e == null && TextUtils.isEmpty(StarsApplication.getUtmParams()) == false) {
                headers["user_source"] = "ad_campaign"
                headers["campaign_params"] = StarsApplication.getUtmParams()
            }

            // A captured error is only printed and the request still goes out; the logging and
            // early return run only if printing itself throws.
            if (e != null) {
                try {
                    e.printStackTrace()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.logRegistrationCallError(userName, ex.message)
                    isLoading.value = false
                    return
                }
            }
            // The map goes in the fourth argument with the two before it null, whereas the
            // existence check passes headers second and a JSON body third.
            OkHttpAsync().callAsJsonReq(
                url, null, null, headers,
                object : ResponseCallback {
                    override fun onSuccess(res: JsonObject) {
                        // isLoading is not cleared here. Observers of signupResult end it on a
                        // failed sign-up.
                        signupResult.value = res
                    }

                    override fun onFailed(e: Exception) {
                        // The failure is logged against the username and loading is cleared;
                        // signupResult keeps its previous value.
                        Logger.logRegistrationCallError(userName, e.message)
                        isLoading.value = false
                    }
                }
            )
        } catch (e: Exception) {
            // Any exception while building the event or the headers stops before the request, is
            // logged against the username and clears loading.
            e.printStackTrace()
            Logger.logRegistrationCallError(userName, e.message)
            isLoading.value = false
        }
    }
}
