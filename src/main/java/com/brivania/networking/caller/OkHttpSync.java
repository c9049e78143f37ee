/*
 * Makes blocking HTTP calls that return the response body as a Gson JsonObject, or null on any
 * failure. Each call runs the request on AsyncTask's thread pool and then waits on get(), so the
 * calling thread is held until a response or error arrives. The client comes from MyOkhttpClient.
 * The first call sends JSON as a POST, or a GET when there is no body; the second posts form
 * fields built by setPostParam. Responses are logged through Logger before parsing.
 */
package com.brivania.networking.caller;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivania.common.Logger;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSync {
    /**
     * A non-null json makes this a POST with a UTF-8 JSON body, and a null json sends a GET with
     * only the headers. Returns null when the request fails, the body is not a JSON object, or the
     * wait is interrupted.
     */
    @SuppressLint("StaticFieldLeak")
    public JsonObject call(final String url, final HashMap<String, String> headers, final JsonObject json) {
        JsonObject res = null;
        try {
            // executeOnExecutor runs doInBackground on the shared pool rather than AsyncTask's
            // serial executor, and get() blocks until it returns. onPostExecute does not change
            // that result.
            res = new AsyncTask<Void, Void, JsonObject>() {
                @Override
                protected JsonObject doInBackground(Void... info) {
                    Headers.Builder headerMap = new Headers.Builder();
                    // A null header map sends the request without extra headers.
                    if (headers != null) {
                        for (Map.Entry<String, String> e : headers.entrySet()) {
                            headerMap.add(e.getKey(), e.getValue());
                        }
                    }
                    JsonObject result = null;
                    try {
                        OkHttpClient client = MyOkhttpClient.getClient();
                        final Request request;

                        if (json != null) {
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                            request = new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .headers(headerMap.build())
                                    .build();
                        } else {
                            request = new Request.Builder()
                                    .url(url)
                                    .headers(headerMap.build())
                                    .build();
                        }
                        // try-with-resources closes the response, returning its connection to the
                        // shared client, even when the parsing below throws.
                        try (Response response = client.newCall(request).execute()) {
                            // Read data from the response...
                            String jString = response.body().string();
                            if (jString != null) {
                                Logger.e("OkHttp", url);
                                if (headers != null) {
                                    // Logger.param writes masked values for vpasswd, vpass and vid
                                    // into this same map, so those entries in the caller's headers
                                    // are changed once the call returns. The request already sent
                                    // carried the real values.
                                    Logger.param("OkHttp-Header", headers);
                                }
                                Logger.e("OkHttp-Response", jString);
                                // A JSON body that is not an object, such as [1,2], makes
                                // getAsJsonObject throw. The catch below then leaves result null.
                                result = new Gson().fromJson(jString, JsonElement.class).getAsJsonObject();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(JsonObject r) {
                    super.onPostExecute(r);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Posts the param map as a form-encoded body, and a null map posts an empty form. Unlike the
     * first call, headers are not logged, and each failure is traced with the URL and its message.
     */
    @SuppressLint("StaticFieldLeak")
    public JsonObject call(final String url, final HashMap<String, String> headers, final JsonObject json, final HashMap<String, String> param) {
        JsonObject res = null;
        try {
            res = new AsyncTask<Void, Void, JsonObject>() {
                @Override
                protected JsonObject doInBackground(Void... info) {
                    Headers.Builder headerMap = new Headers.Builder();
                    if (headers != null) {
                        for (Map.Entry<String, String> e : headers.entrySet()) {
                            headerMap.add(e.getKey(), e.getValue());
                        }
                    }
                    JsonObject result = null;
                    try {
                        OkHttpClient client = MyOkhttpClient.getClient();
                        final FormBody body = setPostParam(param);
                        final Request request = new Request.Builder()
                                .url(url)
                                .post(body)
                                .headers(headerMap.build())
                                .build();
                        // Failures while executing or parsing are caught and traced here. The
                        // outer catch only sees errors from building the request, such as an
                        // invalid URL.
                        try (Response response = client.newCall(request).execute()) {
                            // Read data from the response...
                            String jString = response.body().string();
                            if (jString != null) {
                                Logger.e("OkHttp", url);
                                Logger.e("OkHttp-Response", jString);
                                result = new Gson().fromJson(jString, JsonElement.class).getAsJsonObject();
                            }
                        } catch (Exception e) {
                            Logger.trace("Exception", url, e.getMessage());
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        Logger.trace("Exception", url, e.getMessage());
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(JsonObject r) {
                    super.onPostExecute(r);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (Exception e) {
            Logger.trace("Exception", url, e.getMessage());
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Fields are added in the HashMap's iteration order, so their order on the wire need not match
     * the order in which the caller inserted them.
     */
    private FormBody setPostParam(HashMap<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.add(e.getKey(), e.getValue());
            }
        }
        return body.build();
    }
}
