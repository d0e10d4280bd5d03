/*
 * Checks that parseBeacon returns null for foreign or malformed beacons: another service, port 0,
 * a missing port, cut-off JSON, a prefixed port of 0 or text, and an unknown prefix.
 */
package com.evvirio.gamepad

import com.evvirio.gamepad.DiscoveryClient.Companion.parseBeacon
import org.junit.Assert.assertNull
import org.junit.Test

/** The accepted forms are found through MainActivity's own search in MainActivityTest. */
class DiscoveryClientTest {
    @Test fun beaconsThatAreRefused() {
        val refused = listOf(
            """{"service":"other","port":8000}""", """{"service":"apex-gamepad","port":0}""",
            """{"service":"apex-gamepad"}""", """{"service":"apex-gamepad",""",
            "APEX_GAMEPAD_SERVER:0", "APEX_GAMEPAD:x", "PC:8000"
        )
        // Passing the text as the message names whichever beacon was wrongly accepted.
        for (text in refused) assertNull(text, parseBeacon(text))
    }
}
