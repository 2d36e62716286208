/*
 * Builds and posts notifications from push data maps, only while the user is signed in and
 * notifications are allowed. show posts a text version first, then downloads an optional image and
 * reposts it only if the same delivery is still showing. A session counter in shared preferences,
 * bumped by clearSession, makes any post begun under an older session drop out. Tags starting with
 * "generation-" move through waiting, ready and failed phases. The finished cache and a
 * notification extra together stop a late waiting message from overwriting a finished one.
 */
package com.renmerex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.LruCache

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlin.math.max

object PushNotifications {
    private const val CHANNEL = "renmerex_notifications"
    private const val GENERATION_READY_CHANNEL = "renmerex_generation_ready"
    /**
     * One hour; setTimeoutAfter removes a waiting notification after this unless a final phase
     * replaces it first.
     */
    const val WAITING_TIMEOUT_MS = 60L * 60 * 1000
    /**
     * The 2 MiB cap applies both to the declared Content-Length and to the bytes actually read.
     */
    private const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    private const val MAX_IMAGE_EDGE = 1024
    /**
     * Remembers up to 128 tags that reached a final phase. It is lost when the process dies, so
     * hasFinished and postPush also check the live notification's extras.
     */
    private val finished = LruCache<String, Boolean>(128)

    fun show(context: Context, data: Map<String, String>) {
        // The session is read before any work, so a sign-out during the image download blocks the
        // second post.
        val session = session(context)
        if (!canShow(context)) return
        // A message without a tag gets a random one, and so its own notification.
        val tag = data["tag"]?.takeIf(String::isNotEmpty) ?: UUID.randomUUID().toString()
        // A generation tag with no phase counts as ready; other tags with no phase keep a null
        // phase.
        val phase = data["generation_phase"] ?: "ready".takeIf { isGeneration(tag) }
        // The message is dropped when there is no title or no stored server URL.
        val builder = builder(context, tag, data, phase == "ready") ?: return
        val body = data["body"]
        // Waiting shows a silent, indeterminate progress bar that stays until it is replaced or
        // times out.
        if (phase == "waiting") builder.setSilent(true).setProgress(0, 0, true)
                .setAutoCancel(false).setTimeoutAfter(WAITING_TIMEOUT_MS)
        else {
            applyStyle(builder, body, null)
            // The builder starts with onlyAlertOnce(true), so a final phase turns it off to alert
            // even when it updates a visible notification.
            if (isFinalPhase(phase)) builder.setOnlyAlertOnce(false)
        }
        // Stops when the text post was refused: the session changed, notifications are blocked, or
        // a waiting update was suppressed.
        if (!postPush(context, session, tag, phase, builder.build())) return
        val image = loadImage(data["image"]) ?: return
        // The image repost must not alert a second time.
        builder.setOnlyAlertOnce(true)
        applyStyle(builder, body, image)
        postIfCurrent(context, session, tag, builder.build())
    }

    /**
     * The cache answers quickly, and the extra on the active notification still answers after the
     * cache has been lost.
     */
    fun hasFinished(context: Context, tag: String): Boolean =
        finished[tag] == true || (active(context, tag)?.extras
            ?.getBoolean("renmerex_generation_finished") == true)

    private fun prefs(context: Context) =
        context.getSharedPreferences("native_push", Context.MODE_PRIVATE)

    /**
     * On API 33 and above the runtime POST_NOTIFICATIONS permission is also required.
     */
    fun canShow(context: Context): Boolean {
        return prefs(context).getBoolean("signed_in", false) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Defaults to 0 before the first clearSession.
     */
    fun session(context: Context) = prefs(context).getLong("session", 0)

    fun builder(
        context: Context,
        tag: String,
        data: Map<String, String>,
        generationReady: Boolean,
    ): NotificationCompat.Builder? {
        val title = data["title"]?.takeIf { it.isNotEmpty() } ?: return null
        val server = prefs(context).getString("server_url", null) ?: return null
        // Falls back to the server root when the link is off-origin or cannot be parsed.
        val destination = NotificationDestination.resolve(server, data["url"]) ?: server
        val channel = if (generationReady) GENERATION_READY_CHANNEL else CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).createNotificationChannel(NotificationChannel(channel,
                if (generationReady) "Готовые генерации" else "Most AI",
                if (generationReady) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT))
        }
        // CLEAR_TOP with SINGLE_TOP hands the link to an existing MainActivity instead of stacking
        // a new one.
        val intent = Intent(context, MainActivity::class.java).setData(Uri.parse(destination))
            .putExtra("push_url", destination)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the tag's hash as the request code keeps pending intents for different tags apart,
        // and UPDATE_CURRENT refreshes the extras for the same tag.
        val target = PendingIntent.getActivity(context, tag.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(target)
            .setOnlyAlertOnce(true)
        // Before API 26 there are no channels, so the alert level is set through priority and
        // sound on the builder.
        if (generationReady && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_SOUND)
        // Identifies this delivery so a later image update only replaces the same notification
        builder.extras.putString("renmerex_delivery_id", UUID.randomUUID().toString())
        return builder
    }

    /**
     * Clears the sign bit and sets the low bit, so the id is positive, odd and never 0, the id
     * that other notifications use; for example, hash -4 becomes 0x7FFFFFFD.
     */
    fun generationNotificationID(tag: String) = tag.hashCode() and 0x7fffffff or 1

    private fun isFinalPhase(phase: String?) = phase == "ready" || phase == "failed"
    private fun isGeneration(tag: String) = tag.startsWith("generation-")

    private fun manager(context: Context) =
        context.getSystemService(NotificationManager::class.java)

    // Generation notifications are posted by id without a tag, others by tag with id 0
    private fun active(context: Context, tag: String): Notification? {
        // Mirrors the id and tag scheme used by notify, so lookups find what was posted.
        val id = if (isGeneration(tag)) generationNotificationID(tag) else 0
        val pushTag = tag.takeUnless(::isGeneration)
        return manager(context).activeNotifications.firstOrNull { it.id == id && it.tag == pushTag }?.notification
    }

    @Synchronized
    private fun postPush(
        context: Context,
        session: Long,
        tag: String,
        phase: String?,
        notification: Notification,
    ): Boolean {
        // Both this and clearSession lock the same object, so a post cannot slip in between a
        // sign-out's session bump and its cancelAll.
        if (session(context) != session || !canShow(context)) return false
        // A waiting update is dropped if the generation already finished or a notification marked
        // renmerex_local_progress is showing.
        if (phase == "waiting") {
            val current = active(context, tag)
            val extras = current?.extras
            if (finished[tag] == true ||
                extras?.getBoolean("renmerex_local_progress") == true ||
                extras?.getBoolean("renmerex_generation_finished") == true) return false
        }
        // The finished mark is set before posting, so later waiting messages see it in the cache
        // or on the notification.
        if (isFinalPhase(phase)) {
            finished.put(tag, true)
            notification.extras.putBoolean("renmerex_generation_finished", true)
        }
        notify(context, tag, notification)
        return true
    }

    /**
     * Public so other callers post with the same id and tag scheme.
     */
    fun notify(context: Context, tag: String, notification: Notification) {
        if (isGeneration(tag)) manager(context).notify(generationNotificationID(tag), notification)
        else manager(context).notify(tag, 0, notification)
    }

    private fun applyStyle(
        builder: NotificationCompat.Builder, body: String?, image: Bitmap?,
    ) {
        // Text alone uses BigTextStyle; when an image is present, BigPictureStyle replaces it.
        builder.setStyle(if (image == null) NotificationCompat.BigTextStyle().bigText(body)
        else NotificationCompat.BigPictureStyle().bigPicture(image))
    }

    @Synchronized
    fun clearSession(context: Context) {
        // Bumping the session invalidates any show still running. The finished cache, the progress
        // service and all notifications are then cleared.
        prefs(context).edit().putBoolean("signed_in", false)
            .putLong("session", session(context) + 1).apply()
        finished.evictAll()
        context.stopService(Intent(context, GenerationProgressService::class.java))
        manager(context).cancelAll()
    }

    @Synchronized private fun postIfCurrent(
        context: Context, session: Long, tag: String, notification: Notification,
    ) {
        // Drops the image update if the session changed, the notification was dismissed, or a
        // newer delivery replaced it.
        if (session(context) != session || !canShow(context)) return
        val current = active(context, tag)?.extras ?: return
        if (notification.extras.getString("renmerex_delivery_id") != current.getString("renmerex_delivery_id")) return
        // The finished mark was put on the first built notification, not on the builder, so it is
        // copied here to keep blocking waiting updates.
        if (current.getBoolean("renmerex_generation_finished"))
            notification.extras.putBoolean("renmerex_generation_finished", true)
        notify(context, tag, notification)
    }

    private fun loadImage(value: String?): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            if (value.isNullOrEmpty()) return null
            val url = URL(value)
            // Only https is fetched; redirects are not followed, and connect and read each time
            // out after 2 seconds.
            if (url.protocol != "https") return null
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 2_000
                readTimeout = 2_000
                instanceFollowRedirects = false
            }
            // An unknown length (-1) passes this check, and the read loop enforces the cap
            // instead.
            if (connection.responseCode != HttpURLConnection.HTTP_OK ||
                connection.contentLengthLong > MAX_IMAGE_BYTES) return null
            // The whole body read must finish within 4 seconds and stay within 2 MiB; otherwise no
            // image is used.
            val deadline = System.nanoTime() + 4_000_000_000L
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read == -1) break
                    if (output.size() + read > MAX_IMAGE_BYTES || System.nanoTime() > deadline) return null
                    output.write(chunk, 0, read)
                }
            }
            val bytes = output.toByteArray()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass reads only the dimensions, without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // For 3000x2000 pixels: 3000 > 1024, so sample becomes 2; 1500 > 1024, so 4; 750 stops
            // the loop.
            while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_IMAGE_EDGE) sample *= 2
            BitmapFactory.Options().apply { inSampleSize = sample }.let {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
            }
        } catch (_: Exception) {
            // Any failure yields null, and the text-only notification stays.
            null
        } finally {
            // Runs after early returns as well, so the connection is always released.
            connection?.disconnect()
        }
    }
}
