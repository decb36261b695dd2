package kr.prinevia.keenhear.dsp

/**
 * Builds the full DSP chain once and dispatches to it from the audio thread.
 * All buffers are pre-allocated; process() does no allocation on the hot path.
 */
class EffectChain {

    val crossfeed = Crossfeed()
    val vs = VirtualSpeaker()
    val width = StereoWidth()
    val vbass = VirtualBass()
    val reverb = Reverb()
    val eq = Equalizer()            // user EQ
    val hpEQ = HeadphoneEQ()        // headphone target curve
    val spkEQ = HeadphoneEQ()       // speaker target curve
    val loudness = LoudnessCompensation()
    val exciter = Exciter()
    val transient = TransientEnhancer()
    val dialogue = DialogueEnhancer()  // presence boost / 가라오케 모드
    val compressor = Compressor()
    val tone = ToneBalance()
    val transaural = Transaural()
    val limiter = Limiter()

    @Volatile var bypassed: Boolean = false

    // Meter readbacks (last block). Written on audio thread, read on UI thread.
    @Volatile var meterPeak: Float = 0f; private set
    var sampleRate: Double = 0.0; private set
    @Volatile var meterLimiter: Float = 1f; private set

    // Output pre-gain — ramped toward target in process() via per-sample
    // one-pole. Writers update preGainTarget; audio thread reads preGain as state.
    @Volatile var preGainTarget: Float = 1f
    /**
     * Only process() touches this. It starts equal to preGainTarget, so the first block has no
     * ramp.
     */
    private var preGain: Float = 1f

    // One-pole ramp coefficient for preGain smoothing; 5 ms time constant,
    // recomputed in configure() when the sample rate changes.
    private var rampCoef: Float = 0.001f

    /** Reconfigures every stage for a new sample rate; no-op if unchanged or invalid. */
    fun configure(sr: Double) {
        // An exact match skips reconfiguring and keeps every stage's state. sampleRate starts at
        // 0.0, so the first positive rate always configures.
        if (sr == sampleRate) return
        if (sr <= 0.0) return  // guard against uninitialized/garbage sample rate
        sampleRate = sr
        // exp() 는 샘플레이트 변경 시에만 — per-sample exp() hot loop 회피
        rampCoef = (1f - Math.exp(-1.0 / (0.005 * sr))).toFloat()
        crossfeed.configure(sr); crossfeed.resetState()
        vs.configure(sr); vs.resetState()
        width.configure(sr); width.resetState()
        vbass.configure(sr); vbass.resetState()
        reverb.configure(sr); reverb.resetState()
        eq.configure(sr); eq.resetState()
        hpEQ.configure(sr); hpEQ.resetState()
        spkEQ.configure(sr); spkEQ.resetState()
        loudness.configure(sr); loudness.resetState()
        // The limiter is reconfigured without a reset, matching resetStates().
        limiter.configure(sr)
        exciter.configure(sr); exciter.resetState()
        transient.configure(sr); transient.resetState()
        dialogue.configure(sr); dialogue.resetState()
        compressor.configure(sr); compressor.resetState()
        tone.configure(sr); tone.resetState()
        transaural.configure(sr); transaural.resetState()
    }

    /** Zero internal delay/filter/smoothing state of every effect stage
     *  (the limiter is left untouched). */
    fun resetStates() {
        crossfeed.resetState()
        vs.resetState()
        width.resetState()
        vbass.resetState()
        reverb.resetState()
        eq.resetState()
        hpEQ.resetState()
        spkEQ.resetState()
        loudness.resetState()
        exciter.resetState()
        transient.resetState()
        dialogue.resetState()
        compressor.resetState()
        tone.resetState()
        transaural.resetState()
    }

    /**
     * buf is interleaved stereo holding at least frames*2 samples, and every stage is called with
     * two channels.
     */
    fun process(buf: FloatArray, frames: Int) {
        if (bypassed) {
            // Even when bypassed, still run preGain ramp so transitions into
            // bypass don't pop.
            var pg = preGain
            val target = preGainTarget
            for (i in 0 until frames) {
                pg += (target - pg) * rampCoef
                val idx = i * 2
                buf[idx] *= pg
                buf[idx + 1] *= pg
            }
            preGain = pg
            // Both paths end in the same ramp and a 0.98 limiter threshold, so toggling bypass
            // keeps the final gain stage unchanged.
            limiter.threshold = 0.98f
            limiter.process(buf, frames, 2)
            // The meters reflect the limiter's last block even while bypassed.
            meterPeak = limiter.lastPeak
            meterLimiter = limiter.currentGain
            return
        }
        crossfeed.process(buf, frames, 2)
        vs.process(buf, frames, 2)
        width.process(buf, frames, 2)
        vbass.process(buf, frames, 2)
        // Exciter BEFORE Reverb so the reverb tail sits on top of the harmonically
        // enriched signal.
        exciter.process(buf, frames, 2)
        // Transient on top of exciter. Still before Reverb so only the dry signal
        // gets transient boost.
        transient.process(buf, frames, 2)
        // Dialogue enhancer: 음성 presence boost (가라오케 모드 시 center 제거).
        // Transient 후 / Reverb 전.
        dialogue.process(buf, frames, 2)
        reverb.process(buf, frames, 2)
        eq.process(buf, frames, 2)
        // Tone balance: EQ 후, Speaker/Headphone EQ 전.
        tone.process(buf, frames, 2)
        // Speaker / headphone EQ are independent targets — both process when active.
        spkEQ.process(buf, frames, 2)
        // Runs after spkEQ on the already processed signal, so the two curves stack when both are
        // active.
        hpEQ.process(buf, frames, 2)
        loudness.process(buf, frames, 2)
        compressor.process(buf, frames, 2)

        // Transaural: Compressor 후, Limiter 전.
        transaural.process(buf, frames, 2)

        // Apply ramped pre-gain then limiter. Branch-free: always ramp (state
        // variable preGain eases toward preGainTarget with a ~5 ms time constant).
        var pg = preGain
        val target = preGainTarget
        for (i in 0 until frames) {
            pg += (target - pg) * rampCoef
            val idx = i * 2
            buf[idx] *= pg
            buf[idx + 1] *= pg
        }
        preGain = pg
        limiter.threshold = 0.98f
        limiter.process(buf, frames, 2)

        meterPeak = limiter.lastPeak
        meterLimiter = limiter.currentGain
    }
}
