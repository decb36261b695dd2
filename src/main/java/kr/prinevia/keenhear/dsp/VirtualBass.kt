/*
 * Adds synthesised bass harmonics. Each chunk is downmixed to mono and passed through two 80 Hz
 * band-pass stages. It is then rectified and soft-clipped to create harmonics, filtered to the
 * 110–450 Hz range, scaled by amount and added to every channel. When cutSubBass is set, a 70 Hz
 * high-pass first removes low bass from the main signal. configure must precede process so the
 * filters are designed for the sample rate.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 베이스 보강 (missing fundamental): 저역 대역을 비선형 처리해 배음을 합성한다. */
class VirtualBass(private val maxFrames: Int = 4096) {
    var sampleRate: Double = 48_000.0
        private set
    var amount: Float = 0.5f
        private set
    var cutSubBass: Boolean = false
        private set
    var enabled: Boolean = false
        private set
    @Volatile private var enabledRT = false

    private val bandIn = BiquadChain(2, 1).apply { bypass = false }
    private val bandOut = BiquadChain(2, 1).apply { bypass = false }
    private val hpMain = BiquadChain(1, 2).apply { bypass = false }
    private var gainRT = 0f
    private var cutRT = false
    /**
     * Scratch buffer allocated once, so process never allocates; it limits chunk length.
     */
    private val mono = FloatArray(maxFrames)

    fun configure(
        sampleRate: Double? = null,
        amount: Float? = null,
        cutSubBass: Boolean? = null,
        enabled: Boolean? = null,
    ) {
        sampleRate?.let { this.sampleRate = it }
        amount?.let { this.amount = max(0f, min(it, 1f)) }
        cutSubBass?.let { this.cutSubBass = it }
        enabled?.let { this.enabled = it }

        bandIn.set(listOf(BiquadType.BandPass(80f, 1f), BiquadType.BandPass(80f, 1f)), this.sampleRate)
        bandOut.set(listOf(BiquadType.HighPass(110f), BiquadType.LowPass(450f)), this.sampleRate)
        hpMain.set(listOf(BiquadType.HighPass(70f)), this.sampleRate)
        // Amount 1 adds the harmonics at 1.5× gain.
        gainRT = this.amount * 1.5f
        cutRT = this.cutSubBass
        enabledRT = this.enabled
    }

    fun resetState() { bandIn.reset(); bandOut.reset(); hpMain.reset() }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        if (!enabledRT || channels < 1) return
        val g = gainRT
        var done = 0
        while (done < frames) {
            // Chunks of at most maxFrames; for example, 10000 frames with maxFrames 4096 run as
            // 4096, 4096 and 1808.
            val n = min(maxFrames, frames - done)
            val base = done * channels
            for (i in 0 until n) {
                var s = 0f
                for (c in 0 until channels) s += buf[base + i * channels + c]
                mono[i] = s / channels
            }
            bandIn.processMono(mono, n)
            for (i in 0 until n) {
                val x = mono[i]
                // sq is x clamped to ±0.25. With x = 0.1 the output is 0.08 + 0.08 = 0.16, but
                // with x = -0.1 it is 0.08 - 0.08 = 0, so small signals are half-wave rectified.
                val sq = max(-1f, min(1f, 4f * x)) * 0.25f
                mono[i] = 0.8f * abs(x) + 0.8f * sq
            }
            bandOut.processMono(mono, n)
            // Filtered in place before the harmonics are added, so the synthesised bass is not
            // cut.
            if (cutRT) hpMain.process(buf, n, channels, base)
            for (i in 0 until n) {
                val e = mono[i] * g
                for (c in 0 until channels) buf[base + i * channels + c] += e
            }
            done += n
        }
    }
}
