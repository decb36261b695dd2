/*
 * Applies bass and treble shelving, then an optional mono fold-down, channel swap and balance, to
 * interleaved audio. configure clamps the settings, rebuilds the filter chain and derives the
 * per-channel gains and flags that process reads. Shelving runs for any channel count, and the
 * rest runs only for stereo.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.max
import kotlin.math.min

class ToneBalance {
    var bassDB = 0.0f; private set
    var trebleDB = 0.0f; private set
    var balance = 0.0f; private set
    var mono = false; private set
    private var monoRT = false
    var swap = false; private set
    private var swapRT = false
    var sampleRate = 48000.0; private set
    @Volatile private var activeRT = false

    private val chain = BiquadChain(2, 2)
    private var gL = 1.0f; private var gR = 1.0f

    fun configure(
        sampleRate: Double? = null,
        bassDB: Float? = null,
        trebleDB: Float? = null,
        balance: Float? = null,
        mono: Boolean? = null,
        swap: Boolean? = null
    ) {
        sampleRate?.let { this.sampleRate = it }
        bassDB?.let { this.bassDB = max(-12f, min(it, 12f)) }
        trebleDB?.let { this.trebleDB = max(-12f, min(it, 12f)) }
        balance?.let { this.balance = max(-1f, min(it, 1f)) }
        mono?.let { this.mono = it }
        swap?.let { this.swap = it }
        chain.set(listOf(
            BiquadType.LowShelf(100f, this.bassDB),
            BiquadType.HighShelf(8000f, this.trebleDB)
        ), this.sampleRate)
        // The chain is marked as bypassed when both shelves are flat.
        chain.bypass = (this.bassDB == 0f && this.trebleDB == 0f)
        val b = this.balance
        // Balance attenuates only the opposite side: 0.5 gives gL 0.5 and gR 1, while -0.3 gives
        // gL 1 and gR 0.7.
        gL = if (b > 0) 1 - b else 1f
        gR = if (b < 0) 1 + b else 1f
        monoRT = this.mono; swapRT = this.swap
        // Lets process skip the per-sample loop when mono, swap and balance are all neutral.
        activeRT = monoRT || swapRT || b != 0f
    }

    fun resetState() { chain.reset() }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        chain.process(buf, frames, channels)
        if (!activeRT || channels != 2) return
        val gl = gL; val gr = gR; val doMono = monoRT; val doSwap = swapRT
        for (i in 0 until frames) {
            val li = i * 2; val ri = li + 1
            var l = buf[li]; var r = buf[ri]
            if (doMono) { val m = (l + r) * 0.5f; l = m; r = m }
            // Swap runs after mono, so with mono on it changes nothing, and the balance gains
            // apply after swapping.
            if (doSwap) { val t = l; l = r; r = t }
            buf[li] = l * gl; buf[ri] = r * gr
        }
    }
}
