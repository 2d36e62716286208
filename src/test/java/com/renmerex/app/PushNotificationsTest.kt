/*
 * Delivers pushes straight to PushMessagingService, as RuStorePushClient does, and checks the
 * notifications that result: text and tap destination, replacement by tag, the generation phases
 * and their channels, and an image fetched over HTTPS. Every test starts signed in. deliver blocks
 * until the service stops itself, because pushes reach onMessageReceived on a separate executor
 * thread that no looper idle runs.
 */
package com.renmerex.app

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pushclient.RuStorePushClient
import javax.net.ssl.HttpsURLConnection

/** Job 10: a push delivered through the push client's stand-in becomes a notification. */
class PushNotificationsTest : AppTest() {

    @Before
    fun signedIn() {
        signIn()
    }

    /** Starts the app's messaging service with the push, as the push client does, and waits for it. */
    private fun deliver(vararg data: Pair<String, String>) {
        // Each pair becomes a string extra in the data bundle the messaging service base turns
        // into the message.
        val extras = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        val intent = Intent(RuStorePushClient.MESSAGING_EVENT).putExtra("data", extras)
        // startId 1 is what the service passes to stopSelf once the push is handled.
        val service = shadowOf(Robolectric.buildService(PushMessagingService::class.java, intent).create().startCommand(0, 1).get())
        val end = System.currentTimeMillis() + 10_000
        // Polls in real time, up to ten seconds, because the executor is a plain thread; the
        // assert below fails the test if stopSelf(1) never came.
        while (service.stopSelfId != 1 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(1, service.stopSelfId)
    }

    /**
     * The tap's target, read from the intent saved in the content intent.
     */
    private fun Notification.destination() = shadowOf(contentIntent).savedIntent.getStringExtra("push_url")

    @Test
    fun pushShowsTextAndSameOriginDestinationAndTagsReplace() {
        deliver("tag" to "news", "title" to "Hello", "body" to "World", "url" to "/account/studio")
        val shown = notifications.getNotification("news", 0)
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The relative url is resolved against the local server.
        assertEquals("http://localhost:8080/account/studio", shown.destination())

        // A foreign url opens the server root; the same tag replaces the notification.
        deliver("tag" to "news", "title" to "Again", "url" to "https://example.com/x")
        // The same tag replaced the first notification rather than adding one.
        assertEquals(1, notifications.size())
        assertEquals("Again", notifications.getNotification("news", 0).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("http://localhost:8080", notifications.getNotification("news", 0).destination())

        // Without a title nothing is shown.
        deliver("tag" to "other", "body" to "No title")
        assertNull(notifications.getNotification("other", 0))
    }

    @Test
    fun generationPhases() {
        val tag = "generation-0123456789abcdef01234567"
        // Generation pushes are shown under an id derived from the tag.
        val id = PushNotifications.generationNotificationID(tag)
        deliver("tag" to tag, "title" to "Working", "generation_phase" to "waiting")
        val waiting = notifications.getNotification(id)
        assertTrue(waiting.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        // A waiting push times out after WAITING_TIMEOUT_MS and does not mark the generation
        // finished.
        assertEquals(PushNotifications.WAITING_TIMEOUT_MS, waiting.timeoutAfter)
        assertFalse(PushNotifications.hasFinished(activity, tag))

        // No phase on a generation tag means ready: final, on the ready channel; a late waiting push is dropped.
        deliver("tag" to tag, "title" to "Ready")
        assertEquals("renmerex_generation_ready", notifications.getNotification(id).channelId)
        assertTrue(PushNotifications.hasFinished(activity, tag))
        deliver("tag" to tag, "title" to "Working", "generation_phase" to "waiting")
        // The late waiting push left the ready one in place.
        assertEquals("Ready", notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE))

        val failed = "generation-76543210fedcba9876543210"
        deliver("tag" to failed, "title" to "Failed", "generation_phase" to "failed")
        // A failed generation goes to the general channel yet still counts as finished.
        assertEquals("renmerex_notifications", notifications.getNotification(PushNotifications.generationNotificationID(failed)).channelId)
        assertTrue(PushNotifications.hasFinished(activity, failed))
    }

    @Test
    fun httpsImageIsAddedInASecondPost() {
        // A self-signed certificate for localhost serves as its own trust root.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        val png = Buffer()
        // An 8 by 8 PNG as the body of the single queued response.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        server.enqueue(MockResponse().setBody(png))
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The test certificate is trusted by installing it in HttpsURLConnection's default
        // factory; finally puts the old one back for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
        try {
            server.start()
            // deliver waits for the service to stop, so the image was fetched before the server
            // shuts down.
            deliver("tag" to "picture", "title" to "Look", "image" to server.url("/a.png").toString())
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            server.shutdown()
        }
        val shown = notifications.getNotification("picture", 0)
        assertEquals(Notification.BigPictureStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))
        // The image was requested exactly once.
        assertEquals(1, server.requestCount)
    }
}
