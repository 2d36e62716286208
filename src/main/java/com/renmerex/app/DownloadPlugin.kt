/*
 * Gives the web layer two Capacitor methods. save writes base64 data from the page into the public
 * Downloads folder. download hands an http(s) URL to the system DownloadManager. Both go through
 * withDownloadsPermission, which checks the page origin on the main thread and asks for storage
 * permission below Android Q. It then runs the action on the bridge's worker thread. The
 * permission callbacks run the same action once the user has answered.
 */
package com.renmerex.app

import android.Manifest
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.widget.Toast
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File
import java.io.IOException

/**
 * The storage alias maps to WRITE_EXTERNAL_STORAGE, and only the pre-Q branch asks for it.
 */
@CapacitorPlugin(
    name = "MostDownloads",
    permissions = [
        Permission(
            alias = "storage",
            strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE]
        )
    ]
)
class DownloadPlugin : Plugin() {
    @PluginMethod
    fun save(call: PluginCall) {
        // The callback string must match the name of the @PermissionCallback method that resumes
        // this same action, because Capacitor looks it up by that name.
        withDownloadsPermission(call, "onStoragePermission", ::writeFile)
    }

    @PluginMethod
    fun download(call: PluginCall) {
        withDownloadsPermission(call, "onDownloadPermission", ::downloadFile)
    }

    private fun withDownloadsPermission(
        call: PluginCall,
        callback: String,
        action: (PluginCall) -> Unit
    ) {
        bridge.executeOnMainThread {
            // Only pages served from the app's own origin may trigger downloads.
            val currentUrl = bridge.webView.url.orEmpty()
            val current = Uri.parse(currentUrl)
            val server = Uri.parse(bridge.serverUrl)
            // Only scheme and authority are compared, so any path on the server origin passes,
            // while another host or an http/https mismatch is rejected.
            if (current.scheme != server.scheme || current.authority != server.authority) {
                call.reject("Downloads unavailable on this page")
                return@executeOnMainThread
            }

            // From Q on, MediaStore and DownloadManager write to Downloads without this
            // permission, so it is requested only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                getPermissionState("storage") != PermissionState.GRANTED
            ) {
                requestPermissionForAlias("storage", call, callback)
                return@executeOnMainThread
            }

            // The action does file and download setup, so it runs on the bridge's worker thread
            // rather than the main thread.
            bridge.execute { action(call) }
        }
    }

    @PermissionCallback
    private fun onStoragePermission(call: PluginCall) {
        finishPermission(call, ::writeFile)
    }

    @PermissionCallback
    private fun onDownloadPermission(call: PluginCall) {
        finishPermission(call, ::downloadFile)
    }

    /**
     * Runs after the user answers the prompt; a denial rejects the call and does not ask again.
     */
    private fun finishPermission(call: PluginCall, action: (PluginCall) -> Unit) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            bridge.execute { action(call) }
        } else {
            call.reject("Downloads permission denied")
        }
    }

    internal fun downloadFile(call: PluginCall) {
        val source = Uri.parse(call.getString("url").orEmpty())
        // Keeping only the last path segment drops directories, so "../x/report.pdf" becomes
        // "report.pdf"; empty, "." and ".." names are rejected below.
        val filename = File(call.getString("name").orEmpty()).name
        val isWeb = source.scheme == "http" || source.scheme == "https"
        if (!isWeb || source.host.isNullOrEmpty() || filename.isEmpty() || filename == "." || filename == "..") {
            call.reject("Invalid download")
            return
        }

        try {
            enqueueDownload(context, source, filename)
            bridge.executeOnMainThread {
                Toast.makeText(context, filename, Toast.LENGTH_SHORT).show()
            }
            // Resolving only confirms that the request was queued; the system notification reports
            // completion.
            call.resolve()
        } catch (error: RuntimeException) {
            call.reject("Could not start download", error)
        }
    }

    internal fun writeFile(call: PluginCall) {
        val filename = File(call.getString("name").orEmpty()).name
        if (filename.isEmpty() || filename == "." || filename == "..") {
            call.reject("Invalid download filename")
            return
        }

        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            val data = Base64.decode(call.getString("data").orEmpty(), Base64.DEFAULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MIME type is used only on the MediaStore path; the legacy path ignores it.
                writePublicDownload(filename, call.getString("type") ?: "application/octet-stream", data)
            } else {
                writeLegacyDownload(filename, data)
            }
            bridge.executeOnMainThread {
                Toast.makeText(context, filename, Toast.LENGTH_SHORT).show()
            }
            call.resolve()
        } catch (error: Exception) {
            call.reject("Could not save download", error)
        }
    }

    private fun writeLegacyDownload(filename: String, data: ByteArray) {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Downloads directory unavailable")
        // The bytes go to a temp file in the same folder first, so the final name appears only
        // after a complete write, through the rename.
        val temporary = File.createTempFile("download-", ".tmp", folder)
        try {
            temporary.writeBytes(data)
            var output = File(folder, filename)
            // This is the index of the last dot, and the counter goes in front of it: "report.pdf"
            // tries "report (1).pdf", then "report (2).pdf". A leading-dot name like ".notes" is
            // not split and becomes ".notes (1)".
            val extension = filename.lastIndexOf('.').takeIf { it > 0 } ?: filename.length
            var counter = 1
            while (output.exists()) {
                output = File(folder, filename.substring(0, extension) + " ($counter)" + filename.substring(extension))
                counter += 1
            }
            if (!temporary.renameTo(output)) throw IOException("Could not save download")
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes what
            // a failed write or rename left behind.
            temporary.delete()
        }
    }

    private fun writePublicDownload(filename: String, mimeType: String, data: ByteArray) {
        val resolver = context.contentResolver
        var uri: Uri? = null
        try {
            uri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    // IS_PENDING set to 1 keeps the entry hidden from other apps until the update
                    // below clears it, after the bytes are written.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            ) ?: throw IOException("Downloads directory unavailable")
            resolver.openOutputStream(uri)?.use { output ->
                output.write(data)
            } ?: throw IOException("Could not open download")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            // Any failure after the insert deletes the row, so no empty or partial entry stays in
            // Downloads; the error is then rethrown to writeFile.
            uri?.let { resolver.delete(it, null, null) }
            throw error
        }
    }
}

/**
 * Queues a DownloadManager request that saves into the public Downloads folder under filename,
 * with a notification during the download and after it completes; downloadFile passes neither
 * mimeType nor userAgent.
 */
fun enqueueDownload(context: Context, uri: Uri, filename: String, mimeType: String? = null, userAgent: String? = null) {
    val request = DownloadManager.Request(uri)
        .setTitle(filename)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
    if (mimeType != null) request.setMimeType(mimeType)
    userAgent?.let { request.addRequestHeader("User-Agent", it) }
    // Cookies the WebView holds for this URL are sent along, so the system downloader uses the
    // same session as the page.
    CookieManager.getInstance().getCookie(uri.toString())?.let {
        request.addRequestHeader("Cookie", it)
    }
    context.getSystemService(DownloadManager::class.java).enqueue(request)
}
