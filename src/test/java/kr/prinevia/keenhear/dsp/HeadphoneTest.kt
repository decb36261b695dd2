/*
 * Checks headphone correction end to end: the built-in profile list, selecting a profile through
 * Settings so that Transport.chain.hpEQ picks it up, and importing parametric EQ text into
 * HeadphoneDB.custom. A refused import must leave the custom list and the current selection
 * untouched. An accepted import selects the new profile, enables correction and stores the list in
 * the keenhear preferences under hp.custom.
 */
package kr.prinevia.keenhear.dsp

import android.content.Context
import kr.prinevia.keenhear.TestHost.app
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Headphone correction: the built-in list from assets and AutoEq imports, as the chain's hpEQ. */
@RunWith(RobolectricTestRunner::class)
class HeadphoneTest {
    private val s get() = Settings.shared

    @Test
    fun builtInListLoadsAndAPickSwitchesHeadphoneEqOn() {
        assertEquals(7, HeadphoneDB.builtin.size)
        val p = HeadphoneDB.builtin.first { it.id == "sony/wh-1000xm4" }
        s.batch { s.hpProfileID = p.id; if (!s.hpEnabled) s.hpEnabled = true } // as the picker row does
        assertTrue(Transport.chain.hpEQ.enabled)
        assertEquals(p.id, Transport.chain.hpEQ.profile?.id)
    }

    @Test
    fun autoEqImportAddsSelectsAndStoresAProfile() {
        val custom = HeadphoneDB.custom
        val picked = s.hpProfileID
        // The only filter line is marked OFF, so the text carries no usable filter and the import
        // returns false.
        assertFalse(s.importAutoEq("Preamp: -3 dB\nFilter 1: OFF PK Fc 100 Hz Gain 2 dB Q 1", "Bad"))
        assertEquals(custom, HeadphoneDB.custom)
        assertEquals(picked, s.hpProfileID)

        val text = "Preamp: -6.2 dB\nFilter 1: ON LS Fc 105 Hz Gain 5.5 dB Q 0.70\n" +
            "Filter 2: ON PK Fc 2000 Hz Gain -3 dB Q 1.41"
        assertTrue(s.importAutoEq(text, "My IEM"))
        val p = HeadphoneDB.custom.first()
        assertEquals("custom/My IEM", p.id)
        assertEquals(-6.2f, p.preamp)
        // The LS type written in the text is stored as LSC, while PK is kept as it is.
        assertEquals(listOf("LSC", "PK"), p.filters.map { it.t })
        assertEquals(listOf(105f, 2000f), p.filters.map { it.f })
        assertTrue(s.hpEnabled)
        assertEquals(p.id, s.hpProfileID)
        assertEquals(p.id, Transport.chain.hpEQ.profile?.id)
        assertTrue(Transport.chain.hpEQ.enabled)
        val stored = app.getSharedPreferences("keenhear", Context.MODE_PRIVATE).getString("hp.custom", null)!!
        assertEquals(p.id, HeadphoneProfile.list(stored).first().id)

        // Importing under the same name yields the same custom/ ID again, so the stored entry is
        // replaced in place.
        s.importAutoEq(text, "My IEM") // the same name replaces, never duplicates
        assertEquals(1, HeadphoneDB.custom.count { it.id == p.id })
    }
}
