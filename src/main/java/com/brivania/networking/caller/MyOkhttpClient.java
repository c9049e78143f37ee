/*
 * Lazily builds one OkHttpClient that the sync and upload callers share, so they reuse its
 * connection pool. Each timeout is 60 seconds and failed connections are retried. The spec list
 * admits plain http URLs as well as modern and older TLS.
 */
package com.brivania.networking.caller;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class MyOkhttpClient {
    private static OkHttpClient client = null;

    public static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                    .build();

        }
        return client;
    }
}
