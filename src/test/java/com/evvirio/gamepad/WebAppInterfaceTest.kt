/*
 * Calls the AndroidNative object on MainActivity's WebView the way the page does, and checks what
 * Robolectric's shadow vibrator recorded. Effects are compared by their segment lists, which are
 * read from a static field of ShadowVibrator. Rumble tests step the main looper's clock to show
 * that a waveform is posted again after each cycle, and that cancel, a zero rumble or closing the
 * activity leaves nothing reposted. One test fakes SDK_INT to reach the pre-29 fallbacks.
 */
package com.evvirio.gamepad

import android.os.Build
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

/** The page's side: calls on the AndroidNative object that MainActivity's WebView carries. */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private val screen = Screen()
    private val native = screen.native
    /**
     * This is the shadow of the activity's own Vibrator, so isCancelled reflects calls made by
     * native.
     */
    private val vibrator = shadowOf(screen.activity.getSystemService(Vibrator::class.java))
    private val looper = shadowOf(Looper.getMainLooper())

    @After fun close() = screen.close()

    /** The steps of the waveform or one-shot that the vibrator played last. */
    private fun played() = ReflectionHelpers.getStaticField<List<*>>(ShadowVibrator::class.java, "vibrationEffectSegments").toList()

    /**
     * Only composed effects have segments, and every effect built here is one.
     */
    private fun steps(effect: VibrationEffect) = (effect as VibrationEffect.Composed).segments

    private fun assertPlayed(effect: VibrationEffect) = assertEquals(steps(effect), played())

    private fun assertOneShot(ms: Long, amplitude: Int) = assertPlayed(VibrationEffect.createOneShot(ms, amplitude))

    /** Plays the rumble waveform now and once more a cycle later, when the handler reposts it. */
    private fun assertRumble(timings: LongArray, amplitudes: IntArray) {
        // Runs any work the call queued before the first play is read.
        looper.idle()
        val waveform = steps(VibrationEffect.createWaveform(timings, amplitudes, -1))
        assertEquals(waveform, played())
        // Clears the recorded segments, so the next empty check sees only new plays.
        ShadowVibrator.reset()
        // With timings 0, 50, 50 and 50 the cycle is 150 ms. Nothing may play at 149 ms, and the
        // waveform plays again at exactly 150 ms.
        looper.idleFor(Duration.ofMillis(timings.sum() - 1))
        assertEquals(emptyList<Any>(), played())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(waveform, played())
    }

    private fun assertStopped() {
        assertTrue(vibrator.isCancelled)
        ShadowVibrator.reset()
        // A full second of looper time shows that no repost is still pending.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<Any>(), played())
    }

    @Test fun hapticsPlayTheEffectForTheApiLevel() {
        native.vibrate(40)
        assertOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
        native.vibrateOneShot(30, 120)
        assertOneShot(30, 120)
        native.vibrateClick()
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        native.vibrateTick()
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        native.vibrateHeavy()
        assertPlayed(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
        native.vibrateThud()
        assertPlayed(VibrationEffect.startComposition().addPrimitive(VibrationEffect.Composition.PRIMITIVE_THUD, 1.0f).compose())
    }

    /**
     * An amplitude of 0 rises to 1 and 300 falls to 255.
     */
    @Test fun oneShotAmplitudeIsKeptWithin1To255() {
        native.vibrateOneShot(30, 0)
        assertOneShot(30, 1)
        native.vibrateOneShot(30, 300)
        assertOneShot(30, 255)
    }

    @Test fun belowApi29EffectsFallBackToOneShots() {
        val sdk = Build.VERSION.SDK_INT
        // Faking SDK_INT as P (28) makes the code take its path for API levels below 29.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            native.vibrateClick()
            assertOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE)
            native.vibrateTick()
            assertOneShot(8, VibrationEffect.DEFAULT_AMPLITUDE)
            native.vibrateHeavy()
            assertOneShot(30, 200)
            native.vibrateThud()
            assertOneShot(120, 220)
        } finally {
            // SDK_INT is a static field and outlives this test, so it is restored even on failure.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /**
     * A new call replaces the running pattern. The second cycle is 140 ms, and a rumble of 0 and 0
     * cancels it.
     */
    @Test fun rumbleRepeatsWithNewestStrengthsUntilStopped() {
        native.vibrateRumble(100, 200)
        assertRumble(longArrayOf(0, 50, 50, 50), intArrayOf(0, 200, 100, 0))
        native.vibrateRumble(0, 90)
        assertRumble(longArrayOf(0, 35, 35, 35, 35), intArrayOf(0, 90, 0, 90, 0))
        native.vibrateRumble(0, 0)
        assertStopped()
    }

    @Test fun rumbleRules() {
        native.vibrateRumble(300, -5)
        // An over-range and a negative strength still give one 180 ms step at 255.
        assertRumble(longArrayOf(0, 180), intArrayOf(0, 255))
        native.vibrateCancel()
        assertStopped()
        native.vibrateRumble(0, 90)
        looper.idle()
        // Closing the activity also stops a running rumble.
        screen.close()
        assertStopped()
    }

    @Test fun pageTalksToApp() {
        assertTrue(native.isNative())
        // Idling gives any work loadServer queued on the main looper a chance to run before the
        // loaded URL is read.
        native.loadServer("127.0.0.5", 8123)
        looper.idle()
        assertEquals("http://127.0.0.5:8123", screen.loadedUrl)
    }
}
