/*
 * Checks NotificationDestination.resolve against an https server: same-origin paths and urls
 * resolve, empty or null gives the server itself, and anything else gives null.
 */
package com.renmerex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The same-origin rule that pushes and notification taps rest on. */
class NotificationDestinationTest {
    private val server = "https://renmerex.example"

    @Test
    fun sameOriginTargetsResolve() {
        // Dot segments are resolved.
        assertEquals("https://renmerex.example/a/c", NotificationDestination.resolve(server, "/a/b/../c"))
        // An absolute url keeps its spelling; an upper-case host and the explicit default port
        // still count as same origin.
        assertEquals("https://RENMEREX.example:443/x", NotificationDestination.resolve(server, "https://RENMEREX.example:443/x"))
        assertEquals(server, NotificationDestination.resolve(server, ""))
        assertEquals(server, NotificationDestination.resolve(server, null))
    }

    @Test
    fun otherOriginsAndBadTargetsYieldNull() {
        // Another scheme, another port, another host, user info, a non-web scheme and an
        // unparsable path each give null.
        assertNull(NotificationDestination.resolve(server, "http://renmerex.example/x"))
        assertNull(NotificationDestination.resolve(server, "https://renmerex.example:8443/x"))
        assertNull(NotificationDestination.resolve(server, "https://evil.example/x"))
        assertNull(NotificationDestination.resolve(server, "https://user@renmerex.example/x"))
        assertNull(NotificationDestination.resolve(server, "javascript:alert(1)"))
        assertNull(NotificationDestination.resolve(server, "https://renmerex.example/a b"))
    }
}
