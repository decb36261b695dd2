/*
 * Turns one BiquadType into the five coefficients a BiquadChain section stores, for a given sample
 * rate. Every branch clamps the frequency, floors q at 0.05 and builds unnormalized b0..a2 plus
 * a0, and the shared return divides all five by a0 so the filter loop can treat a0 as 1.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** RBJ 쿡북 기반 biquad 계수(a0로 정규화). */
class BiquadCoefs(val b0: Float, val b1: Float, val b2: Float, val a1: Float, val a2: Float) {
    companion object {
        /**
         * Keeps the frequency between 10 Hz and 45% of the sample rate, below Nyquist; at 48000 Hz
         * a 30000 Hz request becomes 21600. max is applied last, so 10 wins when the rate is very
         * low.
         */
        private fun clampF(f: Float, s: Float) = max(10f, min(f, s * 0.45f))

        fun make(type: BiquadType, sr: Double): BiquadCoefs {
            val s = sr.toFloat()
            val pi2 = 2f * PI.toFloat()
            var b0: Float; var b1: Float; var b2: Float; var a0: Float; var a1: Float; var a2: Float
            when (type) {
                is BiquadType.Peaking -> {
                    // A is the square root of the linear gain, since the exponent is db/40 rather
                    // than db/20, so +6 dB gives A ≈ 1.41.
                    val A = 10.0.pow((type.db / 40).toDouble()).toFloat()
                    val w0 = pi2 * clampF(type.f, s) / s
                    // alpha = sin(w0)/(2Q); flooring q at 0.05 keeps the divisor positive and
                    // nonzero.
                    val al = sin(w0) / (2 * max(type.q, 0.05f))
                    val cw = cos(w0)
                    val a = A * al
                    val b = al / A
                    // b1 and a1 share -2·cos(w0), and a and b scale alpha up and down by A, so at
                    // 0 dB (A=1) numerator equals denominator and the section passes audio
                    // unchanged.
                    b0 = 1 + a; b1 = -2 * cw; b2 = 1 - a; a0 = 1 + b; a1 = b1; a2 = 1 - b
                }
                is BiquadType.LowShelf -> {
                    val A = 10.0.pow((type.db / 40).toDouble()).toFloat()
                    val w0 = pi2 * clampF(type.f, s) / s
                    val al = sin(w0) / (2f * max(type.q, 0.05f))
                    val cw = cos(w0)
                    // Shelf slope term 2·sqrt(A)·alpha, added in one coefficient and subtracted in
                    // the other of each pair.
                    val b = 2f * sqrt(A.toDouble()).toFloat() * al
                    val ap = A + 1; val am = A - 1
                    b0 = A * ((ap - am * cw) + b); b1 = 2 * A * (am - ap * cw); b2 = A * ((ap - am * cw) - b)
                    a0 = (ap + am * cw) + b; a1 = -2 * (am + ap * cw); a2 = (ap + am * cw) - b
                }
                is BiquadType.HighShelf -> {
                    val A = 10.0.pow((type.db / 40).toDouble()).toFloat()
                    val w0 = pi2 * clampF(type.f, s) / s
                    val al = sin(w0) / (2f * max(type.q, 0.05f))
                    val cw = cos(w0)
                    val b = 2f * sqrt(A.toDouble()).toFloat() * al
                    val ap = A + 1; val am = A - 1
                    b0 = A * ((ap + am * cw) + b); b1 = -2 * A * (am + ap * cw); b2 = A * ((ap + am * cw) - b)
                    a0 = (ap - am * cw) + b; a1 = 2 * (am - ap * cw); a2 = (ap - am * cw) - b
                }
                is BiquadType.LowPass -> {
                    val w0 = pi2 * clampF(type.f, s) / s
                    val al = sin(w0) / (2f * max(type.q, 0.05f))
                    val cw = cos(w0)
                    val b = 1 - cw
                    b0 = b / 2; b1 = b; b2 = b / 2; a0 = 1 + al; a1 = -2 * cw; a2 = 1 - al
                }
                is BiquadType.HighPass -> {
                    val w0 = pi2 * clampF(type.f, s) / s
                    val al = sin(w0) / (2f * max(type.q, 0.05f))
                    val cw = cos(w0)
                    val b = 1 + cw
                    b0 = b / 2; b1 = -b; b2 = b / 2; a0 = 1 + al; a1 = -2 * cw; a2 = 1 - al
                }
                is BiquadType.BandPass -> {
                    val w0 = pi2 * clampF(type.f, s) / s
                    val al = sin(w0) / (2 * max(type.q, 0.05f))
                    val cw = cos(w0)
                    // Unity peak gain at the centre frequency, with b0=alpha over a0=1+alpha; db
                    // is not read here or in the low-pass and high-pass branches.
                    b0 = al; b1 = 0f; b2 = -al; a0 = 1 + al; a1 = -2 * cw; a2 = 1 - al
                }
            }
            return BiquadCoefs(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
        }
    }
}
