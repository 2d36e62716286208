/*
 * Gives every app test a launched MainActivity and a way to act as its page. Three shadows fill in
 * what Robolectric's WebView lacks: a service worker controller that keeps nothing, a WebView that
 * keeps every evaluated script, and one cookie manager that counts flushes. send posts a message
 * to the bridge's androidBridge interface and settles the loopers, and replies reads back the
 * fromNative scripts the WebView kept; call, signIn and listen build on these two. launch must run
 * first, since every helper reaches the activity through controller.
 */
package com.renmerex.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** The host's part that Robolectric lacks: no WebView provider, so no service worker controller. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Settings come back null and the client is dropped, so service worker setup has
            // nothing to act on.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** Keeps every script the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ShadowScriptWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Counts the flushes of Robolectric's cookie manager, which keeps no record of them. */
@Implements(CookieManager::class)
class ShadowFlushCookieManager {
    companion object {
        /**
         * Lives in the companion, so it is never reset between tests; compare against a value read
         * first.
         */
        var flushes = 0
        /**
         * One manager serves every getInstance call, so a cookie a test sets is the one the app
         * reads.
         */
        private val manager = object : RoboCookieManager() {
            override fun flush() {
                flushes++
            }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): CookieManager = manager
    }
}

/** Launches the app through its manifest and talks to it as its page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView
    val page: ShadowScriptWebView get() = Shadow.extract(webView)
    val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))
    private var callbacks = 0

    @Before
    fun launch() {
        // Gives WebView.getCurrentWebViewPackage a provider with a version before the activity
        // starts, for code that checks it at launch.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Runs what the main thread and Capacitor's plugin thread have queued, for a few rounds, as each hands work to the other. */
    fun settle() = repeat(4) {
        // Idles every looper Robolectric knows, then the main one again, so work a background
        // looper posts back runs in the same round; chains longer than four hand-offs stay queued.
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page's call of plugin.method; returns its callback id. */
    fun send(plugin: String, method: String, options: JSObject = JSObject()): String {
        // Pre-increment: the first call in a test gets id 1, the next 2, and ids are unique only
        // within one test instance.
        val id = "${++callbacks}"
        // The same fields Capacitor's page script sends; callbackId is what ties each reply back
        // to this call.
        val message = JSObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options)
        (page.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        settle()
        return id
    }

    /** The replies that reached the page for a callback id, oldest first. */
    fun replies(id: String): List<JSONObject> = page.scripts
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.getString("callbackId") == id }

    /** The call's last reply: its data when it succeeded, else its error. */
    fun call(plugin: String, method: String, options: JSObject = JSObject()): JSONObject =
        replies(send(plugin, method, options)).last().let {
            // A success without data gives an empty object, so callers can read its fields without
            // a null check.
            if (it.getBoolean("success")) it.optJSONObject("data") ?: JSONObject() else it.getJSONObject("error")
        }

    /** The page asks for push with the permission already granted, so it gets a token at once. */
    fun signIn(): JSONObject {
        // Granting first means register raises no prompt and replies at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return call("MostPush", "register")
    }

    /** Subscribes the page to an event; its occurrences come back as replies(id). */
    fun listen(plugin: String, event: String) = send(plugin, "addListener", JSObject().put("eventName", event))
}
