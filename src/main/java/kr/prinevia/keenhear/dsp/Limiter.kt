package kr.prinevia.keenhear.dsp

import kotlin.math.abs
import kotlin.math.exp

/**
 * L/R 링크된 lookahead 리미터.
 * 룩어헤드 지연으로 피크 *직전*에 감쇠 시작.
 * 게인 감소는 attack 계수로 빠르게, 회복은 release 계수로 천천히.
 * 최대 2채널 처리, lookahead 길이가 바뀌면 지연/피크 버퍼 상태 리셋.
 */
class Limiter {
    companion object { const val maxChannels = 2; const val maxLookahead = 2048 }
    @Volatile var threshold = 0.98f
    var lookaheadMs = 1.5f; private set
    var releaseMs = 120f; private set
    var sampleRate = 48000.0; private set
    @Volatile private var laRT = 0

    private var delay = FloatArray(maxChannels * maxLookahead)
    private var peaks = FloatArray(maxLookahead)
    private var widx = 0
    private var gain = 1f
    private var attackCoef = 1f
    private var releaseCoef = 0.0005f
    @Volatile var currentGain = 1f; private set
    @Volatile var lastPeak = 0f; private set

    /** 설정 변경. lookahead 샘플 수가 바뀔 때만 상태 리셋. */
    fun configure(sampleRate: Double? = null, lookaheadMs: Float? = null, releaseMs: Float? = null) {
        if (sampleRate != null) this.sampleRate = sampleRate
        if (lookaheadMs != null) this.lookaheadMs = lookaheadMs.coerceIn(0f, 10f)
        if (releaseMs != null) this.releaseMs = releaseMs.coerceIn(10f, 1000f)
        // Lookahead in samples: 1.5 ms at 48000 Hz gives 72, capped at `maxLookahead`.
        val la = minOf(maxLookahead, (this.lookaheadMs * this.sampleRate / 1000.0).toInt())
        // 공격: 약 la 샘플 안에 목표 게인에 거의 수렴하도록 계수 설정
        attackCoef = if (la > 0) (1 - exp(-4.0 / la)).toFloat() else 1f
        // 릴리스: 시정수 τ ≈ releaseMs
        val rn = this.releaseMs / 1000.0 * this.sampleRate
        // With 120 ms at 48000 Hz, rn=5760 and the coefficient is about 1.74e-4.
        releaseCoef = (1 - exp(-1.0 / rn)).toFloat()
        // Changing only the release or the sample rate without changing la keeps the buffered
        // audio.
        if (la != laRT) {
            java.util.Arrays.fill(delay, 0f); java.util.Arrays.fill(peaks, 0f)
            widx = 0; laRT = la
        }
    }

    /** interleaved 버퍼 처리(할당 없음). */
    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // Channels beyond the second are neither delayed nor limited.
        val ch = minOf(channels, maxChannels)
        val th = threshold
        val la = laRT
        // With no lookahead, gain drops to th/pk at once on the offending frame, and there is no
        // delay.
        val noLookahead = la == 0
        var g = gain
        var outPeak = 0f
        if (noLookahead) {
            for (f in 0 until frames) {
                val base = f * channels
                var pk = 0f
                for (c in 0 until ch) pk = maxOf(pk, abs(buf[base + c]))
                if (pk * g > th) g = th / pk else g += (1 - g) * releaseCoef
                for (c in 0 until ch) buf[base + c] = (buf[base + c] * g).coerceIn(-1f, 1f)
                if (pk > outPeak) outPeak = pk
            }
        } else {
            var w = widx
            for (f in 0 until frames) {
                val base = f * channels
                var pk = 0f
                for (c in 0 until ch) pk = maxOf(pk, abs(buf[base + c]))
                if (pk > outPeak) outPeak = pk
                // 지연 라인 교환(출력=오래된 프레임, 입력=새 프레임)
                val di = w * maxChannels
                // The output frame is the one written la frames earlier.
                for (c in 0 until ch) { val tmp = delay[di + c]; delay[di + c] = buf[base + c]; buf[base + c] = tmp }
                peaks[w] = pk
                w++; if (w == la) w = 0

                var winMax = 0f
                // The window covers the la frames still in the delay line, so gain starts falling
                // before their peaks are output.
                for (i in 0 until la) { val p = peaks[i]; if (p > winMax) winMax = p }
                val targ = if (winMax > th) th / winMax else 1f
                val c = if (targ < g) attackCoef else releaseCoef
                g += (targ - g) * c
                // The clamp catches overshoot the smoothed gain has not yet removed.
                for (cc in 0 until ch) buf[base + cc] = (buf[base + cc] * g).coerceIn(-1f, 1f)
            }
            widx = w
        }
        gain = g; currentGain = g; lastPeak = outPeak
    }
}
