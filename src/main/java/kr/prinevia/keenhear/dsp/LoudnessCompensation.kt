/*
 * Computes loudness-compensation boosts from how far `masterGain` is below unity, scaled by
 * `strength`. It applies them as a 110 Hz low shelf and an 8 kHz high shelf, bypassing the chain
 * when it is disabled or both boosts are negligible.
 */
package kr.prinevia.keenhear.dsp

/** 라우드니스 보정(Fletcher-Munson): 마스터 게인의 감쇄량으로 깊이 도출 → 저역/고역 shelf. */
class LoudnessCompensation {
    private val chain = BiquadChain(maxSections = 2, maxChannels = 2)

    var sampleRate = 48000.0; private set
    var enabled = false; private set
    var masterGain = 1f; private set
    var strength = 0.7f; private set   // 0~1: 보정 강도(0=미적용, 1=최대)

    var bassDB = 0f; private set       // 저역 shelf 깊이
    var trebleDB = 0f; private set     // 고역 shelf 깊이

    fun configure(sampleRate: Double? = null, masterGain: Float? = null, strength: Float? = null, enabled: Boolean? = null) {
        if (sampleRate != null) this.sampleRate = sampleRate
        if (masterGain != null) this.masterGain = masterGain
        if (strength != null) this.strength = strength.coerceIn(0f, 1f)
        if (enabled != null) this.enabled = enabled
        // 마스터 게인 감쇄(dB)에 strength 비율을 곱해 저역/고역 shelf 깊이 결정(최대 12/5 dB).
        val att = if (this.masterGain > 0f) (-20f * kotlin.math.log10(this.masterGain)).coerceIn(0f, 40f) else 0f
        // For example, masterGain 0.1 gives 20 dB of attenuation; with strength 0.7 the bass boost
        // is 5.6 dB and the treble boost 2.1 dB. A gain of 1 or more, or 0 or less, gives 0.
        val bDB = this.strength * 0.40f * att
        val tDB = this.strength * 0.15f * att
        val baseHz = 110f
        // The caps apply at high attenuation: strength 1 with 40 dB would give 16 and 6 dB, which
        // are cut to 12 and 5.
        this.bassDB = bDB.coerceAtMost(12f)
        this.trebleDB = tDB.coerceAtMost(5f)
        chain.set(listOf(
            BiquadType.LowShelf(baseHz, bassDB),
            BiquadType.HighShelf(8000f, trebleDB),
        ), this.sampleRate)
        // The chain is rebuilt even when it ends up bypassed; both boosts must be 0.05 dB or less
        // to skip processing.
        chain.bypass = !this.enabled || (bassDB <= 0.05f && trebleDB <= 0.05f)
    }

    fun resetState() = chain.reset()
    /**
     * There is no separate enabled check here; gating comes only from `chain.bypass`, which
     * `configure` sets.
     */
    fun process(buf: FloatArray, frames: Int, channels: Int) = chain.process(buf, frames, channels)
}
