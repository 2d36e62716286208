/*
 * Launches the app once and checks its wiring: the bridge loads the local server inside a
 * SwipeRefreshLayout, both plugins are registered, the push client gives a token and the page
 * bridge script ships as an asset; then it prints the view tree.
 */
package com.renmerex.app

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1; run alone, it prints what the app shows (the README's start). */
class LaunchTest : AppTest() {
    @Test
    fun launchLoadsServerInsidePullToRefresh() {
        assertTrue(RuntimeEnvironment.getApplication() is PushApplication)
        assertEquals("http://localhost:8080", activity.bridge.serverUrl)
        assertEquals("http://localhost:8080", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.parent is SwipeRefreshLayout)
        assertNotNull(activity.bridge.getPlugin("MostPush"))
        assertNotNull(activity.bridge.getPlugin("MostDownloads"))
        // The push client was initialised, so it issues a token; the page hooks' script ships.
        var token: String? = null
        // The token listener is posted to the main looper, so settle must run before the check; a
        // failure is rethrown there and fails the test.
        PushProvider.getToken({ token = it }, { throw it })
        settle()
        assertNotNull(token)
        assertTrue(activity.assets.open("webview-bridge.js").reader().readText().contains("mostTouch.postMessage"))
        println(tree(activity.window.decorView, ""))
        println("Loaded URL: ${shadowOf(webView).lastLoadedUrl}")
    }

    /**
     * Each view on its own line, indented two spaces per level below the decor view.
     */
    private fun tree(view: View, indent: String): String = indent + view.javaClass.name +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).joinToString("") { "\n" + tree(group.getChildAt(it), "$indent  ") } } ?: "")
}
