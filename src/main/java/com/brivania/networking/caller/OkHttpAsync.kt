/*
 * Sends POST requests asynchronously through OkHttp and hands the reply back to a ResponseCallback
 * on the main thread. The first overload builds the body, which is either a JSON body or a form
 * made from the params, and the second takes a ready form. Both overloads pass the body to post.
 * post attaches the headers and queues the call on the client from MyOkhttpClient.getClient(). On
 * the client's worker thread, the reply text is parsed as a JSON object. Every outcome is posted
 * to mainThread: a transport error, a parse error or a successful result.
 */
package com.brivania.networking.caller

import android.os.Handler
import android.os.Looper

import com.brivania.common.Logger
import com.brivania.networking.listener.ResponseCallback
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * POSTs without blocking: a JSON body when one is given, else the params as a form. The reply must
 * be a JSON object; the callback runs on the main thread.
 */
class OkHttpAsync {
    /**
     * OkHttp runs its Callback methods on its own threads, so each callback invocation is posted
     * through this handler to reach the main looper.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    fun callAsJsonReq(url: String, header: Map<String, String?>?, body: JsonObject?, params: Map<String, *>?,
                      callback: ResponseCallback) {
        val requestBody: RequestBody = if (body != null) {
            body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        } else {
            val form = FormBody.Builder()
            // Null param values are skipped and the rest go in as toString(), so 5 becomes "5";
            // null params, or only null values, give an empty form.
            params?.forEach { (key, value) -> if (value != null) form.add(key, value.toString()) }
            form.build()
        }
        post(url, header, requestBody, callback)
    }

    /**
     * For callers that build the form themselves; the body goes out unchanged.
     */
    fun callAsJsonReq(url: String, header: Map<String, String?>?, formBody: FormBody, callback: ResponseCallback) {
        post(url, header, formBody, callback)
    }

    private fun post(url: String, header: Map<String, String?>?, requestBody: RequestBody, callback: ResponseCallback) {
        val headers = Headers.Builder()
        // Null header values are dropped; Headers.Builder.add keeps repeated names as separate
        // header lines rather than replacing them.
        header?.forEach { (key, value) -> if (value != null) headers.add(key, value) }
        val request = Request.Builder().url(url).headers(headers.build()).post(requestBody).build()
        MyOkhttpClient.getClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.trace("Exception", url, e.message)
                mainThread.post { callback.onFailed(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result: JsonObject
                try {
                    // use closes the response even when reading the body throws. The HTTP status
                    // code is not looked at, so only the body's content decides between onSuccess
                    // and onFailed.
                    val text = response.use { it.body!!.string() }
                    Logger.e("OkHttp", url)
                    Logger.e("OkHttp-Response", text)
                    // Malformed text makes parseString throw, and a valid array or primitive makes
                    // asJsonObject throw; both land in the catch and become onFailed.
                    result = JsonParser.parseString(text).asJsonObject
                } catch (e: Exception) {
                    mainThread.post { callback.onFailed(e) }
                    return
                }
                // Reached only after a successful parse, because the catch returns first.
                mainThread.post { callback.onSuccess(result) }
            }
        })
    }
}
