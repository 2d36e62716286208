/*
 * Wraps the RuStore push client. It initializes the client with the build's project ID and turns
 * token fetching and deletion into plain success and failure callbacks.
 */
package com.renmerex.app

import android.app.Application

import ru.rustore.sdk.pushclient.RuStorePushClient

object PushProvider {
    /**
     * Called from PushApplication.onCreate.
     */
    fun initialize(app: Application) = RuStorePushClient.init(app, BuildConfig.RUSTORE_PUSH_PROJECT_ID)

    fun getToken(
        success: (String) -> Unit,
        failure: (Throwable) -> Unit,
    ) {
        RuStorePushClient.getToken()
            .addOnSuccessListener { success(it) }
            .addOnFailureListener { failure(it) }
    }

    fun deleteToken(
        success: () -> Unit,
        failure: (Throwable) -> Unit,
    ) {
        RuStorePushClient.deleteToken()
            .addOnSuccessListener { success() }
            .addOnFailureListener { failure(it) }
    }
}
