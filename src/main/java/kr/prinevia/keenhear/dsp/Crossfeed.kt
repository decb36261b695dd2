package kr.prinevia.keenhear.dsp

import kotlin.math.min

/**
 * 경량 크로스피드. 각 채널 출력에서 자기 채널의 LPF 성분을 빼고, 상대 채널의 LPF·지연·감쇠 복사본을 더한다.
 * 스테레오(채널 2)에서만 동작한다.
 *
 * 상태(LPF 메모리·지연 링·스크래치)는 전부 생성 시 할당되며, 블록은 [maxFrames] 단위 청크로 처리한다.
 */
class Crossfeed(private val maxFrames: Int = 4096) {
    var feedDB = 4.5f; private set
    var cutoffHz = 700f; private set
    var sampleRate = 48_000.0; private set
    var enabled = false; private set

    // RT 스레드가 읽는 활성 플래그 스냅샷 — configure() 마지막에 갱신
    @Volatile private var enabledRT = false

    private val lpf = BiquadChain(1, 2).apply { bypass = false }
    private var gRT = 0f
    private var delaySamples = 0
    private val ringL = FloatArray(maxDelay)
    private val ringR = FloatArray(maxDelay)
    private var ringIdx = 0
    private val lo = FloatArray(maxFrames * 2)  // maxFrames 블록용 LPF 스크래치

    fun configure(sampleRate: Double? = null, feedDB: Float? = null, cutoffHz: Float? = null, enabled: Boolean? = null) {
        sampleRate?.let { this.sampleRate = it }
        feedDB?.let { this.feedDB = it.coerceIn(1f, 12f) }
        cutoffHz?.let { this.cutoffHz = it.coerceIn(200f, 2000f) }
        enabled?.let { this.enabled = it }
        // 크로스피드 경로용 저역통과 필터 (Q 0.5)
        lpf.set(listOf(BiquadType.LowPass(this.cutoffHz, 0.5f)), this.sampleRate)
        // This maps x to x/(1+x). The default 4.5 dB gives x ≈ 0.596 and g ≈ 0.373.
        gRT = Math.pow(10.0, (-this.feedDB / 20f).toDouble()).toFloat().let { it / (1f + it) }
        // The delay is 0.25 ms, which is 12 samples at 48 kHz. It is capped below the ring length
        // so it fits the ring.
        delaySamples = min(maxDelay - 1, (this.sampleRate * 0.00025).toInt())
        // 다른 값이 모두 갱신된 뒤 마지막에 스냅샷
        enabledRT = this.enabled
    }

    /** LPF 상태와 지연 링 초기화. */
    fun resetState() { lpf.reset(); ringL.fill(0f); ringR.fill(0f) }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        if (!enabledRT || channels != 2) return
        val g = gRT; val ds = delaySamples  // 블록당 한 번 읽는 configure() 값
        // 스크래치 크기(maxFrames)를 넘지 않도록 청크 단위로 처리
        var off = 0
        while (off < frames) {
            val n = min(maxFrames, frames - off)
            // The filter runs on a copy, so buf keeps the dry signal for the subtraction. The LPF
            // state carries across chunks and blocks.
            System.arraycopy(buf, off * 2, lo, 0, n * 2)
            lpf.process(lo, n, 2)
            var wi = ringIdx
            for (f in 0 until n) {
                val inL = lo[f * 2]; val inR = lo[f * 2 + 1]
                // Adding maxDelay before the modulo keeps the index non-negative.
                val ti = (wi - ds + maxDelay) % maxDelay
                // The tap is read before the current sample is written into the ring.
                val tapL = ringL[ti]; val tapR = ringR[ti]
                ringL[wi] = inL; ringR[wi] = inR; wi = (wi + 1) % maxDelay
                val i0 = (off + f) * 2
                buf[i0] -= inL * g; buf[i0] += tapR * g  // L: -LPF(L) + 지연된 LPF(R)
                buf[i0+1] -= inR * g; buf[i0+1] += tapL * g
            }
            ringIdx = wi
            off += n
        }
    }

    companion object { const val maxDelay = 64 }
}
