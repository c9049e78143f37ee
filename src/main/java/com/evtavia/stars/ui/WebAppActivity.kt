/*
 * Hosts a web dashboard in a WebView and hands some page actions back to native screens. onCreate
 * sets up the WebView, its client and the NativeAndroid script bridge, and reads the intent
 * extras. Once the backend connects, onBackendConnected builds the dashboard URL from credentials,
 * language, theme, redirect and target and loads it just once, guarded by isAlreadyLoaded.
 * Navigation to paths ending in /openinapp or /mailto opens the purchase screen or support email
 * instead of a page. Back presses, from the device or from page script through goBack, walk the
 * WebView history first and then finish, restarting the splash screen when this activity is the
 * task root.
 */
package com.evtavia.stars.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.evtavia.stars.R
import com.evtavia.stars.StarsApplication
import com.evtavia.stars.utils.AppData
import com.evtavia.stars.utils.Util
import com.brivania.common.Logger
import com.brivania.networking.util.ConnectionDetector
import com.brivania.networking.view.CustomProgress

import java.net.URLEncoder

class WebAppActivity() : XmppActivity() {

    lateinit var webview: WebView
        private set

    lateinit var progress: ProgressBar
        private set

    private var vid: String? = null
    private var password: String? = null
    /**
     * Set after the first load in onBackendConnected, so a later backend reconnect does not
     * rebuild and reload the URL; onResume reloads the current page instead.
     */
    private var isAlreadyLoaded: Boolean = false
    /**
     * Base address read from AppData in onCreate; onBackendConnected appends the query parameters
     * to it.
     */
    private var DASHBOARD_URL = ""
    lateinit var retryLayout: LinearLayout
        private set
    private lateinit var retryBtn: Button
    /**
     * Defaults to empty so that URLEncoder.encode in onBackendConnected always gets a string.
     */
    private var redirect: String? = ""
    private var targetVid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webapp)
        DASHBOARD_URL= AppData.getParentDashboardUrl(context)
        progress = findViewById<View>(R.id.progress) as ProgressBar
        progress.visibility = View.VISIBLE
        retryLayout = findViewById<View>(R.id.retry_layout) as LinearLayout
        retryBtn = findViewById<View>(R.id.btn_refresh) as Button
        val customProgress = CustomProgress(context)
        webview = findViewById<View>(R.id.vid_webview) as WebView
        webview.settings.javaScriptEnabled = true
        webview.isHorizontalScrollBarEnabled = true

        webview.settings.javaScriptEnabled = true
        webview.settings.safeBrowsingEnabled = false
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        // Every load and every reload, including the retry button and onResume, fetches from the
        // network rather than the cache.
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.settings.domStorageEnabled = true
        webview.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Logger.d("shouldOverrideUrlLoading", request.url.toString())
                Logger.d("shouldOverrideUrlLoading1", request.url.path.toString())
                if (request.url.path.toString().endsWith("/openinapp")) {
                    openPurchaseActivity()
                    return true;
                }
                if (request.url.path.toString().endsWith("/mailto")) {
                    Util.openHelp(context, Util.EmailType.PARENT_SUPPORT)
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // The retry panel replaces the WebView only when there is no connection; errors while
            // connected leave the WebView shown.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (!ConnectionDetector.isConnected(context)) {
                    retryLayout.visibility = View.VISIBLE
                    webview.visibility = View.GONE
                } else {
                    retryLayout.visibility = View.GONE
                    webview.visibility = View.VISIBLE
                }
            }

            // Injects a global goBack function into each page as it starts, so page script can
            // reach the native goBack through the NativeAndroid bridge.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val function = "javascript:goBack = () =>{alert('test'); return NativeAndroid.goBack()} "
                view!!.evaluateJavascript(function, null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The progress bar is shown only in onCreate, so it disappears after the first
                // finished page and stays hidden on reloads.
                progress.visibility = View.GONE
            }
        }
        redirect = intent.getStringExtra("redirect") ?: ""
        // When both vid and vpass are present they are used; if either is missing,
        // onBackendConnected uses the first account's credentials for both.
        vid = intent.getStringExtra("vid")
        password = intent.getStringExtra("vpass")
        targetVid = intent.getStringExtra("targetVid")
        // Exposes this activity's @JavascriptInterface methods, here only goBack, to page script
        // under the name NativeAndroid.
        webview.addJavascriptInterface(this, "NativeAndroid")

        retryBtn.setOnClickListener {
            // Retries the current URL; the panel is hidden again only if that load fails while
            // connected.
            webview.reload()
        }
    }

    fun openPurchaseActivity() {
        val i = Intent(this, PurchaseActivity::class.java)
        startActivity(i)
    }


    override fun onResume() {
        super.onResume()
        // Refreshes the page whenever the activity comes back to the foreground, for example after
        // PurchaseActivity closes.
        webview.reload()
    }

    override fun onBackPressed() {
        Logger.d("TAG", "onBackPressed" + webview.url)
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            // As task root, finishing alone would leave the app, so SplashActivity is started with
            // CLEAR_TOP and SINGLE_TOP first.
            if (isTaskRoot) {
                val i = Intent(activity, SplashActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(i)
                finish()
            } else {
                finish()
            }
        }
    }


    override fun onBackendConnected() {
        if (!isAlreadyLoaded) {
            // Needs at least one account in the service; accounts[0] throws if the list is empty.
            if (vid == null || password == null) {
                vid = URLEncoder.encode(
                    xmppConnectionService.accounts[0].jid.toBareJid()
                        .toString(), "UTF-8"
                )
                password = URLEncoder.encode(
                    xmppConnectionService.accounts[0].password,
                    "UTF-8"
                )
            } else {
                vid = URLEncoder.encode(vid, "UTF-8")
                password = URLEncoder.encode(password, "UTF-8")
            }
            val langSelected = AppData.getString("GLOBAL_PREF", this, "selected_lang")
            // A missing target becomes empty so the URL still ends with "&targetVid=".
            if (targetVid == null) {
                targetVid = ""
            }
            targetVid = URLEncoder.encode(targetVid, "UTF-8");
            val theme = if (StarsApplication.isDarkModeEnabled()) "dark" else "light";
            val mixpanelUuid =
                PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_MIXPANEL_UUID", "")
            // vid, password and targetVid are already encoded and redirect is encoded inline; the
            // language and analytics id are appended as read.
            val url =
                DASHBOARD_URL + "?vid=" + vid + "&vpass=" + password + "&platform=android&lang=" + langSelected + "&theme=" + theme + "&redirect=" + URLEncoder.encode(redirect, "UTF-8") + "&analytics_id=" + mixpanelUuid+"&targetVid="+targetVid
            // the password is masked before logging
            Logger.d("webappurl", url.replace("&vpass=" + password, "&vpass=***"))
            webview.loadUrl(url)
            isAlreadyLoaded = true
        }
    }

    @JavascriptInterface
    fun goBack() {
        // Bridge methods run off the UI thread, so posting to the WebView moves onBackPressed and
        // its WebView calls onto the UI thread.
        webview.post {
            this.onBackPressed()
        }
    }

}
