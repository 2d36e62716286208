/*
 * Bridges native push notifications to the web page as the MostPush plugin, keeping its state in
 * the native_push preferences. register records that the user was asked, obtains notification
 * permission when needed and then fetches a token through getToken. deleteToken and clearSession
 * both call PushNotifications.clearSession, and state() builds the permission string, device ID
 * and build settings reported in most replies. Token-change broadcasts and resumes become
 * "changed" events, and openDestination sends retained "notificationTap" events.
 * startGenerationProgress validates its arguments and starts a progress service for one
 * generation.
 */
package com.renmerex.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.UUID

@CapacitorPlugin(name = "MostPush", permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])])
class NativePushPlugin : Plugin() {
    private lateinit var prefs: SharedPreferences
    /**
     * Registered in load and unregistered in handleOnDestroy. Each token-change broadcast tells
     * the page to refresh its state.
     */
    private val tokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = notifyChange()
    }

    override fun load() {
        prefs = context.getSharedPreferences("native_push", Context.MODE_PRIVATE)
        prefs.edit().putString("server_url", bridge.serverUrl).apply()
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(context, tokenReceiver, IntentFilter(TOKEN_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun handleOnResume() = notifyChange()
    override fun handleOnDestroy() = context.unregisterReceiver(tokenReceiver)

    private fun notifyChange() = bridge.execute { notifyListeners("changed", JSObject()) }

    /**
     * The true argument retains the event until a listener consumes it, so taps that arrive before
     * the page listens are not lost.
     */
    fun openDestination(url: String) = bridge.execute { notifyListeners("notificationTap", JSObject().put("url", url), true) }

    @PluginMethod
    fun getState(call: PluginCall) = call.resolve(state())

    @PluginMethod
    fun register(call: PluginCall) {
        // asked is set before any prompt, so a later system-level block is reported as "denied"
        // rather than "default".
        prefs.edit().putBoolean("asked", true).apply()
        // On Android 13 and later, a missing grant is requested first and onNotificationPermission
        // continues the flow. Older versions need no prompt and go straight to the token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            return bridge.executeOnMainThread {
                requestPermissionForAlias("notifications", call, "onNotificationPermission")
            }
        }
        prefs.edit().putBoolean("enabled", true).apply()
        getToken(call)
    }

    @PermissionCallback
    private fun onNotificationPermission(call: PluginCall) = bridge.execute {
        // enabled follows the user's answer, so a refusal makes getToken resolve with the state
        // and no token.
        prefs.edit().putBoolean("enabled", getPermissionState("notifications") == PermissionState.GRANTED).apply()
        getToken(call)
    }

    @PluginMethod
    fun getToken(call: PluginCall) {
        val state = state()
        // Without a "granted" permission the call resolves with the current state and no token.
        if (state.getString("permission") != "granted") return call.resolve(state)
        // This session stamp is read before the asynchronous lookup. If the stored value differs
        // when the token arrives, the fresh state is returned without the token and signed_in is
        // left unchanged.
        val session = prefs.getLong("session", 0L)
        try {
            PushProvider.getToken(
                { token ->
                    bridge.execute {
                        // The session changed while the token was being fetched.
                        if (prefs.getLong("session", 0L) != session) return@execute call.resolve(state())
                        prefs.edit().putBoolean("signed_in", true).apply()
                        call.resolve(state.put("token", token).put("app_version", BuildConfig.VERSION_NAME))
                    }
                },
                { reject(call, "Native push token lookup failed", it) },
            )
        } catch (error: RuntimeException) {
            // The provider may also throw synchronously, and both paths reject with the same
            // message.
            reject(call, "Native push token lookup failed", error)
        }
    }

    @PluginMethod
    fun clearSession(call: PluginCall) {
        PushNotifications.clearSession(context)
        call.resolve()
    }

    @PluginMethod
    fun deleteToken(call: PluginCall) {
        PushNotifications.clearSession(context)
        // disable defaults to true, so the enabled flag is cleared unless the caller passes
        // disable: false.
        if (call.getBoolean("disable", true) == true) prefs.edit().putBoolean("enabled", false).apply()
        try {
            PushProvider.deleteToken(
                { bridge.execute { call.resolve(state()) } },
                { reject(call, "Native push token revocation failed", it) },
            )
        } catch (error: RuntimeException) {
            reject(call, "Native push token revocation failed", error)
        }
    }

    @PluginMethod
    fun startGenerationProgress(call: PluginCall) = bridge.executeOnMainThread {
        val generationID = call.getString("generationID").orEmpty()
        val estimate = call.getDouble("estimate") ?: 0.0
        val curve = call.getDouble("curve") ?: 0.0
        val elapsed = call.getDouble("elapsed") ?: 0.0
        // generationID must be exactly 24 lowercase hex characters; estimate and curve must be
        // finite and positive; elapsed must be finite and non-negative. A missing estimate or
        // curve becomes 0 and is rejected, while a missing elapsed counts as 0.
        if (!generationIDFormat.matches(generationID) || !estimate.isFinite() || estimate <= 0 ||
            !curve.isFinite() || curve <= 0 || !elapsed.isFinite() || elapsed < 0)
            return@executeOnMainThread call.reject("Invalid generation progress")
        val tag = "generation-$generationID"
        // The service starts only when notifications can show, the activity has window focus and
        // this tag has not finished. Otherwise the call still resolves without starting anything.
        if (PushNotifications.canShow(context) && activity.hasWindowFocus() &&
            !PushNotifications.hasFinished(context, tag)) {
            // started_at back-dates the start on the elapsedRealtime clock, so an elapsed of 2.5
            // gives now minus 2500 ms.
            val intent = Intent(context, GenerationProgressService::class.java)
                .putExtra("tag", tag)
                .putExtra("estimate", estimate)
                .putExtra("curve", curve)
                .putExtra("started_at",
                    SystemClock.elapsedRealtime() - (elapsed * 1000).toLong())
            try {
                activity.startService(intent)
            } catch (error: IllegalStateException) {
                return@executeOnMainThread call.reject("Could not start generation progress", error)
            }
        }
        call.resolve()
    }

    /**
     * The rejection carries only the error's class name, e.g. "Native push token lookup failed:
     * IllegalStateException".
     */
    private fun reject(call: PluginCall, message: String, error: Throwable) =
        call.reject("$message: ${error.javaClass.simpleName}")

    private fun state(): JSObject {
        val nativeEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // The checks run in order. With system notifications off and asked set, the result is
        // "denied" even if enabled is true; with notifications off but asked not set, enabled
        // still gives "granted".
        val permission = when {
            !nativeEnabled && prefs.getBoolean("asked", false) -> "denied"
            prefs.getBoolean("enabled", false) -> "granted"
            else -> "default"
        }
        // The device ID is created on first use and then kept in preferences, so later calls
        // return the same value.
        val deviceID = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
        return JSObject()
            .put("device_id", deviceID)
            .put("provider", BuildConfig.PUSH_PROVIDER)
            .put("configured", BuildConfig.PUSH_CONFIGURED)
            .put("permission", permission)
    }

    companion object {
        /**
         * Public action string for the token-change broadcast that this plugin's receiver listens
         * for.
         */
        const val TOKEN_CHANGED = "com.renmerex.app.PUSH_TOKEN_CHANGED"
        private val generationIDFormat = Regex("[a-f0-9]{24}")
    }
}
