// Stand-in for the RuStore push SDK's messaging service base. It is started with the action
// RuStorePushClient.MESSAGING_EVENT and either a "token" extra (a new token) or a "data" bundle
// (a push), which reaches onMessageReceived off the main thread, one push after another.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

/**
 * The SDK's base also has onDeletedMessages and onError callbacks, which this stub never calls.
 */
abstract class RuStoreMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = intent?.getStringExtra("token")
        val data = intent?.getBundleExtra("data")
        when {
            token != null -> {
                onNewToken(token)
                stopSelf(startId)
            }
            data != null -> {
                val message = RemoteMessage(data.keySet().associateWith { data.getString(it).orEmpty() })
                delivery.execute {
                    onMessageReceived(message)
                    stopSelf(startId)
                }
            }
            else -> stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        val delivery = Executors.newSingleThreadExecutor()
    }
}
