package kr.prinevia.keenhear.dsp

import kotlin.math.min

/** Freeverb 스타일 스테레오 리버브.
 *  오디오 스레드에서는 호출자 버퍼(buf)만 사용 — 힙 할당 금지. */
class Reverb {
    // 공개 파라미터 (기본값: size .5 / damp .5 / wet .15 / width 1.0)
    var size: Float = 0.5f                       // 0~1 (잔향 길이 - feedback 계수)
        private set
    var damp: Float = 0.5f                       // 0~1 (고역 감쇠)
        private set
    var wet: Float = 0.15f                       // 0~1
        private set
    var width: Float = 1.0f                      // 0~1 (1=완전 스테레오)
        private set
    var enabled: Boolean = false
        private set

    var sampleRate: Double = 48000.0
        private set

    // 오디오 스레드가 읽는 스냅샷. 지연선을 재구성하는 동안에는 false로 내린다.
    @Volatile private var enabledRT: Boolean = false

    // ── 내부 상태 (configure 호출 시에만 변경 — 오디오 스레드와 분리) ──
    private var wet1 = 0f
    private var wet2 = 0f
    private var feedback = 0.84f
    private var damp1 = 0.2f
    private var damp2 = 0.8f
    private val fixedGain = 0.015f
    /**
     * 192000 / 44100 ≈ 4.3537, the highest rate the preallocated capacities below are sized for.
     */
    private val maxRateScale = 4.35374149659864   // 44.1 kHz 기준 → 192 kHz

    // Comb: 8개 × 채널 2, Allpass: 4개 × 채널 2. 라인/링 버퍼를 미리 큰 용량으로
    // 할당해두고 configure 에서 유효 길이만 계산(리빌드 시에도 재할당 안 함).
    private val combCapacity = 7148               // (1617 + 23) × maxRateScale 를 덮는 길이
    /**
     * Worked: comb (1617 + 23) × 4.3537 ≈ 7140 ≤ 7148; allpass (556 + 23) × 4.3537 ≈ 2521 ≤ 2528.
     */
    private val allpassCapacity = 2528            // (556 + 23) × maxRateScale 를 덮는 길이
    private val combBuf = Array(2) { Array(8) { FloatArray(combCapacity) } }
    private val combLen = Array(2) { IntArray(8) { 1 } }
    private val combIdx = Array(2) { IntArray(8) }
    private val combStore = Array(2) { FloatArray(8) }
    private val apBuf = Array(2) { Array(4) { FloatArray(allpassCapacity) } }
    private val apLen = Array(2) { IntArray(4) { 1 } }
    private val apIdx = Array(2) { IntArray(4) }

    /** size/damp/wet/width/enabled/sampleRate 변경 시 1회 호출.
     *  오디오 스레드 비실행 구간에서만 호출. */
    fun configure(sampleRate: Double? = null, size: Float? = null, damp: Float? = null,
                  wet: Float? = null, width: Float? = null, enabled: Boolean? = null) {
        var rateChanged = false
        if (sampleRate != null && sampleRate != this.sampleRate) {
            this.sampleRate = sampleRate
            rateChanged = true
        }
        size?.let { this.size = it.coerceIn(0f, 1f) }
        damp?.let { this.damp = it.coerceIn(0f, 1f) }
        wet?.let { this.wet = it.coerceIn(0f, 1f) }
        width?.let { this.width = it.coerceIn(0f, 1f) }
        enabled?.let { this.enabled = it }

        // 지연선 길이 재계산 (샘플레이트 변경 시 또는 최초 호출 시에만 — 버퍼는
        // 미리 큰 용량으로 할당되어 있어 여기서 재할당하지 않음)
        if (rateChanged || combLen[0][0] == 1) {
            // Lowered first so process returns early while lengths, indices and contents are
            // rewritten.
            enabledRT = false
            // At 48 kHz scale ≈ 1.0884, so the first left comb becomes 1116 × 1.0884 ≈ 1214
            // samples and the right one 1139 → 1239.
            val scale = this.sampleRate / 44100.0
            for (ch in 0..1) {
                val spread = if (ch == 0) 0 else stereoSpread
                for (i in 0 until 8) {
                    // Above 192 kHz the length is capped at capacity rather than indexing past the
                    // buffer.
                    combLen[ch][i] = min(combCapacity, ((combTuning[i] + spread) * scale).toInt())
                    // Indices restart at 0 because an old index may lie beyond the new length.
                    combIdx[ch][i] = 0; combStore[ch][i] = 0f; combBuf[ch][i].fill(0f)
                }
                for (i in 0 until 4) {
                    apLen[ch][i] = min(allpassCapacity, ((allpassTuning[i] + spread) * scale).toInt())
                    apIdx[ch][i] = 0; apBuf[ch][i].fill(0f)
                }
            }
        }

        // size/damp/wet/width 계산 (Freeverb 스케일)
        feedback = 0.7f + 0.28f * this.size
        // With the defaults, size .5 gives feedback 0.84, and damp .5 gives damp1 0.2 and damp2
        // 0.8.
        damp1 = 0.4f * this.damp
        damp2 = 1f - damp1
        val wGain = 0.33f
        val scaledWet = this.wet * 3 * wGain
        // Width 1 gives wet1 = scaledWet and wet2 = 0, so there is no cross-feed; width 0 gives
        // two equal halves, a mono wet signal. Default wet .15 gives scaledWet ≈ 0.1485.
        wet1 = (this.width / 2f + 0.5f) * scaledWet
        wet2 = scaledWet * ((1f - this.width) / 2f)

        // Written last: this volatile write publishes the coefficients above to the audio thread
        // once it reads true.
        enabledRT = this.enabled
    }

    /** 지연선 상태 초기화(소리 끊김/꼬리 클리어). */
    fun resetState() {
        for (ch in 0..1) {
            for (i in 0 until 8) { combBuf[ch][i].fill(0f); combStore[ch][i] = 0f }
            for (i in 0 until 4) { apBuf[ch][i].fill(0f) }
        }
    }

    /** interleaved 스테레오 버퍼 인플레이스 처리. 원음에 wet 신호를 더해 기록함.
     *  힙 할당 없음. */
    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // Disabled or non-stereo buffers pass through untouched.
        if (!enabledRT || channels != 2) return
        val fb = feedback; val d1 = damp1; val d2 = damp2
        val w1 = wet1; val w2 = wet2; val gain = fixedGain
        for (n in 0 until frames) {
            val i = n * 2
            val dryL = buf[i]; val dryR = buf[i + 1]
            // Both channels are fed one mono input; the right channel's lines are 23 samples
            // longer, which makes the stereo difference.
            val input = (dryL + dryR) * gain

            // 채널별 wet 출력 (0=L, 1=R)
            var outL = 0f
            var outR = 0f
            for (ch in 0..1) {
                val cb = combBuf[ch]; val cl = combLen[ch]; val ci = combIdx[ch]; val cs = combStore[ch]
                var acc = 0f
                for (c in 0 until 8) {
                    val len = cl[c]; var idx = ci[c]; if (idx >= len) idx = 0
                    val line = cb[c]
                    val y = line[idx]
                    // One-pole low-pass inside the feedback loop; a larger damp1 removes more
                    // highs on each pass.
                    cs[c] = y * d2 + cs[c] * d1
                    line[idx] = input + cs[c] * fb
                    idx++; if (idx == len) idx = 0
                    ci[c] = idx
                    acc += y
                }
                // allpass cascade
                val ab = apBuf[ch]; val al = apLen[ch]; val ai = apIdx[ch]
                for (a in 0 until 4) {
                    val len = al[a]; var idx = ai[a]; if (idx >= len) idx = 0
                    val line = ab[a]
                    val bufOut = line[idx]
                    line[idx] = acc + 0.5f * bufOut
                    idx++; if (idx == len) idx = 0
                    ai[a] = idx
                    acc = bufOut - acc
                }
                if (ch == 0) outL = acc else outR = acc
            }
            // wet2 mixes each channel's wet signal into the opposite side.
            buf[i] = dryL + outL * w1 + outR * w2
            buf[i + 1] = dryR + outR * w1 + outL * w2
        }
    }

    /** 공간감 프리셋 (이름, size, damp, wet, width). */
    class Preset(val name: String, val size: Float, val damp: Float,
                 val wet: Float, val width: Float)

    companion object {
        // Freeverb 표준 튜닝 (44.1 kHz 기준 샘플 지연)
        private val combTuning = intArrayOf(1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617)
        private val allpassTuning = intArrayOf(556, 441, 341, 225)
        private const val stereoSpread = 23

        val presets: List<Preset> = listOf(
            Preset("작은 방", 0.35f, 0.60f, 0.12f, 0.8f),
            Preset("스튜디오", 0.50f, 0.50f, 0.15f, 1.0f),
            Preset("거실", 0.60f, 0.40f, 0.20f, 1.0f),
            Preset("홀", 0.85f, 0.30f, 0.25f, 1.0f),
        )
    }
}
