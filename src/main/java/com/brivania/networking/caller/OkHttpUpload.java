/*
 * Builds and sends a multipart form upload asynchronously, and reports progress, success and
 * failure to an UploadListener on the main thread. Files are added first with addMedia. call then
 * adds the text fields, wraps the finished body in ProgressRequestBody and enqueues it on the
 * shared client. Both methods write into the same builder field, so parts from earlier calls on an
 * instance remain in later bodies.
 */
package com.brivania.networking.caller;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivania.common.Logger;
import com.brivania.common.MainApplication;
import com.brivania.networking.listener.UploadListener;
import com.brivania.slogger.StarLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpUpload {
    private List<HashMap<String, String>> files = new ArrayList<>();
    /**
     * Collects parts across addMedia and call, and is never reset after a send.
     */
    private MultipartBody.Builder builder = new MultipartBody.Builder();

    /**
     * Adds a file part under key, using the file's own name as the filename and the given MIME
     * string as its type, for example from MediaUploader.getMimeType. OkHttp reads the file only
     * when the body is written, so the file must still exist when call sends it.
     */
    public void addMedia(String mime, File f, String key) {
        String fileName = f.getName();
        MediaType type = MediaType.parse(mime);
        builder.addFormDataPart(key, fileName, RequestBody.create(type, f));
    }

    /**
     * A null value becomes an empty header value. A null map throws; inside call that is caught,
     * so nothing is sent and the listener gets onFailed.
     */
    public Headers getHeaders(HashMap<String, String> headers) {
        Headers.Builder headersBuilder = new Headers.Builder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String value = e.getValue() == null ? "" : e.getValue();

            headersBuilder.add(e.getKey(), value);
        }

        return headersBuilder.build();
    }

    public void call(final String url, final HashMap<String, String> headers, final HashMap<String, String> form, final UploadListener listener) {

        Logger.e("OkHttp-url", String.valueOf(url));
        // Every listener callback goes through this main-looper handler, because OkHttp reports
        // progress and results on its own threads.
        final Handler handler = new Handler(Looper.getMainLooper());
        OkHttpClient client = MyOkhttpClient.getClient();
        try {
            if (form != null) {
                for (Map.Entry<String, String> e : form.entrySet()) {
                    builder.addFormDataPart(e.getKey(), e.getValue());
                }
            }

            // FORM makes the body multipart/form-data. build() needs at least one part, so with no
            // files and no form fields it throws, and the catch at the end reports onFailed.
            MultipartBody body = builder.setType(MultipartBody.FORM).build();

            // Each progress value is posted separately from the writing thread, so the listener
            // can receive many calls during one upload.
            ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, new ProgressRequestBody.Listener() {
                @Override
                public void onProgress(final int progress) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.progress(progress);
                        }
                    });
                }
            });

            // enqueue returns at once. The request goes out on OkHttp's dispatcher threads, and
            // the callbacks below run there.
            client.newCall(new Request.Builder().headers(OkHttpUpload.this.getHeaders(headers)).url(url).post(progressRequestBody).build()).enqueue
                    (new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            try {
                                StarLogger.trace(url, e.getMessage());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailed(e);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String res = response.body().string();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (res != null) {
                                        try {
                                            Logger.e("OkHttp", url);
                                            Logger.e("OkHttp-Response", res);
                                            // A body that is not a JSON object, such as an HTML
                                            // error page, throws here. The catch then sends an
                                            // api_error event with the URL, the raw body and the
                                            // status code, which trackMixpanel delivers only in
                                            // the foreground. The finally block still calls
                                            // onFailed with the parse exception.
                                            JsonObject jsonObject = new Gson().fromJson(res, JsonElement.class).getAsJsonObject();
                                            listener.onSuccess(jsonObject);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            try {
                                                JSONObject prop = new JSONObject();
                                                prop.put("api", url);
                                                prop.put("response", res);
                                                prop.put("status_code", response.code());
                                                Logger.trackMixpanel(MainApplication.getInstance().getApplicationContext(), "api_error", prop);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                listener.onFailed(e);
                                            }
                                        }
                                    }
                                }
                            });

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            // Errors while building the body or the request, such as an invalid URL, are also
            // reported through the main thread.
            handler.post(() -> listener.onFailed(e));
        }
    }
}
