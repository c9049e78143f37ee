/*
 * Sends a password change request and publishes the outcome through LiveData. changePasswordAPI
 * builds an action header and a JSON body, and posts them to API_URL only when a connection is
 * detected. The callback clears isLoading and stores the response, or null on failure, in
 * changePasswordResponse.
 */
package com.evtavia.stars.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.JsonObject
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback
import com.brivania.networking.util.ConnectionDetector

import java.util.HashMap

class ChangePasswordViewModel : ViewModel() {

    val changePasswordResponse = MutableLiveData<JsonObject>()
    val isLoading = MutableLiveData<Boolean>()

    fun changePasswordAPI(context: Context, vid: String, oldPwd: String, newPwd: String, confirmPwd: String) {

        try {
            val header = HashMap<String, String>()
            // The request names its operation through this header rather than through the URL.
            header["action"] = "change_password"
            header["Content-Type"] = "application/json"

            val body = JsonObject()
            body.addProperty("vid", vid)
            body.addProperty("vpass", oldPwd)
            body.addProperty("new_pass", newPwd)
            // All three values go to the server as given; nothing here checks that new and confirm
            // match.
            body.addProperty("confirm_pass", confirmPwd)

            // When offline nothing is sent and neither LiveData changes, so observers get no
            // signal.
            if (ConnectionDetector.isConnected(context)) {
                isLoading.value = true
                OkHttpAsync().callAsJsonReq(
                    AppUrl.API_URL, header, body, null,
                    object : ResponseCallback {
                        override fun onSuccess(result: JsonObject) {
                            isLoading.value = false
                            changePasswordResponse.value = result
                        }

                        override fun onFailed(e: Exception) {
                            isLoading.value = false
                            // Null marks failure for observers of changePasswordResponse.
                            changePasswordResponse.value = null
                        }
                    })
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
