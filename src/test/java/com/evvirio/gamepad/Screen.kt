package com.evvirio.gamepad

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android starts it, driven through the views that it builds. */
class Screen {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val views: List<View> get() = flatten(activity.window.decorView)
    val webView: WebView get() = views.filterIsInstance<WebView>().single()
    val addressField: EditText get() = views.filterIsInstance<EditText>().single()
    val native: WebAppInterface get() = shadowOf(webView).getJavascriptInterface("AndroidNative") as WebAppInterface
    val loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

    /** The status line, the one below the title. */
    val status: String
        get() {
            val texts = views.filterIsInstance<TextView>()
            return texts[texts.indexOfFirst { it.text == "APEX GAMEPAD" } + 1].text.toString()
        }

    fun view(text: String): TextView = views.filterIsInstance<TextView>().single { it.text == text }

    fun click(label: String) {
        view(label).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds or [ms] of real time pass: discovery has its own thread. */
    fun waitFor(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    /** What the desktop server does: a beacon to this machine's discovery port. */
    fun beacon(text: String) = DatagramSocket().use {
        val data = text.toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 41234))
    }

    /** Sends [text] until a page loads, as the server repeats its beacon. */
    fun beaconUntilLoaded(text: String) = waitFor(3000) { beacon(text); loadedUrl != null }

    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun flatten(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { flatten(v.getChildAt(it)) } else emptyList()
}
