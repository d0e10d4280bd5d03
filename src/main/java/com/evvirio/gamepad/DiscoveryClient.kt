package com.evvirio.gamepad

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * Listens on UDP port 41234 for the desktop server's beacon so the phone can
 * find a PC on the same Wi-Fi/LAN without typing an address.
 *
 * Accepted beacon formats, JSON or plain text:
 *   {"service":"apex-gamepad","port":8000}   (JSON)
 *   APEX_GAMEPAD_SERVER:8000 or APEX_GAMEPAD:8000   (plain text)
 */
class DiscoveryClient(
    private val onFound: (host: String, port: Int) -> Unit,
    private val onTimeout: () -> Unit
) {
    @Volatile var stopped = false
    @Volatile private var socket: DatagramSocket? = null

    fun start(timeoutMs: Long = 5000) {
        Thread { listen(timeoutMs) }.apply { isDaemon = true }.start()
    }

    private fun listen(timeoutMs: Long) {
        try {
            val socket = DatagramSocket(41234).also { this.socket = it }
            socket.soTimeout = 1000
            val buf = ByteArray(1024)
            val deadline = System.currentTimeMillis() + timeoutMs

            while (!stopped && System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val text = String(packet.data, 0, packet.length).trim()
                val host = packet.address?.hostAddress ?: continue
                val port = parseBeacon(text)
                if (port != null) {
                    stopped = true
                    onFound(host, port)
                    return
                }
            }
            if (!stopped) onTimeout()
        } catch (e: Exception) {
            if (!stopped) onTimeout()
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    fun stop() {
        stopped = true
        // Closing the socket frees port 41234 at once, so a new search can bind it.
        socket?.close()
    }

    companion object {
        /** Parse a JSON ('service':'apex-gamepad') or plain-text 'APEX_GAMEPAD_SERVER:<port>' / 'APEX_GAMEPAD:<port>' beacon. */
        fun parseBeacon(text: String): Int? {
            val t = text.trim()
            if (t.startsWith("{")) {
                return try {
                    val obj = JSONObject(t)
                    if (obj.optString("service") == "apex-gamepad") {
                        obj.optInt("port", 0).takeIf { it != 0 }
                    } else null
                } catch (_: Exception) {
                    null
                }
            }
            for (prefix in listOf("APEX_GAMEPAD_SERVER:", "APEX_GAMEPAD:")) {
                if (t.startsWith(prefix)) {
                    return t.removePrefix(prefix).trim().toIntOrNull()?.takeIf { it != 0 }
                }
            }
            return null
        }
    }
}
