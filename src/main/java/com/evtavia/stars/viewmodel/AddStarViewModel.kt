/*
 * Validates a star PIN on the server and publishes the outcome through LiveData. addStarAPI sets
 * isLoading to true, sends the four values as parameters to VALIDATE_STAR_PIN, and on completion
 * clears isLoading and stores the response JSON, or null on failure, in result.
 */
package com.evtavia.stars.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.JsonObject
import com.brivania.common.Logger
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback

import java.util.HashMap

class AddStarViewModel : ViewModel() {

    val result = MutableLiveData<JsonObject>()
    val isLoading = MutableLiveData<Boolean>()

    fun addStarAPI(vid: String, username: String, starPin: String, vpass: String ) {
        // LiveData.value assignments here and in the callbacks must run on the main thread.
        isLoading.value = true
        val params = HashMap<String, String>()
        params["vid"] = vid
        params["username"] = username
        params["star_pin"] = starPin
        params["vpasswd"] = vpass
        // An exception thrown synchronously by the call is only printed, and neither LiveData is
        // updated afterwards.
        try {
            OkHttpAsync().callAsJsonReq(
                AppUrl.VALIDATE_STAR_PIN,
                header = null, body = null,
                params,
                object : ResponseCallback {
                    override fun onSuccess(res: JsonObject) {
                        isLoading.value = false
                        result.value = res
                    }

                    override fun onFailed(e: java.lang.Exception) {
                        isLoading.value = false
                        // Observers of result treat null as failure.
                        result.value = null
                    }
                })

        } catch (e: Exception) {
            e.printStackTrace()
        }
        Logger.d("conversations", "DONE VALIDATE PIN")
    }

}
