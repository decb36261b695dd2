package kr.prinevia.keenhear.dsp

import kotlin.math.max
import kotlin.math.min

/**
 * Dialogue enhancer — 음성 가독성 향상 모듈.
 * 단순화된 mid-side 처리 + presence 대역 강조의 휴리스틱 구현.
 *
 * 모드:
 *   - 일반 (karaoke=false): mid 의 1~4 kHz 대역을 양 채널에 더해 presence boost
 *   - 가라오케 (karaoke=true): side 성분 + 200 Hz 이하 mid 만 남겨 center(보컬) 제거
 */
class DialogueEnhancer(private val maxFrames: Int = 4096) {

    var amount: Float = 0.5f
        private set
    var enabled: Boolean = false
        private set
    var karaoke: Boolean = false
        private set
    var sampleRate: Double = 48000.0
        private set

    // 일반 모드
    private val presence = BiquadChain(2, 1).apply { bypass = false }  // 1 kHz HPF + 4 kHz LPF

    // 가라오케 모드
    private val bassLP = BiquadChain(1, 1).apply { bypass = false }

    private val mid = FloatArray(maxFrames)
    private val bass = FloatArray(maxFrames)

    // audio thread 용 캐시 — configure() 에서 갱신.
    private var gainRT = 0f
    @Volatile private var enabledRT = false
    private var karaokeRT = false

    fun configure(sampleRate: Double? = null, amount: Float? = null,
                  karaoke: Boolean? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        amount?.let { this.amount = max(0f, min(it, 1f)) }
        karaoke?.let { this.karaoke = it }
        enabled?.let { this.enabled = it }

        // 일반 모드 presence boost: HPF 1 kHz + LPF 4 kHz
        presence.set(
            listOf(
                BiquadType.HighPass(1000f),
                BiquadType.LowPass(4000f),
            ),
            this.sampleRate
        )
        bassLP.set(listOf(BiquadType.LowPass(200f)), this.sampleRate)

        // RT 캐시 갱신
        gainRT = this.amount * 1.2f
        karaokeRT = this.karaoke
        // Written last, so this volatile write publishes gainRT and karaokeRT to process(), which
        // reads enabledRT first.
        enabledRT = this.enabled
    }

    fun resetState() {
        presence.reset()
        bassLP.reset()
    }

    /**
     * Expects interleaved stereo, with buf holding frames*2 samples. Longer blocks are split into
     * maxFrames chunks so mid and bass never overflow.
     */
    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // enabled/amount/karaoke 는 configure() 에서 미리 캐시된 값을 사용.
        if (!enabledRT) return
        // Any layout other than stereo passes through unchanged.
        if (channels != 2) return

        var done = 0
        while (done < frames) {
            val n = min(maxFrames, frames - done)
            val baseIdx = done * 2
            // mid = (L+R)/2 추출
            for (i in 0 until n) {
                val l = buf[baseIdx + i * 2]
                val r = buf[baseIdx + i * 2 + 1]
                val m = (l + r) * 0.5f
                mid[i] = m
                // Both filters run in place, so each gets its own copy of mid.
                bass[i] = m
            }
            if (karaokeRT) {
                // 가라오케: mid 는 200 Hz 이하만 남기고 side 를 다시 더해 center 성분 제거.
                bassLP.processMono(bass, n)
                for (i in 0 until n) {
                    val side = (buf[baseIdx + i * 2] - buf[baseIdx + i * 2 + 1]) * 0.5f
                    // With side s = (L-R)/2, output is bass+s and bass-s, so mid above 200 Hz
                    // drops out; L=0.6, R=0.4 gives s=0.1.
                    buf[baseIdx + i * 2] = bass[i] + side
                    buf[baseIdx + i * 2 + 1] = bass[i] - side
                }
            } else {
                // 일반 모드 — presence (1-4 kHz) 부스트, 모노 신호로 양 채널 공통
                presence.processMono(mid, n)
                val g = gainRT
                for (i in 0 until n) {
                    val presBoost = mid[i] * g
                    buf[baseIdx + i * 2] += presBoost
                    buf[baseIdx + i * 2 + 1] += presBoost
                }
            }
            done += n
        }
    }
}
