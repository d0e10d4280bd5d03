/*
 * Robolectric tests that drive MainActivity through Screen. They cover the splash handing over to
 * the connect screen, UDP beacons on port 41234 loading the PC they name, the search ending with a
 * notice, searching again, typed-address rules and USB mode. Discovery runs on its own thread, so
 * several tests poll in real time through Screen.waitFor rather than only advancing the looper
 * clock.
 */
package com.evvirio.gamepad

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.net.DatagramSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Status texts are compared exactly, so any wording change in the app must be copied here.
     */
    private val searching = "Searching for your PC…"
    private val notFound = "No PC found — enter the address manually, or try USB mode."
    /**
     * JUnit builds a new instance for each test, so every test starts a fresh activity.
     */
    private val screen = Screen()

    /**
     * Screen.close skips an activity that is already destroyed, so tests that close it themselves
     * still pass here.
     */
    @After fun close() = screen.close()

    @Test fun launchShowsSplashThenConnectScreenAndCloseStopsAll() {
        val flags = screen.activity.window.attributes.flags
        // Infix and binds tighter than !=, so this tests the masked bit.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // The splash is found as the parent of its first text, and its children are read in order.
        val splash = screen.view("ZQ").parent as ViewGroup
        assertEquals(listOf("ZQ", "S T U D I O S", "A P E X   G A M E P A D"),
            (0 until splash.childCount).map { (splash.getChildAt(it) as TextView).text.toString() })
        assertTrue(splash.isShown)

        // This advances the looper's clock by 2.5 s without real waiting, which is enough for the
        // splash to leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertFalse(splash.isShown)
        for (text in listOf("APEX GAMEPAD", searching, "Connect", "USB mode — localhost:8000", "Search again")) {
            assertTrue(text, screen.view(text).isShown)
        }
        assertTrue(screen.view("Phone and PC on the same Wi-Fi / LAN. If nothing is found in 5 seconds, type the PC address below — or use USB mode after running adb reverse on the PC.").isShown)
        assertTrue(screen.addressField.isShown)
        assertEquals(View.GONE, screen.webView.visibility)
        assertNotNull(screen.native)

        val webView = screen.webView
        // Closing must destroy the WebView and release the discovery socket.
        screen.close()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // Binding 41234 throws if the app still holds the port, so this line checks that discovery
        // let it go.
        DatagramSocket(41234).close()
    }

    @Test fun beaconFindsPcAndLoadsIt() {
        // The beacon is resent for up to 3 s of real time until a page loads.
        assertTrue(screen.beaconUntilLoaded("""{"service":"apex-gamepad","port":8124}"""))
        // The host is the packet's sender, which is loopback, and the port comes from the beacon
        // text.
        assertTrue(screen.status.startsWith("Found PC at 127.0.0.1:8124"))
        assertEquals("http://127.0.0.1:8124", screen.loadedUrl)
        assertEquals(View.VISIBLE, screen.webView.visibility)
    }

    @Test fun otherPacketsAreIgnoredAndSearchEndsWithNoPcFound() {
        // Seven seconds of real time covers the 5 s search. The refused beacons are resent on each
        // poll, and none of them may end it.
        val ended = screen.waitFor(7000) {
            for (text in listOf("""{"service":"other","port":8124}""", "APEX_GAMEPAD:0", "hello")) screen.beacon(text)
            screen.status != searching
        }
        assertTrue(ended)
        assertEquals(notFound, screen.status)
        assertNull(screen.loadedUrl)
    }

    @Test fun searchAgainAfterTimeoutFindsBeacon() {
        // The search has to time out first, so that clicking restarts a search that has finished.
        assertTrue(screen.waitFor(7000) { screen.status == notFound })
        screen.click("Search again")
        assertEquals(searching, screen.status)
        assertTrue(screen.beaconUntilLoaded("APEX_GAMEPAD_SERVER:8124"))
        assertEquals("http://127.0.0.1:8124", screen.loadedUrl)
    }

    @Test fun searchAgainDuringSearchKeepsSearchingAndFindsBeacon() {
        // After 1 s and then 2 s more, the status must still read searching, so clicking during a
        // search neither ends it nor shows the notice.
        assertFalse(screen.waitFor(1000) { screen.status != searching })
        screen.click("Search again")
        assertFalse(screen.waitFor(2000) { screen.status != searching })
        assertTrue(screen.beaconUntilLoaded("APEX_GAMEPAD:8124"))
        assertEquals("http://127.0.0.1:8124", screen.loadedUrl)
    }

    @Test fun connectLoadsTypedAddress() {
        screen.addressField.setText("http://127.0.0.9:9000/pad")
        screen.click("Connect")
        // The path /pad is dropped, and the host and port are kept.
        assertEquals("http://127.0.0.9:9000", screen.loadedUrl)
        assertEquals(View.VISIBLE, screen.webView.visibility)
    }

    @Test fun addressRules() {
        screen.addressField.setText("   ")
        screen.click("Connect")
        // Blank input loads nothing and only shows a hint.
        assertEquals("Type your PC address first — e.g. 192.168.1.5:8000", screen.status)
        assertNull(screen.loadedUrl)
        screen.addressField.setText("https://localhost/pad")
        screen.click("Connect")
        // https becomes http, the path is dropped, and a missing port defaults to 8000.
        assertEquals("http://localhost:8000", screen.loadedUrl)
    }

    @Test fun usbModeLoadsLocalhost() {
        screen.click("USB mode — localhost:8000")
        // The button says localhost, but the URL loaded uses 127.0.0.1.
        assertEquals("http://127.0.0.1:8000", screen.loadedUrl)
    }
}
