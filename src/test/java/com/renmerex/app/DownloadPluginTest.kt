/*
 * Drives MostDownloads through the bridge and checks what reaches the shadow ContentResolver and
 * DownloadManager: save inserts a pending Downloads row, writes the decoded bytes and clears the
 * pending flag, while bad names, foreign pages and non-web urls are refused.
 */
package com.renmerex.app

import android.app.DownloadManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Jobs 5 and 6: MostDownloads.save and MostDownloads.download. */
class DownloadPluginTest : AppTest() {
    /**
     * The payload decodes to hello, which the first test compares with the bytes written.
     */
    private fun save(name: String) = call("MostDownloads", "save", JSObject().put("name", name)
        .put("data", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT)).put("type", "text/plain"))

    @Test
    fun saveWritesThroughMediaStoreAndClearsPending() {
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // The row uri the first insert into Downloads gets here; registering a stream for it gives
        // the write a target.
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), written)
        save("notes/report.txt")
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        // Only the last segment of notes/report.txt becomes the display name.
        assertEquals("report.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(1, insert.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("hello", written.toString())
        // IS_PENDING is 1 at insert and 0 after the write, so the file shows in MediaStore only
        // once complete.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun saveRejectsBadNamesAndOtherOrigins() {
        assertEquals("Invalid download filename", save("..").getString("message"))
        assertEquals("Invalid download filename", save("").getString("message"))
        webView.loadUrl("https://example.com/page")
        assertEquals("Downloads unavailable on this page", save("report.txt").getString("message"))
        // None of the three refused saves inserted a row.
        assertEquals(0, shadowOf(activity.contentResolver).insertStatements.size)
    }

    @Test
    fun downloadEnqueuesWebUrlsOnly() {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        call("MostDownloads", "download", JSObject().put("url", "https://localhost:8080/a.zip").put("name", "a.zip"))
        assertEquals(1, manager.requestCount)
        assertEquals("a.zip", shadowOf(manager.getRequest(0)).title)
        val rejected = call("MostDownloads", "download", JSObject().put("url", "file:///etc/passwd").put("name", "a.zip"))
        assertEquals("Invalid download", rejected.getString("message"))
        // The file url was refused, so the queue still holds only its one earlier request.
        assertEquals(1, manager.requestCount)
    }
}
