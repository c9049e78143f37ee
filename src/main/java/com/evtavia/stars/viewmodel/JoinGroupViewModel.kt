/*
 * Asks the server to validate a group PIN and add the user to the group, publishing the outcome
 * through LiveData. joinGroupAPI sets isLoading, sends the credentials and group values as
 * parameters to VALIDATE_PIN_ADD_TO_GROUP, then clears isLoading and stores the response or null
 * in result.
 */
package com.evtavia.stars.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.JsonObject
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback

import java.util.HashMap

class JoinGroupViewModel : ViewModel() {

    val result = MutableLiveData<JsonObject>()
    val isLoading = MutableLiveData<Boolean>()

    fun joinGroupAPI(vid : String, vPass : String, group_number : String, group_pin : String) {
        try {
            // Set inside the try, so a synchronous exception from the call leaves it true.
            isLoading.value = true
            val params = HashMap<String, String>()
            params["vid"] = vid
            params["vpasswd"] = vPass
            params["group_number"] = group_number
            params["group_pin"] = group_pin

            // Header and body are null; all values travel in params.
            OkHttpAsync().callAsJsonReq(AppUrl.VALIDATE_PIN_ADD_TO_GROUP, null, null,
                    params, object :ResponseCallback {
                        // res is nullable here, so a null result can mean either an empty success
                        // or a failure.
                        override fun onSuccess(res: JsonObject?) {
                            isLoading.value = false
                            result.value = res
                        }

                        override fun onFailed(e: Exception?) {
                            isLoading.value = false
                            result.value = null
                        }
                    })
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }
}
