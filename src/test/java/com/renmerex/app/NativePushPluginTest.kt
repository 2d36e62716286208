/*
 * Exercises MostPush through the bridge: the state it reports, the notification permission prompt,
 * token issue and deletion, clearing the session, and the events the page listens for. signedIn
 * reads the plugin's stored flag directly, so tests check the session apart from what the replies
 * say.
 */
package com.renmerex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pushclient.RuStorePushClient

/** Jobs 7, 8, 9 and 11: MostPush's state, permission, token, events and notification taps. */
class NativePushPluginTest : AppTest() {
    /**
     * Absent until the first sign-in, so it reads false then.
     */
    private val signedIn get() = activity.getSharedPreferences("native_push", 0).getBoolean("signed_in", false)

    /** Answers the POST_NOTIFICATIONS prompt that register raised. */
    private fun answerPrompt(granted: Boolean): JSONObject {
        // send, not call: register stays unanswered until the prompt is answered below.
        val id = send("MostPush", "register")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Denial is modelled by turning notifications off in the shadow NotificationManager as
        // well as answering denied.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        else notifications.setNotificationsEnabled(false)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Hands the answer to the activity as the system would, which lets the pending register
        // reply.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        settle()
        return replies(id).last().getJSONObject("data")
    }

    @Test
    fun stateStartsAtDefault() {
        val state = call("MostPush", "getState")
        assertTrue(state.getString("device_id").isNotEmpty())
        assertEquals("rustore", state.getString("provider"))
        assertTrue(state.getBoolean("configured"))
        assertEquals("default", state.getString("permission"))
        // The device id is stable across calls.
        assertEquals(state.getString("device_id"), call("MostPush", "getState").getString("device_id"))
    }

    @Test
    fun registerPromptGrantedGivesToken() {
        val state = answerPrompt(true)
        assertEquals("granted", state.getString("permission"))
        assertTrue(state.getString("token").isNotEmpty())
        assertTrue(signedIn)
    }

    @Test
    fun registerPromptDeniedGivesNoToken() {
        val state = answerPrompt(false)
        assertEquals("denied", state.getString("permission"))
        // On denial the reply has no token key at all.
        assertFalse(state.has("token"))
        assertFalse(signedIn)
    }

    @Test
    fun tokenIsKeptUntilDeleted() {
        val token = signIn().getString("token")
        assertEquals(token, call("MostPush", "getToken").getString("token"))

        // Without disable, the permission stays granted; the session ends and the token is revoked.
        assertEquals("granted", call("MostPush", "deleteToken", JSObject().put("disable", false)).getString("permission"))
        assertFalse(signedIn)
        val next = call("MostPush", "getToken").getString("token")
        assertNotEquals(token, next)
        // getToken after a revoke issues a new token and signs in again.
        assertTrue(signedIn)

        // deleteToken with no options resets the permission to default, and getToken then gives no
        // token.
        assertEquals("default", call("MostPush", "deleteToken").getString("permission"))
        assertFalse(call("MostPush", "getToken").has("token"))
    }

    @Test
    fun clearSessionEndsSessionAndCancelsNotifications() {
        signIn()
        // Posts a notification tagged news so clearSession has one to cancel.
        PushNotifications.notify(activity, "news", PushNotifications.builder(activity, "news", mapOf("title" to "Hi"), false)!!.build())
        call("MostPush", "clearSession")
        assertFalse(signedIn)
        assertEquals(0, notifications.size())
        // clearSession also stops the generation progress service.
        val stopped = shadowOf(activity.application).nextStoppedService
        assertEquals(GenerationProgressService::class.java.name, stopped.component!!.className)
    }

    @Test
    fun newTokenAndResumeReachThePageAsChanged() {
        // Listening first, so both changed events are kept under this id.
        val changed = listen("MostPush", "changed")
        signIn()
        // The push client hands its new token to the messaging service the manifest registers.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(RuStorePushClient.MESSAGING_EVENT, started.action)
        // Running that service hands the token to onNewToken, which the page sees as one changed
        // event.
        Robolectric.buildService(PushMessagingService::class.java, started).create().startCommand(0, 1)
        settle()
        assertEquals(1, replies(changed).size)

        // Pausing and resuming sends a second changed event.
        controller.pause().resume()
        settle()
        assertEquals(2, replies(changed).size)
    }

    @Test
    fun notificationTapIsRetainedForThePage() {
        controller.newIntent(Intent().putExtra("push_url", "/account/studio?id=7"))
        settle()
        // The tap came before any listener, yet listen still gets it once, with the path resolved
        // against the server.
        val tap = replies(listen("MostPush", "notificationTap")).single().getJSONObject("data")
        assertEquals("http://localhost:8080/account/studio?id=7", tap.getString("url"))
    }
}
