/*
 * Checks, in one ordered sequence on Settings.shared, that an edit made after trackChanged becomes
 * that track's own setup while another track still reads the route default, and that returning to
 * the first track restores its edit, even across an output change, until clearTrackSettings
 * removes it.
 */
package kr.prinevia.keenhear.data

import kr.prinevia.keenhear.TestHost.a2dp
import kr.prinevia.keenhear.TestHost.useOutputs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Per-track setup against the route default (this class's only test: see useOutputs). */
@RunWith(RobolectricTestRunner::class)
class TrackSetupTest {
    @Test
    fun aTrackKeepsItsOwnSetupOthersFollowTheRoute() {
        val s = Settings.shared
        s.toneBass = 1f // the speaker route's default

        s.trackChanged("a")
        assertFalse(s.trackHasOwnSettings)
        assertEquals(1f, s.toneBass)
        s.toneBass = 4f // a change while a track plays belongs to that track
        assertTrue(s.trackHasOwnSettings)

        s.trackChanged("b")
        assertFalse(s.trackHasOwnSettings)
        assertEquals(1f, s.toneBass) // a's change does not bleed

        s.trackChanged("a")
        assertTrue(s.trackHasOwnSettings)
        assertEquals(4f, s.toneBass)
        // The empty useOutputs() call that follows leaves the A2DP route again before the clear is
        // checked against the default of 1.
        useOutputs(a2dp("WH-1000XM4"))
        assertEquals(4f, s.toneBass) // an own setup survives a route change
        useOutputs()

        s.clearTrackSettings()
        assertFalse(s.trackHasOwnSettings || s.hasOwnSettings("a"))
        assertEquals(1f, s.toneBass)
    }
}
