/*
 * Handles push-client callbacks: a new token is announced as a broadcast limited to this package,
 * and each incoming message's data map goes to PushNotifications.
 */
package com.renmerex.app

import android.content.Intent

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class PushMessagingService : RuStoreMessagingService() {
    override fun onNewToken(token: String) {
        sendBroadcast(Intent(NativePushPlugin.TOKEN_CHANGED).setPackage(packageName))
    }

    override fun onMessageReceived(message: RemoteMessage) =
        PushNotifications.show(this, message.data)
}
