/*
 * Computes an in-place radix-2 complex FFT over separate real and imaginary arrays of length n.
 * Construction checks n is a power of two, then fills twiddle tables for angles 2πi/n and a
 * bit-reversal table. Transform permutes inputs by that table, then runs log2(n) butterfly stages;
 * inverse reuses it with conjugated twiddles and then scales by 1/n.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * power-of-two radix-2 DIY FFT, precomputed twiddles + bit-reverse perm.
 * in-place; inverse scales by 1/n.
 */
class FFT(val n: Int) {
    private val cosT = FloatArray(n / 2)   // twiddles, precomputed once
    private val sinT = FloatArray(n / 2)
    private val rev = IntArray(n)          // bit-reverse permutation

    init { require(n >= 2 && (n and (n - 1)) == 0) { "FFT size must be a power of two" } }

    private val levels = Integer.numberOfTrailingZeros(n)

    init {
        for (i in 0 until n / 2) {
            val a = 2.0 * PI * i / n
            cosT[i] = cos(a).toFloat()
            sinT[i] = sin(a).toFloat()
        }
        for (i in 0 until n) {
            var x = i; var y = 0
            // Reverses the low levels bits of i, e.g. n=8, i=1 (001) gives 4 (100).
            repeat(levels) { y = (y shl 1) or (x and 1); x = x shr 1 }
            rev[i] = y
        }
    }

    fun forward(re: FloatArray, im: FloatArray) = transform(re, im, inverse = false)

    /** divides by n → true inverse */
    fun inverse(re: FloatArray, im: FloatArray) {
        transform(re, im, inverse = true)
        val inv = 1f / n
        for (i in 0 until n) { re[i] *= inv; im[i] *= inv }
    }

    private fun transform(re: FloatArray, im: FloatArray, inverse: Boolean) {
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when j > i exchanges each pair once instead of twice.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var size = 2
        while (size <= n) {
            val half = size / 2
            // Stride into the twiddle table, e.g. n=8, size=4 gives step 2, so j reads angles 0
            // and 2π·2/8.
            val step = n / size
            var s = 0
            while (s < n) {
                var j = 0
                for (k in s until s + half) {
                    val wr = cosT[j]
                    val wi = if (inverse) sinT[j] else -sinT[j]
                    val ur = re[k + half] * wr - im[k + half] * wi
                    val ui = re[k + half] * wi + im[k + half] * wr
                    re[k + half] = re[k] - ur
                    im[k + half] = im[k] - ui
                    re[k] += ur
                    im[k] += ui
                    j += step
                }
                s += size
            }
            size = size shl 1
        }
    }
}
