/*
 * Tests that holding the phone upright turns the crosstalk canceller off on the built-in speakers
 * while leaving the user's switch on, and that landscape restores it only after a settling delay.
 * PostureApp installs a fake accelerometer before the app's own startup so the sensor exists when
 * the app looks for it, and tilt then feeds it gravity readings.
 */
package kr.prinevia.keenhear.audio

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import java.time.Duration
import kr.prinevia.keenhear.KeenhearApp
import kr.prinevia.keenhear.TestHost.app
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.dsp.OutputClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Gives the device an accelerometer before the app starts. KeenhearApp is final, so this runs the
 * app's own onCreate on a KeenhearApp over this application's base context.
 */
class PostureApp : Application() {
    override fun onCreate() {
        super.onCreate()
        shadowOf(getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // attachBaseContext is protected, hence the reflective call, and it runs before onCreate
        // as the platform would order them.
        val keenhear = KeenhearApp()
        ReflectionHelpers.callInstanceMethod<Any>(keenhear, "attachBaseContext",
            ClassParameter.from(Context::class.java, baseContext))
        keenhear.onCreate()
    }
}

/** Posture gating the speaker crosstalk canceller (this class's only test: the sensor listener is per test). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PostureApp::class)
class PostureTest {
    /**
     * Sends one accelerometer event, in m/s² along x, y and z, to every listener registered with
     * the shadow sensor manager.
     */
    private fun tilt(x: Float, y: Float, z: Float) {
        val sm = app.getSystemService(SensorManager::class.java)!!
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor!!).setValues(floatArrayOf(x, y, z)).setTimestamp(System.nanoTime()).build())
    }

    /**
     * Advances only the fake main-looper clock, so delayed work runs once its time is reached.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun portraitOnTheSpeakerHoldsTheCrosstalkCancellerOff() {
        val s = Settings.shared
        assertEquals(OutputClass.BUILT_IN_SPEAKERS, s.outputDetection.kind)
        s.taEnabled = true
        assertFalse(s.transauralHeldOff)

        tilt(0f, 9.8f, 0.5f) // upright: speakers above each other
        assertTrue(s.transauralHeldOff)
        assertTrue(s.postureNote!!.contains("세로"))
        // Held off means the chain's strength is forced to 0 while taEnabled stays untouched.
        assertEquals(0f, Transport.chain.transaural.params.strength)
        assertTrue(s.taEnabled) // the user's switch is left on

        tilt(9.8f, 0f, 0.5f) // landscape: released only after it settles
        // Still held at 400 ms but released by 700 ms, so the settle delay lies between the two.
        idle(400)
        assertTrue(s.transauralHeldOff)
        idle(300)
        assertFalse(s.transauralHeldOff)
        assertTrue(s.postureNote!!.contains("가로"))
        assertEquals(s.taStrength, Transport.chain.transaural.params.strength)
    }
}
