package kr.prinevia.keenhear.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * 10-band parametric-peaking EQ (transposed Direct-Form-II biquads). Lock-free params
 * (main thread writes triple-buffered coeffs + one atomic flip; the render
 * thread only reads). filter state is render-thread private.
 */
class Equalizer {

    /**
     * Index of the coefficient buffer the render thread reads; only rebuild flips it, after
     * filling a buffer that is neither active nor still being read by the render thread.
     */
    @Volatile private var activeBuffer = 0
    @Volatile private var readBuffer = 0
    private val coefBuffers = Array(3) { FloatArray(bandCount * 5) }
    @Volatile private var activeBands = 0
    /**
     * Two delay values per band per channel, at (c * bandCount + b) * 2, sized for all bands even
     * when some are skipped.
     */
    private val state = FloatArray(bandCount * maxChannels * 2)

    /** main-thread-only mirror of what the EQ is currently configured with */
    var gains: List<Float> = List(bandCount) { 0f }
        private set
    var enabled: Boolean = false
        private set
    @Volatile private var enabledRT = false

    var sampleRate: Double = 48000.0
        private set

    /** any combination; nulls keep current values. clamps ±12 dB. rebuilds + flips. */
    fun configure(sampleRate: Double? = null, gains: List<Float>? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        // A list of any other length is ignored and the previous gains stay in place.
        if (gains != null && gains.size == bandCount) {
            this.gains = gains.map { it.coerceIn(gainMin, gainMax) }
        }
        enabled?.let { this.enabled = it }
        rebuild()
    }

    private fun rebuild() {
        // Only one thread should call configure, or two rebuilds would fill the same inactive
        // buffer.
        val next = (0 until 3).first { it != activeBuffer && it != readBuffer }
        val buf = coefBuffers[next]   // write a buffer the render thread is not using
        val fs = sampleRate.toFloat()
        var bands = 0
        for (i in 0 until bandCount) {
            val freq = frequencies[i]
            // Kept bands are packed to the front, so a skip shifts later bands down a slot. At 32
            // kHz the limit is 14400 Hz, so the 16 kHz band is dropped and 9 bands run.
            if (freq >= 0.45f * fs) continue    // bands at/above 0.45·fs → skip
            // Peaking-filter amplitude, 10^(dB/40): +12 dB gives A ≈ 1.995, 0 dB gives A = 1.
            val A = Math.pow(10.0, (gains[i] / 40).toDouble()).toFloat()
            val w0 = (2f * PI.toFloat()) * freq / fs
            val sinw = sin(w0.toDouble()).toFloat()
            val cosw = cos(w0.toDouble()).toFloat()
            val alpha = sinw / (2f * 1.2f)       // Q = 1.2
            val a0 = 1f + alpha / A
            val o = bands * 5                    // [b0/a0, b1/a0, b2/a0, a1/a0, a2/a0]
            // With A = 1 the numerator equals the denominator, so a 0 dB band passes the signal
            // through unchanged.
            buf[o + 0] = (1f + alpha * A) / a0
            buf[o + 1] = (-2f * cosw) / a0
            buf[o + 2] = (1f - alpha * A) / a0
            buf[o + 3] = (-2f * cosw) / a0
            buf[o + 4] = (1f - alpha / A) / a0
            bands++
        }
        activeBands = bands
        activeBuffer = next                      // atomic flip
        // All-zero gains turn processing off entirely, since every band would be unity anyway.
        enabledRT = enabled && gains.any { it != 0f }
    }

    /** zero delay lines. */
    fun resetState() { state.fill(0f) }

    /** RT-safe: zero alloc/locks. early-outs when off/0dB. ch capped at 2. */
    fun process(buf: FloatArray, frames: Int, channels: Int) {
        if (!enabledRT) return
        readBuffer = activeBuffer
        val coeffs = coefBuffers[readBuffer]
        val bands = activeBands
        val ch = minOf(channels, maxChannels)
        for (c in 0 until ch) {
            for (b in 0 until bands) {
                val ci = b * 5
                val b0 = coeffs[ci]; val b1 = coeffs[ci + 1]; val b2 = coeffs[ci + 2]
                val a1 = coeffs[ci + 3]; val a2 = coeffs[ci + 4]
                // Stride is bandCount, not the active count, so slots stay fixed per band index.
                val si = (c * bandCount + b) * 2
                var z1 = state[si]; var z2 = state[si + 1]
                // Interleaved: start at channel c and step by the full channel count, so channels
                // past maxChannels stay untouched.
                var idx = c
                for (i in 0 until frames) {
                    val x0 = buf[idx]
                    val y = b0 * x0 + z1
                    z1 = b1 * x0 - a1 * y + z2
                    z2 = b2 * x0 - a2 * y
                    buf[idx] = y
                    idx += channels
                }
                // flush denormals to zero
                state[si] = if (abs(z1) < 1e-20f) 0f else z1
                state[si + 1] = if (abs(z2) < 1e-20f) 0f else z2
            }
        }
    }

    class Preset(val name: String, val gains: List<Float>)

    companion object {
        /** band center frequencies (Hz) */
        val frequencies = floatArrayOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f)
        val bandCount = frequencies.size
        /**
         * The limits configure clamps each gain to.
         */
        const val gainMin = -12f
        const val gainMax = 12f

        /** fixed channel ceiling for the filter state */
        const val maxChannels = 2

        /**
         * Each preset lists exactly bandCount gains; configure ignores a list of any other length.
         */
        val presets: List<Preset> = listOf(
            p("플랫", 0,0,0,0,0,0,0,0,0,0),
            p("어쿠스틱", 5,5,4,1,2,2,3,4,3,2),
            p("클래식", 5,4,3,2,-1,-1,0,2,3,4),
            p("댄스", 6,7,5,0,2,4,5,4,3,0),
            p("일렉트로닉", 4,4,1,0,-2,2,1,1,4,5),
            p("힙합", 5,4,1,3,-1,-1,1,-1,2,3),
            p("재즈", 4,3,1,2,-2,-2,0,1,3,4),
            p("라틴", 4,3,0,0,-2,-2,-2,0,3,4),
            p("팝", -2,-1,0,2,4,4,2,0,-1,-2),
            p("R&B", 3,7,6,1,-2,-2,2,3,3,4),
            p("록", 5,4,3,1,-1,-1,1,3,4,5),
            p("메탈", 6,4,0,0,-1,0,3,5,6,4),
            p("라운지", -3,-2,-1,1,4,2,0,-2,2,1),
            p("보컬 강조", -2,-3,-3,1,4,4,3,2,0,-2),
            p("팟캐스트/대화", -5,-4,-1,2,4,5,4,2,0,-3),
            p("베이스 부스트", 6,5,4,2,0,0,0,0,0,0),
            p("베이스 감소", -6,-5,-4,-2,0,0,0,0,0,0),
            p("트레블 부스트", 0,0,0,0,0,1,2,4,5,6),
            p("트레블 감소", 0,0,0,0,0,-1,-2,-4,-5,-6),
            p("라우드니스", 6,4,0,0,-2,0,-1,-5,5,1),
            p("작은 스피커", 5,4,3,2,1,0,-1,-2,-3,-4),
            p("심야 (다이내믹 완화)", -3,-2,0,1,2,2,1,0,-1,-2),
        )

        private fun p(name: String, vararg g: Int) = Preset(name, g.map { it.toFloat() })

        /**
         * Exact float equality: only gains identical to a preset match, and anything edited
         * returns null.
         */
        fun presetName(gains: List<Float>): String? = presets.find { it.gains == gains }?.name
    }
}
