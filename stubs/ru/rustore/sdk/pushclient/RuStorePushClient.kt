// Stand-in for the RuStore push SDK, which no registry here serves: only the members the app
// calls. It issues this install's token itself and hands it to the app's messaging service.
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID

object RuStorePushClient {
    /** The action the app's messaging service is registered for; pushes arrive with it too. */
    const val MESSAGING_EVENT = "ru.rustore.sdk.pushclient.MESSAGING_EVENT"
    private var application: Application? = null

    /**
     * projectId is ignored here; the SDK uses it to register with the RuStore project.
     */
    fun init(application: Application, projectId: String) {
        this.application = application
    }

    /** The token is made on the first request and kept until deleted; a new one reaches the service. */
    fun getToken(): Task<String> = Task {
        val prefs = prefs()
        synchronized(this) {
            prefs.getString("token", null) ?: UUID.randomUUID().toString().also { token ->
                prefs.edit().putString("token", token).apply()
                startMessagingService(Intent(MESSAGING_EVENT).putExtra("token", token))
            }
        }
    }

    fun deleteToken(): Task<Unit> = Task {
        prefs().edit().remove("token").apply()
    }

    private fun app() = checkNotNull(application) { "RuStorePushClient.init was not called" }

    private fun prefs() = app().getSharedPreferences("rustore_push_client", Context.MODE_PRIVATE)

    private fun startMessagingService(intent: Intent) {
        val app = app()
        intent.setPackage(app.packageName)
        val service = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo ?: return
        app.startService(intent.setClassName(service.packageName, service.name))
    }
}

/** The outcome of a request; listeners run on the main thread. */
class Task<T> internal constructor(work: () -> T) {
    /**
     * The work runs at once on the calling thread, unlike the SDK's background tasks; a listener
     * added later still gets the kept result.
     */
    private val result = runCatching(work)
    private val main = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
        result.onSuccess { main.post { listener(it) } }
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> = apply {
        result.onFailure { main.post { listener(it) } }
    }
}
