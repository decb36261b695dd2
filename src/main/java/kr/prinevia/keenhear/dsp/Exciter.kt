package kr.prinevia.keenhear.dsp

/**
 * Exciter: brightens the upper mids by adding generated harmonics.
 * pre ~3k HPF → squared soft clip → post ~4.5k HPF → additive mix.
 */
class Exciter(private val maxFrames: Int = 4096) {
    private val pre = BiquadChain(1, 2).apply { bypass = false }
    private val post = BiquadChain(1, 2).apply { bypass = false }
    /**
     * Holds maxFrames interleaved stereo frames; longer buffers are processed in chunks of that
     * size.
     */
    private val scratch = FloatArray(maxFrames * 2) // RT-safe: pre-alloc @ init
    private var mixRT = 0f
    @Volatile private var enabledRT = false
    var amount: Float = 0.4f; private set
    var enabled = false; private set
    var sampleRate: Double = 48_000.0; private set

    fun configure(sampleRate: Double? = null, amount: Float? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        if (amount != null) this.amount = amount.coerceIn(0f, 1f)
        if (enabled != null) this.enabled = enabled

        pre.set(listOf(BiquadType.HighPass(3000f)), this.sampleRate) // channels 1+2 identical
        post.set(listOf(BiquadType.HighPass(4500f)), this.sampleRate)
        // amount 1 adds the harmonic signal at half level.
        mixRT = this.amount * 0.5f
        enabledRT = this.enabled
    }

    fun resetState() { pre.reset(); post.reset() }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // Anything other than stereo passes through unchanged.
        if (!enabledRT || channels != 2) return // stereo-only
        val mix = mixRT
        var off = 0
        while (off < frames) {
            val n = minOf(maxFrames, frames - off)
            val len = n * 2 // interleaved stereo; base index = off*2
            System.arraycopy(buf, off * 2, scratch, 0, len)
            pre.process(scratch, n, 2)
            // drive ×4, clamped to ±1.5, then squared → even harmonics
            for (i in 0 until len) {
                val x = (4f * scratch[i]).coerceIn(-1.5f, 1.5f)
                // Output lies in [0, 1.35] and is never negative; the post high-pass removes that
                // DC offset.
                scratch[i] = 0.6f * x * x // even-harmonic generator, scaled by 0.6
            }
            post.process(scratch, n, 2)
            // Added on top of the dry signal, which is never attenuated.
            for (i in 0 until len) buf[(off * 2) + i] += mix * scratch[i]
            off += n
        }
    }
}
