/*
 * Widens or narrows a stereo image by scaling the side signal, half the L-R difference, and
 * rebuilding left and right as mid plus or minus side. configure clamps the settings and copies
 * them into the fields process reads. process works in chunks of up to maxFrames so the data fits
 * its scratch arrays.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.max
import kotlin.math.min

class StereoWidth(private val maxFrames: Int = 4096) {
    var enabled = false; private set
    @Volatile private var enabledRT = false
    var width = 1.0f; private set
    var bassMonoHz = 150f; private set
    var sampleRate = 48000.0; private set
    private var widthRT = 1.0f

    private val hp = BiquadChain(1, 1).also { it.bypass = false }
    private val side = FloatArray(maxFrames)
    private val sideHP = FloatArray(maxFrames)

    fun configure(sampleRate: Double? = null, width: Float? = null, bassMonoHz: Float? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        // Width runs from 0 (mono) to 2, and the cutoff from 40 to 400 Hz.
        width?.let { this.width = max(0f, min(it, 2f)) }
        bassMonoHz?.let { this.bassMonoHz = max(40f, min(it, 400f)) }
        enabled?.let { this.enabled = it }
        hp.set(listOf(BiquadType.HighPass(this.bassMonoHz)), this.sampleRate)
        widthRT = this.width; enabledRT = this.enabled
    }

    fun resetState() { hp.reset() }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        if (!enabledRT || channels != 2) return
        val w = widthRT
        var i = 0
        while (i < frames) {
            val m = minOf(maxFrames, frames - i)
            val base = i * 2
            for (j in 0 until m) {
                // Example: L 1 and R 0 give side 0.5, and width 0 then yields 0.5 on both
                // channels.
                val s = (buf[base + j * 2] - buf[base + j * 2 + 1]) * 0.5f
                side[j] = s; sideHP[j] = s
            }
            if (w > 1f) hp.processMono(sideHP, m)
            for (j in 0 until m) {
                val L = buf[base + j * 2]; val R = buf[base + j * 2 + 1]
                val mid = (L + R) * 0.5f
                // Above 1, only the high-passed side is scaled, so side content below bassMonoHz
                // keeps its original level.
                val sOut = if (w <= 1f) side[j] * w
                           else side[j] - sideHP[j] + sideHP[j] * w
                buf[base + j * 2] = mid + sOut
                buf[base + j * 2 + 1] = mid - sOut
            }
            i += m
        }
    }
}
