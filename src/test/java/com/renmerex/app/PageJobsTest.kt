/*
 * Checks MainActivity's page jobs on the bridge WebView: pull to refresh, back navigation,
 * downloads the WebView starts and cookie flushing. Refresh and history are driven by hand, by
 * calling the refresh listener and by reporting visits to the WebView client.
 */
package com.renmerex.app

import android.app.DownloadManager
import android.os.Looper
import android.webkit.CookieManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3, 4 and 13: pull to refresh, back, the WebView's downloads and cookies. */
class PageJobsTest : AppTest() {
    private val server = "http://localhost:8080"

    private fun refresh() {
        val swipe = webView.parent as SwipeRefreshLayout
        // SwipeRefreshLayout offers no public way to fire its listener, so the private field is
        // read by reflection; its name must match the library.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The page at url becomes the newest history entry, as the WebView reports it. */
    private fun visit(url: String) {
        webView.loadUrl(url)
        shadowOf(webView).pushEntryToHistory(url)
        // History is filled first so the client callback sees the entry.
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, url, false)
    }

    @Test
    fun pullToRefreshReloadsOrLeavesTheErrorPage() {
        val swipe = webView.parent as SwipeRefreshLayout
        assertFalse(swipe.canChildScrollUp())
        refresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        webView.loadUrl(activity.bridge.errorUrl)
        refresh()
        // On the error page a pull loads the server again instead of reloading, so the reload
        // count stays 1.
        assertEquals(server, shadowOf(webView).lastLoadedUrl)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        swipe.isRefreshing = true
        shadowOf(webView).webViewClient.onPageFinished(webView, server)
        // A finished page ends the refresh spinner.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backGoesBackInHistoryAndExitsWithout() {
        visit(server)
        visit("$server/account")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        visit(activity.bridge.errorUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // On the error page back finishes the activity without going back.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithNoHistoryExits() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewDownloadIsEnqueuedWithCookiesAndUserAgent() {
        // Set on the one manager ShadowFlushCookieManager gives out, the same one the download's
        // Cookie header comes from.
        CookieManager.getInstance().setCookie(server, "sid=42")
        shadowOf(webView).downloadListener.onDownloadStart(
            "$server/files/report.pdf", "TestAgent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", request.title)
        // The file name from Content-Disposition ends the destination.
        assertTrue(request.destination.toString().endsWith("/report.pdf"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("TestAgent/1", headers["User-Agent"])
        assertEquals("sid=42", headers["Cookie"])
        shadowOf(Looper.getMainLooper()).idle()
        // The toast is posted, so the main looper runs before it is read.
        assertEquals("report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cookiesAreFlushedOnPause() {
        // flushes is never reset, so compare with its value before the pause.
        val before = ShadowFlushCookieManager.flushes
        controller.pause()
        assertEquals(before + 1, ShadowFlushCookieManager.flushes)
    }
}
