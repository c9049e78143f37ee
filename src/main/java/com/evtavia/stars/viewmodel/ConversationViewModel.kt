/*
 * Fetches account-related data from the server with OkHttpAsync and hands the results out through
 * MutableLiveData fields or local storage. Each request method launches on an IO coroutine, takes
 * credentials from the stored preferences or from an Account, and handles the reply in a
 * ResponseCallback. Deleted contacts are synced in two stages: isContactDeletedAPI compares a
 * server timestamp with the one saved in AppData, and only on a change calls getDeletedList, which
 * marks roster contacts and saves the new timestamp. getStyleMessages and
 * getParentVerificationStatus read the account LiveData, so setAccount must run before them. The
 * failure callbacks of five of the six requests do nothing or only print the stack trace.
 */
package com.evtavia.stars.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.entities.Account
import com.evtavia.stars.entities.Contact
import com.evtavia.stars.entities.QuickMessage
import com.evtavia.stars.services.StarsConnect
import com.evtavia.stars.utils.AppData
import com.evtavia.stars.xmpp.jid.Jid
import com.brivania.common.Logger
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConversationViewModel: ViewModel() {
    private val xmppService = MutableLiveData<StarsConnect>()
    /**
     * Current account. getStyleMessages and getParentVerificationStatus read it with !!, so it has
     * to be set before either is called.
     */
    val account = MutableLiveData<Account>()
    /**
     * Set once for each contact that getDeletedList marks, so a reply with three entries sets it
     * three times.
     */
    val updateContact = MutableLiveData<Contact>()
    /**
     * Replaced with a new list on every successful quick-message reply, and empty when retCode is
     * not "0".
     */
    val updateQuickMessage = MutableLiveData<ArrayList<QuickMessage>>()
    /**
     * Holds the whole parent-verification reply, converted to a JSONObject.
     */
    val verificationStatus = MutableLiveData<JSONObject>()
    /**
     * Holds the vids of pending parent requests, or an empty list when the request or its parsing
     * fails.
     */
    val parentList = MutableLiveData<List<String>>()

    fun setAccount(acc: Account){
        account.value = acc
    }
    fun setXmppService(service: StarsConnect){
        xmppService.value = service
    }

    /**
     * First stage of the deleted-contact sync: it asks the server only for a timestamp, using the
     * vid and password stored in the app preferences.
     */
    fun isContactDeletedAPI(context: Context,account: Account) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val vid: String? = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
                val vpass: String? = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")
                val url = AppUrl.IS_CONTACT_DELETED
                val params: MutableMap<String, String?> = java.util.HashMap()
                params["vid"] = vid
                params["vpasswd"] = vpass
                OkHttpAsync().callAsJsonReq(url, null, null, params, object : ResponseCallback {
                    override fun onSuccess(result: JsonObject) {
                        try {
                            val res = JSONObject(result.toString())
                            if (res.getString("retCode") == "0") {
                                val timeStamp = res.getString("time_stamp")
                                // Only reload the deleted contacts when the server timestamp has changed
                                if (!timeStamp.equals(AppData.getString(context, "LAST_DELETE_TIMESTAMP"),true)){
                                    // The comparison ignores case. The new timestamp is passed on
                                    // instead of being saved here, so it is stored only after
                                    // getDeletedList succeeds, and a failed fetch is tried again
                                    // on the next check.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        getDeletedList(context,account,timeStamp)
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailed(e: Exception) {

                    }
                })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Second stage of the sync: it fetches the deleted-contact entries, looks each one up in the
     * account roster, sets its status to "-10" and its deleted_timestamp, and then publishes it.
     */
    fun getDeletedList(context: Context,account: Account,timestamp: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val vid: String? = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
                val vpass: String? = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")
                val url = AppUrl.GET_DELETED_CONTACTS
                val params: MutableMap<String, String?> = java.util.HashMap()
                params["vid"] = vid
                params["vpasswd"] = vpass
                Logger.e("DELETED", url)
                OkHttpAsync().callAsJsonReq(url, null, null, params, object : ResponseCallback {
                    override fun onSuccess(result: JsonObject) {
                        try {
                            val res = JSONObject(result.toString())
                            Logger.e("DELETED_RES", res.toString())
                            if (res.getInt("retCode") == 0) {
                                val contacts = res.getJSONArray("contacts")
                                val count = contacts.length()
                                // For contacts [{deleted_vid: "a@x", time_stamp: "t1"},
                                // {deleted_vid: "b@x", time_stamp: "t2"}], two contacts are marked
                                // and updateContact is set first with a, then with b.
                                for (i in 0 until count) {
                                    val item = contacts.getJSONObject(i)
                                    val vid = Jid.fromString(item.getString("deleted_vid"))
                                    val contact = account.roster.getContact(vid)
                                    contact.status = "-10"
                                    contact.deleted_timestamp = item.getString("time_stamp")
                                    Logger.e("DELETED", vid.toString())
                                    updateContact.value = contact
                                }
                                // Both keys are saved only after the loop ends. An exception on
                                // any entry skips them, so the entries marked before it stay
                                // marked while LAST_DELETE_TIMESTAMP keeps its old value. The full
                                // entry array is kept as JSON text.
                                AppData.save(context, "LAST_DELETE_TIMESTAMP", timestamp)
                                AppData.save(context, "DELETED_CONTACT_LIST", contacts.toString())
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailed(e: Exception) {

                    }
                })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Unlike the preference-based requests, this one takes its credentials from the Account passed
     * in, with the jid reduced to its bare form.
     */
    fun getQuickMessages(account: Account) {
    CoroutineScope(Dispatchers.IO).launch {
        val params: MutableMap<String, String> = java.util.HashMap()
        params["vid"] = account.jid.toBareJid().toString()
        params["vpasswd"] = account.password
        OkHttpAsync().callAsJsonReq(AppUrl.GET_QUICK_MESSAGES, null, null, params, object : ResponseCallback {
            override fun onSuccess(result: JsonObject) {
                val arrayList: java.util.ArrayList<QuickMessage> = java.util.ArrayList()
                if (result["retCode"].getAsString().equals("0")) {
                    Logger.e("QuickMessage", result.toString())
                    // For a reply {"retCode":"0","a":{"message_id":"5","message":"Hi"},"n":"3"},
                    // the loop yields one QuickMessage("5", "Hi") and skips "n".
                    val iterator: MutableIterator<Map.Entry<String?, JsonElement?>> = result.entrySet().iterator()
                    while (iterator.hasNext()) {
                        val pair: Map.Entry<String?, *> = iterator.next()
                        // Every entry except "retCode" may hold a quick message object
                        if (pair.key != "retCode") {
                            try {
                                val value = pair.value
                                // Only object values become messages: a string or number value
                                // does not print with a leading brace and is skipped, and an
                                // object without message_id or message throws and is only logged.
                                if (value.toString().startsWith("{")) {
                                    val jsonObject = JSONObject(pair.value.toString())
                                    val quickMessage = QuickMessage(jsonObject.get("message_id").toString(), jsonObject.get("message").toString())
                                    arrayList.add(quickMessage)
                                }
                            } catch (e: Exception) {
                                Logger.e("QuickMessage", e.message)
                            }
                        }
                    }
                }
                // Published even when retCode is not "0". In that case the list is empty and
                // replaces any earlier one.
                updateQuickMessage.setValue(arrayList)

            }

            override fun onFailed(e: java.lang.Exception) {}
        })
    }
    }
    /**
     * Caches the raw message-style reply as a string under cache_response in the app_pref
     * preferences, overwriting the previous reply. Nothing is published to LiveData.
     */
    fun getStyleMessages(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val params: MutableMap<String, String> = java.util.HashMap()
            params["vid"] = account.value!!.jid.toBareJid().toString()
            params["vpasswd"] = account.value!!.password
            OkHttpAsync().callAsJsonReq(AppUrl.GET_MESSAGE_STYLE, null, null, params, object : ResponseCallback {
                override fun onSuccess(result: JsonObject) {
                    Logger.d("getStyleMessages",result.toString())

                    val prefs: SharedPreferences = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                    val editor = prefs.edit()

                    editor.putString("cache_response", result.toString())
                    editor.apply()

                    Logger.d("conversations", "Cache Response$result")
                }

                override fun onFailed(e: java.lang.Exception) {
                    e.printStackTrace()
                }
            })
        }
    }

    fun getParentVerificationStatus(context: Context) {
        // Skips the request when the saved PARENT_VERIFICATION is verified or not_needed. Any
        // other value, including a missing one, leads to a fetch, and this method never writes
        // PARENT_VERIFICATION itself.
        val status = AppData.getString(context,"PARENT_VERIFICATION")
        if (status.equals("verified") || status.equals("not_needed")){
            Logger.d("ConversationViewModel","not needed to call api, status = $status")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val params: MutableMap<String, String> = java.util.HashMap()
            params["vid"] = account.value!!.jid.toBareJid().toString()
            params["vpasswd"] = account.value!!.password
            OkHttpAsync().callAsJsonReq(AppUrl.GET_PARENT_VERIFICATION_STATUS, null, null, params, object : ResponseCallback {
                override fun onSuccess(result: JsonObject) {
                    Logger.d("getStyleMessages",result.toString())
                    // The reply is only converted to a JSONObject, and reading its fields is left
                    // to whatever observes verificationStatus.
                    val res = JSONObject(result.toString())
                    verificationStatus.value = res
                }

                override fun onFailed(e: java.lang.Exception) {
                    e.printStackTrace()
                }
            })
        }
    }

    /**
     * Sends the credentials as a JSON body under the keys vid and vpass and names the operation in
     * the action header, while the other requests pass a parameter map.
     */
    fun getParentRequestList() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val list = ArrayList<String>()
                val vid: String? = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "")
                val vpass: String? = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "")
                val url = AppUrl.GET_STARS_APP
                val params = JsonObject()
                params.addProperty("vid", vid)
                params.addProperty("vpass", vpass)
                val paramsHeader = HashMap<String, String>()
                paramsHeader["action"] = "get_parent_list"
                OkHttpAsync().callAsJsonReq(url, paramsHeader, params, null, object : ResponseCallback {
                    override fun onSuccess(result: JsonObject?) {
                        try {
                            val res = JSONObject(result.toString())
                            if (res.getInt("retCode") == 0) {
                                val parents = res.getJSONObject("response").getJSONArray("parents")
                                val count = parents.length()
                                // For parents [{parent_vid: "p1", status: "pending"}, {parent_vid:
                                // "p2", status: "approved"}], the list becomes ["p1"].
                                for (i in 0 until count) {
                                    val item = parents.getJSONObject(i)
                                    if (item.getString("status") == "pending") {
                                        list.add(item.getString("parent_vid"))
                                    }
                                }
                            }
                            // parentList is set on every callback path: to the filtered list, to
                            // an empty list when retCode is not 0, after a parsing error, or when
                            // the request fails, so each completed request yields a value.
                            parentList.value = list
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            parentList.value = ArrayList()
                        }
                    }

                    override fun onFailed(ex: java.lang.Exception?) {
                        parentList.value = ArrayList()
                    }
                })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

}
