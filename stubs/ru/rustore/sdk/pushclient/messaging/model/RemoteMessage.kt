// Stand-in for the RuStore push SDK's message: the push's data, as the app reads it.
package ru.rustore.sdk.pushclient.messaging.model

/**
 * The SDK's message also carries an id and notification; here only data.
 */
class RemoteMessage(val data: Map<String, String>)
