/*
 * extractUrls picks http and https links out of a message text. fetchMetadata downloads one page
 * on a background thread, hands the HTML to parse, and posts the result back to the main thread.
 * parse scans every meta tag for its key and content, keeps the description, Open Graph title and
 * image, and falls back to the title element. The YouTube helpers work on the URL text alone, with
 * no request.
 */
package com.evtavia.stars.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Patterns;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Link previews: finds the URLs in a message and reads a page's title, description and image
 * from its meta tags.
 */
public final class MetadataParser {

    public interface MetadataCallback {
        /**
         * Called on the main thread; metadata is null when the page could not be read.
         */
        void onFetched(String messageId, JSONObject metadata);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * There is one worker thread, so fetches run one at a time in the order they were requested.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 captures the opening quote and the backreference \2 requires the same quote to
     * close, so a value may contain the other kind of quote.
     */
    private static final Pattern ATTR = Pattern.compile("(property|name|content)\\s*=\\s*([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    private MetadataParser() {
    }

    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            // WEB_URL also matches hosts written without a scheme; only links with an explicit
            // http or https prefix are kept.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The result holds "url", "description" (the page's description, else its title) and, when
     * the page names one, "image".
     */
    public static void fetchMetadata(final String messageId, final String url, final MetadataCallback callback) {
        EXECUTOR.execute(() -> {
            JSONObject metadata = null;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    metadata = parse(url, response.body().string());
                }
            } catch (Exception e) {
                // Network, HTTP and parse failures all end as a null result, so the callback still
                // runs for the request.
                metadata = null;
            }
            final JSONObject result = metadata;
            MAIN.post(() -> callback.onFetched(messageId, result));
        });
    }

    static JSONObject parse(String url, String html) throws Exception {
        String description = null;
        String title = null;
        String image = null;
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String key = null;
            String content = null;
            Matcher attr = ATTR.matcher(meta.group());
            while (attr.find()) {
                if (attr.group(1).equalsIgnoreCase("content")) {
                    content = attr.group(3);
                } else {
                    // Any property or name attribute sets the key. If a tag has both, the later
                    // one wins, and lower-casing lets the comparisons below ignore case.
                    key = attr.group(3).toLowerCase();
                }
            }
            if (key == null || content == null) {
                continue;
            }
            // og:description overwrites whatever is held, while a plain description is taken only
            // while none is set. With the tags in the order description then og:description, the
            // result is the og text; with og:description then description, it is still the og
            // text.
            if ((key.equals("og:description") || (key.equals("description") && description == null))) {
                description = content;
            } else if (key.equals("og:title")) {
                title = content;
            } else if (key.equals("og:image")) {
                image = content;
            }
        }
        if (title == null) {
            Matcher t = TITLE.matcher(html);
            if (t.find()) {
                title = t.group(1).trim();
            }
        }
        // The description comes first, then the title. With neither, the page counts as unreadable
        // and null is returned.
        String text = description != null ? description : title;
        if (text == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        object.put("url", url);
        // fromHtml turns entities such as &amp; in the text into plain characters.
        object.put("description", Html.fromHtml(text).toString());
        if (image != null) {
            object.put("image", image);
        }
        return object;
    }

    /**
     * This is a looser test than getYoutubeVideoId: any URL containing either host passes, even
     * one from which no id can be read.
     */
    public static boolean isYoutubeUrl(String url) {
        return url != null && (url.contains("youtube.com/") || url.contains("youtu.be/"));
    }

    /**
     * The 11-character video id, or null when the URL names none.
     */
    public static String getYoutubeVideoId(String url) {
        Matcher matcher = YOUTUBE_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
