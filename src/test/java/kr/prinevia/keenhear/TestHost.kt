/*
 * Builds test audio and drives the app's audio code without a device. sine feeds either process,
 * which runs PCM through Transport's processor, or writeWav, which wraps it in a file to import;
 * channel, rms and alignedDiff measure results, pumpUntil lets player threads and the fake looper
 * progress together, and a2dp with useOutputs change the outputs.
 */
package kr.prinevia.keenhear

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** Shared test plumbing: 44.1 kHz 16-bit stereo PCM, a WAV writer, the looper pump, audio outputs. */
object TestHost {
    const val RATE = 44100

    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Interleaved stereo sine; a channel switched off stays silent. */
    fun sine(frames: Int, amp: Double, left: Boolean = true, right: Boolean = true, hz: Double = 1000.0) =
        ShortArray(frames * 2) { i ->
            val on = if (i % 2 == 0) left else right
            // Sample i belongs to frame i/2, so both channels of a frame share one phase; amp 0.5
            // peaks near ±16383.
            if (on) (amp * 32767 * sin(2 * PI * hz * (i / 2) / RATE)).toInt().toShort() else 0
        }

    /** Runs PCM through Transport.dsp as ExoPlayer's sink does: configure, flush, queueInput, getOutput. */
    fun process(pcm: ShortArray): ShortArray {
        val p = Transport.dsp
        p.configure(AudioProcessor.AudioFormat(RATE, 2, C.ENCODING_PCM_16BIT))
        p.flush()
        val input = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())
        input.asShortBuffer().put(pcm)
        p.queueInput(input)
        // Only what the processor hands back after this single queueInput is collected.
        val out = p.output.order(ByteOrder.nativeOrder()).asShortBuffer()
        return ShortArray(out.remaining()).also { out.get(it) }
    }

    fun channel(x: ShortArray, c: Int) = ShortArray(x.size / 2) { x[it * 2 + c] }

    /**
     * Root mean square over indices from to the end; by default only the later half counts, e.g.
     * samples 500 to 999 of 1000.
     */
    fun rms(x: ShortArray, from: Int = x.size / 2) =
        sqrt((from until x.size).sumOf { x[it].toDouble() * x[it] } / (x.size - from))

    /** Largest sample difference of out against dry once out's delay (the limiter look-ahead) is taken off. */
    fun alignedDiff(dry: ShortArray, out: ShortArray): Int {
        // Tries lags of 0 to 300 samples and keeps the one with the smallest summed difference
        // over the first 2000, so out needs at least 2300 samples and no fewer than dry.
        val lag = (0..300).minBy { l -> (0 until 2000).sumOf { abs(out[it + l] - dry[it]) } }
        return (0 until dry.size - lag).maxOf { abs(out[it + lag] - dry[it]) }
    }

    fun writeWav(f: File, seconds: Double = 1.0): File {
        val pcm = sine((RATE * seconds).toInt(), 0.5, hz = 440.0)
        // A 44-byte header precedes the little-endian data; 0.5 s gives 22050 frames, 44100
        // samples and 88200 data bytes.
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
        // fmt chunk: size 16, PCM format 1, 2 channels, rate, 4 bytes per frame for byte rate and
        // block align, 16 bits.
        b.putInt(16).putShort(1).putShort(2).putInt(RATE).putInt(RATE * 4).putShort(4).putShort(16)
        b.put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        f.parentFile?.mkdirs(); f.writeBytes(b.array())
        return f
    }

    /** Advances fake and real time together (ExoPlayer loads on real threads) until done or the deadline. */
    fun pumpUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            // Each turn advances the fake clock 10 ms and sleeps 2 ms of real time, giving player
            // threads time to post work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return done()
    }

    fun a2dp(name: String): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build().also {
            // Writes the given name into the device's port object by reflection, as only the type
            // is set through the builder here.
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort"), "mName", name)
        }

    /**
     * Sets the output devices (none = Robolectric's built-in speaker route) and reports the route
     * change. Settings' router holds the first test's AudioManager: use in a class's only test.
     */
    fun useOutputs(vararg d: AudioDeviceInfo) {
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(d.toList())
        Settings.shared.routeChanged()
    }
}
