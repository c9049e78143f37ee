/*
 * Shows a YouTube video in a WebView by loading an inline HTML page whose iframe embeds the id
 * passed as the "video_id" extra. The iframe spans the full width and 60% of the screen height,
 * and the WebView's JavaScript, viewport and layout settings are set before the page loads. It
 * extends XmppActivity but does nothing when the backend connects.
 */
package com.evtavia.stars.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.brivania.common.Logger;

public class VideoWebViewActivity extends XmppActivity {
    String video_id = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_web_view);
        Toast.makeText(this, "Loading Please Wait...", Toast.LENGTH_SHORT).show();
        video_id = getIntent().getStringExtra("video_id");
        WebView vid_webview = findViewById(R.id.vid_webview);
        vid_webview.getSettings().setJavaScriptEnabled(true);
        vid_webview.setHorizontalScrollBarEnabled(true);
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // Height is 60% of the screen height, truncated: 2000 px gives 1200, and 1999 gives 1199.
        int height = (int) (0.60 * (double) (metrics.heightPixels));

        Logger.d("webframe", "Width " + width);
        Logger.d("webframe", "Height " + (int) ((double) width * 0.56d));

        // Uri.encode escapes the id so characters like quotes or slashes stay inside the embed
        // URL; autoplay=0 leaves starting playback to the user.
        final String videoframe = "<html><body style=\"margin: 0; padding: 0\"  \"background-color:red\"><iframe width=100% " + "height=" + height + " allowtransparency=\"true\" src=\"https://www.youtube.com/embed/" + Uri.encode(video_id) + "?autoplay=0&controls=1&showinfo=0&rel=0\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
        final WebSettings webSettings = vid_webview.getSettings();
        vid_webview.setBackgroundColor(getResources().getColor(R.color.light_white_));
        vid_webview.setPadding(0, 0, 0, 0);
        webSettings.setJavaScriptEnabled(true);
        vid_webview.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        vid_webview.getSettings().setLoadWithOverviewMode(true);
        vid_webview.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        vid_webview.setWebViewClient(new WebViewClient());
        vid_webview.loadData(videoframe, "text/html", "utf-8");
        vid_webview.loadData(videoframe, "text/html", "utf-8");
    }

    @Override
    void onBackendConnected() {

    }
}
