/*
 * Checks the synchronous and asynchronous HTTP callers against an in-process HTTP server on a free
 * local port. /echo replies with JSON holding the request's method, action header, Content-Type
 * and body, so a test can see exactly what was sent; /text replies with a body that is not JSON.
 * The main looper is paused, so async callbacks posted to it run only when a test calls idle();
 * each wait loop therefore alternates sleep and idle until a result arrives or about five seconds
 * pass.
 */
package com.brivania.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.listener.ResponseCallback;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/** The two HTTP callers against a local server that echoes what it got as JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OkHttpCallersTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject reply = new JsonObject();
            reply.addProperty("method", exchange.getRequestMethod());
            reply.addProperty("action", exchange.getRequestHeaders().getFirst("action"));
            reply.addProperty("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            reply.addProperty("body", body);
            send(exchange, reply.toString());
        });
        server.createContext("/text", exchange -> send(exchange, "not json"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The Content-Length is the exact UTF-8 byte count, and closing the body stream completes the
     * exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void syncPostsJsonWithHeadersOrAForm() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("action", "user_event");
        JsonObject json = new JsonObject();
        json.addProperty("vid", "a@chat.example");
        // Headers plus a JSON object: the request should be a POST that carries the header and the
        // JSON as its exact body.
        JsonObject reply = new OkHttpSync().call(base + "/echo", headers, json);
        assertEquals("POST", reply.get("method").getAsString());
        assertEquals("user_event", reply.get("action").getAsString());
        assertEquals("{\"vid\":\"a@chat.example\"}", reply.get("body").getAsString());

        HashMap<String, String> form = new HashMap<>();
        form.put("vpasswd", "p w");
        // With a form map instead of JSON, the body is URL-encoded, and the space is expected as
        // %20, not '+'.
        reply = new OkHttpSync().call(base + "/echo", null, null, form);
        assertEquals("vpasswd=p%20w", reply.get("body").getAsString());

        // With neither body nor form the caller sends GET; a reply that is not JSON gives null
        // rather than an exception.
        assertEquals("GET", new OkHttpSync().call(base + "/echo", null, null).get("method").getAsString());
        assertNull(new OkHttpSync().call(base + "/text", null, null));
    }

    @Test
    public void asyncSendsJsonBodyElseFormAndAnswersOnTheMainThread() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("action", "check_username_email");
        // A null header value is included to show that it does not make the call fail; await would
        // fail if it did.
        headers.put("skipped", null);
        JsonObject body = new JsonObject();
        body.addProperty("username", "alice");
        assertEquals("{\"username\":\"alice\"}", await(base + "/echo", headers, body, null).get("body").getAsString());

        HashMap<String, Object> params = new HashMap<>();
        params.put("group_pin", 1234);
        // The null-valued parameter must be left out and the integer sent as text, so the body is
        // only "group_pin=1234".
        params.put("analytics_id", null);
        JsonObject reply = await(base + "/echo", null, null, params);
        assertEquals("group_pin=1234", reply.get("body").getAsString());
        // startsWith allows a charset parameter after the media type.
        assertTrue(reply.get("type").getAsString().startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void asyncReportsAReplyThatIsNotJsonAsAFailure() throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        new OkHttpAsync().callAsJsonReq(base + "/text", null, null, null, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
            }

            @Override
            public void onFailed(Exception e) {
                failure.set(e);
            }
        });
        for (int i = 0; i < 100 && failure.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(failure.get() != null);
    }

    private static JsonObject await(String url, HashMap<String, String> headers, JsonObject body,
                                    HashMap<String, ?> params) throws InterruptedException {
        AtomicReference<JsonObject> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        new OkHttpAsync().callAsJsonReq(url, headers, body, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject r) {
                thread.set(Thread.currentThread());
                result.set(r);
            }

            @Override
            public void onFailed(Exception e) {
                // Turns any failure into an AssertionError, since these calls are expected to
                // succeed.
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // onSuccess must run on the main looper's thread, which is the test thread here; a timeout
        // leaves both values null and fails this check.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        return result.get();
    }
}
