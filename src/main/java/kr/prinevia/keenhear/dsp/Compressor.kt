package kr.prinevia.keenhear.dsp

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10

/**
 * 경량 채널 연동(ganged) 컴프레서. `configure(amount = ...)` 에서 파라미터를 유도하며,
 * 모든 채널이 동일 게인을 공유해 L/R 균형이 보존된다.
 */
class Compressor {
    var sampleRate: Double = 48_000.0
        private set
    var enabled: Boolean = false
        private set
    var amount: Float = 0.5f
        private set

    // RT 스레드가 읽는 활성 플래그 스냅샷 — configure() 마지막에 갱신
    @Volatile private var enabledRT = false

    // configure() 에서 유도되는 계수
    private var thresholdDB = -30f
    private var ratio = 3f
    private val kneeDB = 6f
    private var makeupDB = 0f
    private var attack = 0.001f
    private var release = 0.0001f

    // 블록 사이에 이어지는 스트리밍 상태
    private var env = 0f
    private var gainDBSmooth = 0f

    // 마지막 블록의 최대 게인 축소량(dB, 0 이하)
    @Volatile var gainReductionDB: Float = 0f
        private set

    /**
     * Null arguments keep their current values, but every derived coefficient is still recomputed.
     */
    fun configure(sampleRate: Double? = null, amount: Float? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        amount?.let { this.amount = it.coerceIn(0f, 1f) }
        enabled?.let { this.enabled = it }
        // makeupDB 는 threshold/ratio 에서 나오는 이득 축소 범위의 0.7 배
        thresholdDB = lerp(-18f, -36f, this.amount)
        ratio = lerp(1.5f, 6f, this.amount)
        // At amount 0.5 the threshold is -27 dB and the ratio is 3.75, so this range is 19.8 dB
        // and makeup is about 13.9 dB.
        val reductionRangeDB = -thresholdDB * (1f - 1f / ratio)   // 양수 = 이득축소 범위
        makeupDB = reductionRangeDB * 0.7f
        // These are one-pole coefficients with a 10 ms attack and a 300 ms release. At 48 kHz the
        // attack is about 0.0021 and the release about 0.000069.
        attack = (1.0 - exp(-1.0 / (this.sampleRate * 0.010))).toFloat()
        release = (1.0 - exp(-1.0 / (this.sampleRate * 0.300))).toFloat()
        // 다른 값이 모두 갱신된 뒤 마지막에 스냅샷
        enabledRT = this.enabled
    }

    /**
     * RT 블록 처리. 매 샘플: 엔벨로프 검출 → 게인(dB) 계산 → 스무딩 → 선형 변환 → 모든 채널에 동일 게인 곱.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "NestedBlockDepth")
    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // buf is interleaved and must hold frames * channels samples.
        if (!enabledRT || channels < 1) return
        val thr = thresholdDB; val r = ratio; val knee = kneeDB; val makeup = makeupDB
        var e = env; var g = gainDBSmooth
        var minGdB = 0f
        for (f in 0 until frames) {
            val i0 = f * channels
            // 채널 간 최대 절대값을 검출 입력으로 사용
            var pk = 0f
            for (c in 0 until channels) { pk = maxOf(pk, abs(buf[i0 + c])) }
            e += (pk - e) * (if (pk > e) attack else release)
            // The 1e-7 offset keeps log10 finite on silence, with a floor of -140 dB.
            val levDB = 20f * log10(1e-7f + e)
            val gdB = when { // 소프트 니 압축 곡선
                // Up to 3 dB below the threshold there is no reduction, and from 3 dB above it the
                // full ratio applies. In between, a quadratic joins the two.
                levDB - thr <= -knee / 2f -> 0f
                levDB - thr >= knee / 2f -> -(levDB - thr) * (1f - 1f / r)
                else -> (levDB - thr + knee / 2f).let { -(1f - 1f / r) * it * it / (2f * knee) }
            }
            // A factor of 0.05 per sample gives a time constant of about 20 samples.
            g += (gdB + makeup - g) * 0.05f   // 샘플 단위 게인 스무더
            val gain = Math.pow(10.0, (g / 20f).toDouble()).toFloat()
            for (c in 0 until channels) buf[i0 + c] *= gain  // L/R 링크
            minGdB = minOf(minGdB, gdB)
        }
        env = e; gainDBSmooth = g
        // 블록 내 최대 게인 축소량(메이크업·스무딩 전)을 공개
        gainReductionDB = minGdB
    }

    /** 엔벨로프/게인 스무더 상태 초기화. */
    fun resetState() { env = 0f; gainDBSmooth = 0f }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
