package kr.prinevia.keenhear.dsp

/**
 * 사전 할당된 직렬 biquad 체인.
 * 채널별 전치형 직접형 II 상태를 유지하며, 계수는 더블 버퍼에 쓰고
 * @Volatile active 스왑으로 교체한다. 채널 수 상한은 [maxChannels].
 */
class BiquadChain(val maxSections: Int, val maxChannels: Int = 2) {

    /**
     * Starts bypassed, so process() does nothing until this is cleared.
     */
    @Volatile var bypass = true

    // 섹션별 평탄 float 배열 [b0, b1, b2, a1, a2]. 더블 버퍼.
    // 채널별 [z1, z2] in flat state: channel c, section s → index (chan * maxSections + sec) * 2
    private val coefs = arrayOf(FloatArray(maxSections * 5), FloatArray(maxSections * 5))
    /**
     * Section count is stored per coefficient buffer, so one swap changes the count and the
     * coefficients together.
     */
    private val sectionsOf = intArrayOf(0, 0)
    /**
     * A single state array serves both coefficient buffers, and set() does not clear it, so a swap
     * keeps the filter memory. Example: maxSections 4, channel 1, section 2 → index (4+2)*2 = 12.
     */
    private val state = FloatArray(maxChannels * maxSections * 2)
    @Volatile private var active = 0

    /** 비활성 버퍼에 새 체인 계수를 계산한 뒤 스왑. */
    fun set(specs: List<BiquadType>, sampleRate: Double) {
        val back = 1 - active
        val arr = coefs[back]
        // Specs beyond maxSections are dropped.
        val n = minOf(specs.size, maxSections)
        for (i in 0 until n) {
            val c = BiquadCoefs.make(specs[i], sampleRate)
            val base = i * 5
            arr[base + 0] = c.b0
            arr[base + 1] = c.b1
            arr[base + 2] = c.b2
            arr[base + 3] = c.a1
            arr[base + 4] = c.a2
        }
        sectionsOf[back] = n
        // The volatile write comes after the back buffer is filled, so a reader of active sees
        // complete coefficients.
        active = back
    }

    /** 필터 상태 초기화. */
    fun reset() {
        state.fill(0f)
    }

    /**
     * 인터리브 버퍼를 in-place 처리. 상태는 호출 간 유지된다.
     * offset은 버퍼 내 첫 샘플 위치.
     */
    fun process(buf: FloatArray, frames: Int, channels: Int, offset: Int = 0) {
        if (bypass) return
        // Active is read once, so the whole block uses one buffer even if set() swaps mid-call.
        val sec = active
        val sections = sectionsOf[sec]
        if (sections == 0) return
        val c = coefs[sec]
        // Channels beyond maxChannels pass through unfiltered, but the stride still uses the full
        // channel count.
        val nch = minOf(channels, maxChannels)
        for (ch in 0 until nch) {
            // Each section filters the whole block after the previous one, giving a series
            // cascade.
            for (s in 0 until sections) {
                val co = s * 5
                val b0 = c[co]; val b1 = c[co + 1]; val b2 = c[co + 2]
                val a1 = c[co + 3]; val a2 = c[co + 4]
                val si = (ch * maxSections + s) * 2
                // 전치형 직접형 II.
                var z1 = state[si]; var z2 = state[si + 1]
                var idx = offset + ch
                for (i in 0 until frames) {
                    val x = buf[idx]
                    val y = b0 * x + z1
                    z1 = b1 * x - a1 * y + z2
                    z2 = b2 * x - a2 * y
                    buf[idx] = y
                    idx += channels
                }
                // 서브노멀 플러시(무음에서 CPU 정체 방지).
                state[si] = if (kotlin.math.abs(z1) < 1e-20f) 0f else z1
                state[si + 1] = if (kotlin.math.abs(z2) < 1e-20f) 0f else z2
            }
        }
    }

    /** 모노 버퍼 처리(offset 0). */
    fun processMono(buf: FloatArray, frames: Int) = process(buf, frames, 1)
}
