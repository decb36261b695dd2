/*
 * Applies a stereo virtual-speaker effect to an interleaved audio buffer. configure stores
 * settings and, on the first call or after a rate or azimuth change, rebuilds the filter: it looks
 * up the HRTF measurement for the azimuth, resamples it from 44100 Hz, normalizes it and loads it
 * into the convolver slot that is not in use. process reads only the volatile copies of enabled
 * and mix. It convolves the buffer in chunks of at most maxFrames and blends the result with a
 * delayed dry copy.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Virtual-speaker processor.  Convolves the stereo stream with the HRTF
 * impulse response pair measured for the chosen speaker azimuth and blends
 * the result with the delayed dry signal.
 */
class VirtualSpeaker(private val maxFrames: Int = 4096) {

    var enabled: Boolean = false
        private set

    var azimuth: Int = 30
        private set

    var mix: Float = 1.0f
        private set

    var sampleRate: Double = 48000.0
        private set

    private val conv = StereoMatrixConvolver(maxTaps, block, 2)
    private val dryDelay = StereoDelay(block)

    /**
     * Scratch buffers for interleaved stereo (two floats per frame), so process never allocates.
     */
    private val dry = FloatArray(maxFrames * 2)
    private val chunk = FloatArray(maxFrames * 2)

    /**
     * process reads these copies, which configure writes, so a change made on another thread
     * becomes visible to process.
     */
    @Volatile private var enabledRT: Boolean = false
    @Volatile private var mixRT: Float = 1f
    private var builtSlots = 0

    fun configure(
        sampleRate: Double? = null,
        azimuth: Int? = null,
        mix: Float? = null,
        enabled: Boolean? = null
    ) {
        var rebuild = false
        sampleRate?.let { if (it != this.sampleRate) { this.sampleRate = it; rebuild = true } }
        azimuth?.let { if (it != this.azimuth) { this.azimuth = it; rebuild = true } }
        mix?.let {
            this.mix = it.coerceIn(0f, 1f)
            mixRT = this.mix
        }
        enabled?.let { this.enabled = it }
        // Changing only mix or enabled never rebuilds. If HRTFData.all is empty, builtSlots stays
        // 0 and every later call tries again.
        if (rebuild || builtSlots == 0) rebuildFilters()
        // Set after the rebuild, so enabling the effect never starts processing before a filter is
        // loaded.
        enabledRT = this.enabled
    }

    private fun rebuildFilters() {
        val measurement = HRTFData.all.firstOrNull { it.azimuth == azimuth }
            ?: HRTFData.all.firstOrNull()
            ?: return
        val ipsi = resample(measurement.ipsi, 44100.0, sampleRate)
        val contra = resample(measurement.contra, 44100.0, sampleRate)
        // Taps are capped at 512. copyOf pads the shorter response with zeros.
        val taps = min(maxTaps, max(ipsi.size, contra.size))
        val h0 = ipsi.copyOf(taps)
        val h1 = contra.copyOf(taps)
        // Normalize the filter pair to unit energy of the summed response.
        var energy = 0.0
        for (i in 0 until taps) {
            val s = h0[i] + h1[i]
            energy += (s * s).toDouble()
        }
        // For example, a summed energy of 4 gives g = 0.5. Zero energy leaves the gain at 1.
        val g = if (energy > 0) (1.0 / sqrt(energy)).toFloat() else 1f
        for (i in 0 until taps) { h0[i] *= g; h1[i] *= g }

        // Build into the inactive slot, then switch to it.
        val slot = if (builtSlots == 0) 0 else 1 - conv.activeSlot
        conv.setSlot(slot, h0, h1, h1, h0)
        conv.activeSlot = slot
        builtSlots++
    }

    fun resetState() { conv.reset(); dryDelay.reset() }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // Buffers that are not stereo pass through unchanged.
        if (!enabledRT || channels != 2) return
        val wet = mixRT
        val dryAmt = 1f - wet
        var done = 0
        while (done < frames) {
            val n = min(maxFrames, frames - done)
            val off = done * 2
            System.arraycopy(buf, off, dry, 0, n * 2)
            dryDelay.process(dry, n)
            // A buffer that fits in one chunk is convolved in place. Otherwise each chunk is
            // copied to offset 0 of chunk and back.
            if (done == 0 && n == frames) {
                conv.process(buf, n)
            } else {
                System.arraycopy(buf, off, chunk, 0, n * 2)
                conv.process(chunk, n)
                System.arraycopy(chunk, 0, buf, off, n * 2)
            }
            for (i in 0 until n * 2) {
                // With wet 0.25, the output is 0.25 × convolved + 0.75 × delayed dry.
                buf[off + i] = buf[off + i] * wet + dry[i] * dryAmt
            }
            done += n
        }
    }

    companion object {
        const val maxTaps = 512
        const val block = 128
        val azimuths: List<Int> get() = HRTFData.azimuths

        fun resample(h: FloatArray, srcRate: Double, dstRate: Double): FloatArray {
            // Returns the same array, not a copy.
            if (srcRate == dstRate) return h
            val ratio = srcRate / dstRate
            // For 44100 to 48000 Hz, ratio is 0.91875, so 512 input taps give ceil(557.28) = 558
            // outputs.
            val n = ceil(h.size / ratio).toInt()
            // When the target rate is lower, the cutoff drops below 1 to band-limit before
            // decimating.
            val cutoff = min(1.0, 1.0 / ratio)
            val half = 16
            val out = FloatArray(n)
            for (i in 0 until n) {
                val pos = i * ratio
                val center = floor(pos).toInt()
                var acc = 0.0
                for (k in center - half..center + half) {
                    if (k < 0 || k >= h.size) continue
                    val t = pos - k
                    val sinc = if (t == 0.0) 1.0 else {
                        val arg = PI * t * cutoff
                        sin(arg) / arg
                    }
                    // The Hann window reaches zero at |t| = 17, so the outermost taps at ±16 still
                    // carry some weight.
                    val window = 0.5 + 0.5 * cos(PI * t / (half + 1))
                    acc += h[k] * sinc * cutoff * window
                }
                out[i] = acc.toFloat()
            }
            return out
        }
    }
}
