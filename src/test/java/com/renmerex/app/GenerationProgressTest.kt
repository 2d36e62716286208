/*
 * Starts generation progress through MostPush, runs the service the plugin asked for, then checks
 * the foreground notification it shows. Time passes by idling the main looper for set durations,
 * so the service's timed updates run without real waiting.
 */
package com.renmerex.app

import android.app.Notification
import android.os.Looper
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Job 12: MostPush.startGenerationProgress runs GenerationProgressService. */
class GenerationProgressTest : AppTest() {
    private val tag = "generation-00112233445566778899aabb"

    @Before
    fun focused() {
        signIn()
        // Issuing the token started the messaging service.
        shadowOf(activity.application).clearStartedServices()
        controller.windowFocusChanged(true)
    }

    /**
     * Defaults: an id taken from tag, a 60 second estimate, curve 2 and nothing elapsed.
     */
    private fun start(id: String = tag.removePrefix("generation-"), estimate: Double = 60.0) =
        call("MostPush", "startGenerationProgress", JSObject().put("generationID", id).put("estimate", estimate)
            .put("curve", 2.0).put("elapsed", 0.0))

    /** Runs the service the plugin started. */
    private fun runService(): ServiceController<GenerationProgressService> {
        // Pops the oldest recorded start; the list was cleared in focused, so this start is the
        // plugin's.
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(GenerationProgressService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(GenerationProgressService::class.java, intent).create().startCommand(0, 1)
    }

    private fun shown() = notifications.getNotification(PushNotifications.generationNotificationID(tag))
    private fun Notification.progress() = extras.getInt(Notification.EXTRA_PROGRESS)
    private fun Notification.waiting() = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)

    @Test
    fun progressUpdatesEachSecondThenWaitsAfterTheDeadline() {
        start()
        val service = shadowOf(runService().get())
        // The service went to the foreground under the same id the notification is looked up by.
        assertEquals(PushNotifications.generationNotificationID(tag), service.lastForegroundNotificationId)
        assertFalse(shown().waiting())
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Thirty seconds into a 60 second estimate with curve 2, the bar reads 63.
        assertEquals(63, shown().progress())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(140))
        // After 170 seconds, past the estimate, the bar turns indeterminate, stops being ongoing
        // and the service stops itself.
        assertTrue(shown().waiting())
        assertEquals(0, shown().flags and Notification.FLAG_ONGOING_EVENT)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun timeoutSwitchesToWaiting() {
        start()
        val controller = runService()
        // Calls the foreground service timeout callback directly, as the system would when the
        // service runs too long.
        controller.get().onTimeout(1)
        assertTrue(shown().waiting())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun invalidInputIsRejected() {
        assertEquals("Invalid generation progress", start(id = "XYZ").getString("message"))
        assertEquals("Invalid generation progress", start(estimate = 0.0).getString("message"))
        // Neither bad call started a service.
        assertNull(shadowOf(activity.application).nextStartedService)
    }
}
