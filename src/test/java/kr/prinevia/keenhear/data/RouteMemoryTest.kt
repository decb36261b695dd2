/*
 * Tests per-output memory: switching between the built-in speaker and a fake Bluetooth headphone
 * brings back each route's own tone, genre and space, in Settings and in the chain, and a
 * user-chosen output kind holds only where detection is uncertain.
 */
package kr.prinevia.keenhear.data

import kr.prinevia.keenhear.TestHost.a2dp
import kr.prinevia.keenhear.TestHost.useOutputs
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.dsp.OutputClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Per-output memory: each route gets its own setup back (this class's only test: see useOutputs). */
@RunWith(RobolectricTestRunner::class)
class RouteMemoryTest {
    @Test
    fun twoRoutesKeepTwoSetups() {
        val s = Settings.shared
        val phones = a2dp("WH-1000XM4")
        assertEquals(OutputClass.BUILT_IN_SPEAKERS, s.outputDetection.kind)
        s.toneBass = 3f

        useOutputs(phones)
        // An A2DP device is classed as headphones and keeps the name given to a2dp.
        assertEquals(OutputClass.HEADPHONES, s.outputDetection.kind)
        assertEquals("WH-1000XM4", s.outputDetection.deviceName)
        assertEquals(0f, s.toneBass) // a new route starts from its own default
        s.selectSimple(genre = "재즈")
        s.toneBass = -2f

        useOutputs()
        assertEquals(OutputClass.BUILT_IN_SPEAKERS, s.outputDetection.kind)
        assertEquals(3f, s.toneBass)
        assertEquals(3f, Transport.chain.tone.bassDB)
        assertEquals("팝", s.simpleGenre)
        // Crossfeed follows the route: off on the speaker, on with the headphone default.
        assertFalse(Transport.chain.crossfeed.enabled)

        useOutputs(phones)
        assertEquals(-2f, s.toneBass)
        assertEquals(-2f, Transport.chain.tone.bassDB)
        assertEquals("재즈", s.simpleGenre)
        assertTrue(Transport.chain.crossfeed.enabled) // the headphone default's natural space

        s.setOutputKind(OutputClass.EXTERNAL_SPEAKERS) // an uncertain route takes the user's kind
        assertEquals(OutputClass.EXTERNAL_SPEAKERS, s.outputDetection.kind)
        useOutputs()
        // Ignored here: the built-in speaker's kind is detected with certainty.
        s.setOutputKind(OutputClass.HEADPHONES)        // the built-in speaker is certain
        assertEquals(OutputClass.BUILT_IN_SPEAKERS, s.outputDetection.kind)
        useOutputs(phones)
        // Back on the headphones, the user's earlier choice for that route returns.
        assertEquals(OutputClass.EXTERNAL_SPEAKERS, s.outputDetection.kind)
    }
}
