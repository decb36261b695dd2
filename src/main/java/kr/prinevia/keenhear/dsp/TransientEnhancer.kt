/*
 * Emphasises transients in interleaved audio by comparing a fast and a slow envelope of each
 * frame's loudest channel, then smoothing a gain toward that ratio raised to amount. configure
 * must run before process: it computes the envelope coefficients from sampleRate and copies amount
 * and enabled to the fields process reads. Envelopes and gain carry across blocks until
 * resetState.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** 트랜지언트 강조 — 빠른/느린 엔벨로프 비로 onset을 검출해 게인을 올린다. */
class TransientEnhancer {
    var sampleRate: Double = 48_000.0
        private set
    var amount: Float = 0.5f
        private set
    var enabled: Boolean = false
        private set
    /**
     * Read by process; written only in configure, so calls take effect on the next block.
     */
    @Volatile private var enabledRT = false

    private var fastA = 0f; private var fastR = 0f
    private var slowA = 0f; private var slowR = 0f
    private var envFast = 0f; private var envSlow = 0f
    private var gain = 1f
    private var amountRT = 0f

    /**
     * One-pole coefficient for a time constant in ms; for example, 20 ms at 48 kHz gives 1 -
     * exp(-1/960) ≈ 0.00104.
     */
    private fun coef(ms: Double) = (1.0 - exp(-1.0 / ((ms / 1000.0) * sampleRate))).toFloat()

    fun configure(sampleRate: Double? = null, amount: Float? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        amount?.let { this.amount = max(0f, min(it, 1f)) }
        enabled?.let { this.enabled = it }
        // Recomputed on every call, because sampleRate may have changed.
        fastA = coef(0.5); fastR = coef(20.0); slowA = coef(25.0); slowR = coef(200.0)
        amountRT = this.amount
        enabledRT = this.enabled
    }

    fun resetState() { envFast = 0f; envSlow = 0f; gain = 1f }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        if (!enabledRT || channels < 1) return
        val amount = amountRT
        val eps = 1e-5f
        var ef = envFast; var es = envSlow; var g = gain
        val attack = 0.2f
        for (i in 0 until frames) {
            val base = i * channels
            var x = 0f
            for (c in 0 until channels) x = max(x, abs(buf[base + c]))
            ef += (x - ef) * (if (x > ef) fastA else fastR)
            es += (x - es) * (if (x > es) slowA else slowR)
            // eps keeps silence at a ratio near 1 instead of 0/0.
            val ratio = (ef + eps) / (es + eps)
            var target = 1f
            if (ratio > 1f) {
                // The ratio is capped at 2.8, so amount 0.5 gives at most about 1.67× gain, and
                // amount 0 gives none.
                val r = min(ratio, 2.8f)
                target = r.pow(amount)
            }
            // Gain moves 20% toward target per frame, independent of sampleRate.
            g += (target - g) * attack
            for (c in 0 until channels) buf[base + c] *= g
        }
        envFast = ef; envSlow = es; gain = g
    }
}
