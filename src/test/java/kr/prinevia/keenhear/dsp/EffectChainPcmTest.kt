/*
 * Pushes synthetic sine PCM through TestHost.process while Settings.shared configures the chain,
 * then compares input and output by RMS and by aligned sample difference. Each PCM test first
 * calls plain() so that only pre-gain and limiter act, and then switches on the effect under test
 * inside batch. The two Transaural tests drive that class directly. One uses synchronous design
 * and the other waits on its private designer executor, to check that parameters and a sample-rate
 * change made while disabled are used once it is enabled again.
 */
package kr.prinevia.keenhear.dsp

import java.util.concurrent.ExecutorService
import kr.prinevia.keenhear.TestHost.alignedDiff
import kr.prinevia.keenhear.TestHost.channel
import kr.prinevia.keenhear.TestHost.process
import kr.prinevia.keenhear.TestHost.rms
import kr.prinevia.keenhear.TestHost.sine
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Real PCM through Transport.dsp, with Settings configuring the chain. */
@RunWith(RobolectricTestRunner::class)
class EffectChainPcmTest {
    private val s get() = Settings.shared

    /** Effects on, but the rules' plain style with bass and loudness off: only pre-gain and limiter act. */
    private fun plain() {
        s.updateEffectsEnabled(true)
        s.selectSimple(ContentKind.MUSIC, "팝", style = MusicStyle.PURE)
        s.batch { s.vbEnabled = false; s.ldEnabled = false; s.eqEnabled = false }
    }

    @Test
    fun eqChangesPcmAndBypassLeavesItAlone() {
        plain()
        val dry = sine(8192, 0.1)
        s.batch { s.eqGains = List(Equalizer.bandCount) { 6f }; s.eqEnabled = true }
        // Every band at +6 dB is about 2 times in amplitude (10^(6/20) ≈ 1.995), so a 1.5 times
        // RMS threshold leaves headroom below the full boost.
        assertTrue(rms(process(dry)) > 1.5 * rms(dry))

        s.updateEffectsEnabled(false) // the EQ stays switched on in Settings
        val out = process(dry)
        // A difference of at most 2 per channel means the bypassed chain returns the input nearly
        // unchanged, even though eqEnabled is still true.
        for (c in 0..1) assertTrue(alignedDiff(channel(dry, c), channel(out, c)) <= 2)
    }

    @Test
    fun virtualSpeakerAt30PutsALeftOnlySignalInBothEars() {
        plain()
        val dry = sine(8192, 0.25, right = false)
        s.batch { s.vsAzimuth = 30; s.vsMix = 1f; s.vsEnabled = true }
        assertEquals(30, Transport.chain.vs.azimuth)
        val out = process(dry)
        assertTrue(rms(channel(out, 1)) > 0.1 * rms(channel(dry, 0)))      // the far ear hears it
        assertTrue(alignedDiff(channel(dry, 0), channel(out, 0)) > 800)    // the near ear is filtered
    }

    @Test
    fun transauralKeepsParamsGivenWhileOffAndDesignsFromThem() {
        val p = TransauralParams(strength = 0.5f)
        val fresh = Transaural().apply { synchronousDesign = true; configure(enabled = true, params = p) }
        val t = Transaural().apply { synchronousDesign = true; configure(enabled = true) }
        t.configure(enabled = false, params = p)
        assertEquals(fresh.params, t.params)
        t.configure(enabled = true)
        assertEquals(fresh.report, t.report)
    }

    @Test
    fun transauralRedesignsAfterARateChangeWhileOff() {
        val t = Transaural()
        val designer = Transaural::class.java.getDeclaredField("designer").apply { isAccessible = true }.get(t) as ExecutorService
        t.configure(enabled = true)                          // designs on the background thread
        t.configure(sampleRate = 96_000.0, enabled = false)  // meanwhile a new, empty convolver
        // Blocking on an empty task submitted to designer after the design gives that design time
        // to finish before the next configure call.
        designer.submit {}.get()
        t.configure(enabled = true)
        designer.submit {}.get()
        val buf = FloatArray(512) { 0.5f }
        t.process(buf, 256, 2)
        assertFalse(buf.all { it == 0.5f })                  // filtered, not passed through
    }
}
