/*
 * Hosts the app's web content in the bridge WebView and adds native behaviour around it: file
 * downloads, back handling, pull-to-refresh and opening push notification targets. onCreate
 * registers the two plugins, lets the bridge build the WebView, then installs listeners on it and
 * wraps it in a SwipeRefreshLayout. The pullable flag is shared by three parts: the page script
 * channel sets it, the page-start hook resets it, and the swipe layout reads it before allowing a
 * refresh.
 */
package com.renmerex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebChromeClient
import com.getcapacitor.BridgeWebViewClient

class MainActivity : BridgeActivity() {
    private lateinit var swipe: SwipeRefreshLayout
    @Volatile private var pullable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate so that the bridge it builds includes them,
        // and bridge is used only after that call.
        registerPlugin(DownloadPlugin::class.java)
        registerPlugin(NativePushPlugin::class.java)
        super.onCreate(savedInstanceState)

        bridge.webView.webChromeClient = object : BridgeWebChromeClient(bridge) {
            override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        // Only URLs starting with "http" are downloaded. Below Android 10, without storage
        // permission, the download is dropped after the permission is requested, so the user must
        // start it again.
        bridge.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (url.startsWith("http") && canWriteDownloads()) {
                // A generic octet-stream type is passed as null so that it does not decide the
                // guessed file extension.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType.takeIf { it != "application/octet-stream" })
                enqueueDownload(this, Uri.parse(url), fileName, mimeType, userAgent)
                Toast.makeText(this, fileName, Toast.LENGTH_SHORT).show()
            }
        }
        registerPageHooks()

        // While this callback is enabled, back closes the activity. doUpdateVisitedHistory turns
        // it off when the WebView has history to go back through, except on the error page, so
        // back presses then reach the dispatcher's other handlers.
        val exitCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        }
        onBackPressedDispatcher.addCallback(this, exitCallback)
        // This runs before the web view client is set, so swipe is initialised before
        // onPageFinished can use it.
        setupPullToRefresh()
        bridge.webViewClient = object : BridgeWebViewClient(bridge) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new page starts pullable until its script reports otherwise.
                pullable = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                swipe.isRefreshing = false
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                exitCallback.isEnabled = !view.canGoBack() || isErrorPage(url)
            }
        }
    }

    private fun isErrorPage(url: String?) = url != null && url == bridge.errorUrl

    private fun setupPullToRefresh() {
        val webView = bridge.webView
        // Moves the WebView into a new SwipeRefreshLayout placed at the same child index with the
        // WebView's old layout params, so the surrounding layout keeps its arrangement.
        val parent = webView.parent as ViewGroup
        val index = parent.indexOfChild(webView)
        val params = webView.layoutParams
        parent.removeView(webView)
        swipe = SwipeRefreshLayout(this).apply {
            addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        parent.addView(swipe, index, params)
        swipe.setColorSchemeColors(0xFFCDFA37.toInt())
        swipe.setProgressBackgroundColorSchemeColor(0xFF2A2A2A.toInt())
        // The page reports through "mostTouch" whether pulling down may refresh it.
        swipe.setOnChildScrollUpCallback { _, _ -> !pullable || webView.canScrollVertically(-1) }
        // Reloading the error page would only show it again, so from there the server URL is
        // loaded instead.
        swipe.setOnRefreshListener {
            if (isErrorPage(webView.url)) webView.loadUrl(bridge.serverUrl) else webView.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to persistent storage whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A push_url extra is resolved against the server URL. A null result stops the chain;
        // otherwise the MostPush plugin reports the destination to the page.
        intent.getStringExtra("push_url")
            ?.let { url -> NotificationDestination.resolve(bridge.serverUrl, url) }
            ?.let { url -> (bridge.getPlugin("MostPush").instance as NativePushPlugin).openDestination(url) }
    }

    private fun registerPageHooks() {
        // Without both features no script is injected and pullable stays true, so the page can
        // always be pulled down from its top.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        val base = Uri.parse(bridge.serverUrl)
        val origin = setOf("${base.scheme}://${base.authority}")
        // Any message data other than "1" blocks pull-to-refresh until the page sends "1" or a new
        // page starts.
        WebViewCompat.addWebMessageListener(bridge.webView, "mostTouch", origin) { _, message, _, _, _ ->
            pullable = message.data == "1"
        }
        WebViewCompat.addDocumentStartJavaScript(
            bridge.webView,
            assets.open("webview-bridge.js").bufferedReader().use { it.readText() },
            origin,
        )
    }

    /**
     * From Android 10 no permission is needed. On earlier versions a missing
     * WRITE_EXTERNAL_STORAGE grant is requested and false is returned for this attempt.
     */
    private fun canWriteDownloads() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || run {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) true
        else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            false
        }
    }
}
