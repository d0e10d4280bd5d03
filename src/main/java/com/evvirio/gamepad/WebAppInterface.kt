/*
 * Exposes haptic feedback and server navigation to JavaScript running in a WebView. Single
 * vibrations use predefined effects when the API level allows, and otherwise fall back to fixed
 * durations and amplitudes. For continuous rumble, vibrateRumble stores two motor strengths in
 * shared fields and posts a runnable on the handler. That runnable plays one waveform cycle and
 * reposts itself until the strengths are zero or vibrateCancel removes it. loadServer also goes
 * through the handler so the WebView is driven on the handler's thread.
 */
package com.evvirio.gamepad

import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface
import android.webkit.WebView

class WebAppInterface(private val vibrator: Vibrator?, private val handler: Handler, private val webView: WebView) {

    /**
     * Motor strength from 0 to 255. The fields are volatile because the JavaScript bridge writes
     * them and the handler's runnable reads them.
     */
    @Volatile private var rumbleLeft = 0
    @Volatile private var rumbleRight = 0
    private val rumbleRunnable = object : Runnable {
        override fun run() {
            val v = vibrator ?: return
            if (!v.hasVibrator()) return
            val left = rumbleLeft
            val right = rumbleRight
            // The loop ends here by not reposting once both strengths are zero.
            if (left <= 0 && right <= 0) return
            val timings: LongArray
            val amps: IntArray
            val cycleMs: Long
            // For example, left 100 and right 200 give timings [0,50,50,50] with amplitudes
            // [0,200,100,0]. That is a 50 ms right pulse, then a 50 ms left pulse, then a pause,
            // repeating every 150 ms.
            when {
                // Ambos: pulsos alternados direito/esquerdo
                left > 0 && right > 0 -> { timings = longArrayOf(0, 50, 50, 50); amps = intArrayOf(0, right, left, 0); cycleMs = 150L }
                // Só esquerdo: pulso único longo
                left > 0 -> { timings = longArrayOf(0, 180); amps = intArrayOf(0, left); cycleMs = 180L }
                // Só direito: pulsos curtos
                else -> { timings = longArrayOf(0, 35, 35, 35, 35); amps = intArrayOf(0, right, 0, right, 0); cycleMs = 140L }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once; the repeating comes from the
                // repost below.
                v.vibrate(VibrationEffect.createWaveform(timings, amps, -1))
            } else {
                // Below API 26 amplitude cannot be set, so the device buzzes at fixed strength for
                // the whole cycle.
                @Suppress("DEPRECATION")
                v.vibrate(cycleMs)
            }
            // Each cycle reads the strengths again, so new values from vibrateRumble take effect
            // on the next pass.
            handler.postDelayed(this, cycleMs)
        }
    }

    @JavascriptInterface
    fun vibrate(durationMs: Int) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(durationMs.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(durationMs.toLong())
        }
    }

    // Padrões avançados (Android 10+, API 29) — fallback para duração equivalente
    private fun vibrateEffect(effect: VibrationEffect) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        v.vibrate(effect)
    }

    @JavascriptInterface
    fun vibrateClick() {
        // Below API 29 this falls back to a plain 10 ms default-amplitude vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            vibrateEffect(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        else vibrate(10)
    }

    @JavascriptInterface
    fun vibrateTick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            vibrateEffect(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        else vibrate(8)
    }

    @JavascriptInterface
    fun vibrateHeavy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            vibrateEffect(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
        else vibrateOneShot(30, 200)
    }

    @JavascriptInterface
    fun vibrateThud() {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // Composition primitives need API 30; older devices get 120 ms at amplitude 220.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            v.vibrate(VibrationEffect.startComposition()
                .addPrimitive(VibrationEffect.Composition.PRIMITIVE_THUD, 1.0f)
                .compose())
        } else vibrateOneShot(120, 220)
    }

    @JavascriptInterface
    fun vibrateOneShot(ms: Int, amplitude: Int) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // Out-of-range input such as 0 or 300 is clamped to 1 or 255.
        val amp = amplitude.coerceIn(1, 255)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(ms.toLong(), amp))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(ms.toLong())
        }
    }

    @JavascriptInterface
    fun vibrateRumble(left: Int, right: Int) {
        // Removing any pending run first keeps a single loop alive even when this is called
        // repeatedly.
        handler.removeCallbacks(rumbleRunnable)
        rumbleLeft = left.coerceIn(0, 255)
        rumbleRight = right.coerceIn(0, 255)
        // Zero on both motors is treated as a stop request.
        if (rumbleLeft <= 0 && rumbleRight <= 0) { vibrateCancel(); return }
        handler.post(rumbleRunnable)
    }

    @JavascriptInterface
    fun vibrateCancel() {
        handler.removeCallbacks(rumbleRunnable)
        rumbleLeft = 0; rumbleRight = 0
        vibrator?.cancel()
    }

    @JavascriptInterface
    fun isNative(): Boolean {
        return true
    }

    @JavascriptInterface
    fun loadServer(ip: String, port: Int) {
        handler.post { webView.loadUrl("http://$ip:$port") }
    }
}
