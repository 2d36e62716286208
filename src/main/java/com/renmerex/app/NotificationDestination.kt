/*
 * Accepts a notification link only when, resolved against the stored server address, it keeps the
 * same scheme, host and port; otherwise it returns null.
 */
package com.renmerex.app

import java.net.URI

object NotificationDestination {
    fun resolve(server: String, target: String?): String? = try {
        val base = URI(server)
        val candidate = base.resolve(target?.ifEmpty { null } ?: server).normalize()
        val sameOrigin = candidate.userInfo == null &&
            candidate.host != null &&
            base.host != null &&
            base.scheme.equals(candidate.scheme, ignoreCase = true) &&
            base.host.equals(candidate.host, ignoreCase = true) &&
            port(base) == port(candidate)
        if (sameOrigin) candidate.toASCIIString() else null
    } catch (_: Exception) {
        null
    }

    private fun port(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }
}
