/*
 * Applies headphone frequency correction to interleaved float audio. `configure` merges only the
 * arguments given, rebuilds the biquad chain from the current profile and turns its preamp from dB
 * into a linear factor. `process` scales by that factor and then runs the chain, but only when the
 * EQ is enabled and a profile is set.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.pow

/**
 * 프로파일 → 파라메트릭 biquad 체인으로 주파수 응답 보정.
 * 프로파일은 불변 Holder로 전달.
 */
class HeadphoneEQ {
    private val chain = BiquadChain(maxSections = 16, maxChannels = 2)
    private var preampRT = 1f

    var sampleRate = 48000.0; private set
    var enabled = false; private set
    var profile: HeadphoneProfile? = null; private set

    /** 설정 변경 → 체인/프리앰프 재계산. */
    fun configure(sampleRate: Double? = null, profile: Holder? = null, enabled: Boolean? = null) {
        if (sampleRate != null) this.sampleRate = sampleRate
        // A Holder wrapping null clears the profile, while passing no Holder keeps the current
        // one.
        if (profile != null) this.profile = profile.p
        if (enabled != null) this.enabled = enabled
        val p = this.profile
        if (p != null) {
            chain.set(p.biquads, this.sampleRate)
            // For example, a preamp of -6 dB gives 10^(-0.3), about 0.501.
            preampRT = 10.0.pow((p.preamp / 20).toDouble()).toFloat()
        } else {
            chain.set(emptyList(), this.sampleRate)
            preampRT = 1f
        }
        chain.bypass = !(this.enabled && p != null)
        // `process` reads only this volatile flag, not `enabled` or `profile`.
        enabledRT = this.enabled && p != null
    }
    @Volatile private var enabledRT = false

    fun resetState() = chain.reset()

    /** enabled일 때만 프리앰프+보정 체인 적용(할당 없음). */
    fun process(buf: FloatArray, frames: Int, channels: Int) {
        if (!enabledRT) return
        val pa = preampRT
        val n = frames * channels
        // The preamp is applied before the filters, and `buf` must hold at least frames × channels
        // samples.
        for (i in 0 until n) buf[i] *= pa
        chain.process(buf, frames, channels)
    }

    /** 발행용 불변 홀더. */
    class Holder(val p: HeadphoneProfile?)
}
