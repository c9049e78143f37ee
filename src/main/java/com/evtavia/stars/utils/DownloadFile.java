package com.evtavia.stars.utils;

import android.os.Handler;
import android.os.Looper;

import com.brivania.common.Logger;
import com.brivania.networking.caller.MyOkhttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file on a background thread; the callback runs on the main thread.
 */
public class DownloadFile {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A reply other than 2xx, or any I/O error, deletes the partly written file and reports
     * onFailed. Progress is reported in whole percent when the length is known.
     */
    public static void execute(String url, File file, ProfileDownloadCallback callback) {
        EXECUTOR.execute(() -> {
            Request request = new Request.Builder().url(url).build();
            try (Response response = MyOkhttpClient.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            int percent = (int) (done * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                MAIN.post(() -> callback.onProgressUpdate(percent));
                            }
                        }
                    }
                }
                MAIN.post(() -> callback.onDownloadCompleted(file.getAbsolutePath()));
            } catch (Exception e) {
                Logger.d("DownloadFile", url + ": " + e.getMessage());
                file.delete();
                MAIN.post(callback::onFailed);
            }
        });
    }
}
