/*
 * Covers EffectRules.format and describe, which turn stored effect values into the change-list
 * text. Also covers the snapshot map that Settings reads with effectSnapshot and writes with
 * applyEffectSnapshot. The second test round-trips a snapshot through Snapshot.toJSON and
 * fromJSON. It then applies a partial map with mixed number types and bad entries to show which
 * values are converted and which are kept.
 */
package kr.prinevia.keenhear.dsp

import kr.prinevia.keenhear.data.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The change list's wording and the snapshot that route, track and preset memory store. */
@RunWith(RobolectricTestRunner::class)
class EffectRulesTest {
    @Test
    fun formatAndDescribeReadAsTheChangeList() {
        val f = EffectRules::format
        assertEquals("-", f("toneBass", null))
        assertEquals("켜짐", f("eqEnabled", true))
        assertEquals("중앙", f("balance", 0f))
        assertEquals("L25", f("balance", -0.25))
        assertEquals("±30°", f("vsAzimuth", 30))
        assertEquals("700 Hz", f("cfCutoff", 700.0))
        assertEquals("팝", f("eqGains", Equalizer.presets.first { it.name == "팝" }.gains.map { it.toDouble() }))
        // Gains that match no named preset fall back to a generic label rather than a preset name.
        assertEquals("사용자 설정", f("eqGains", List(Equalizer.bandCount) { 0.5 }))
        val hp = HeadphoneDB.builtin.first()
        assertEquals(hp.name, f("hpProfileID", hp.id))
        assertEquals("선택 안 함", f("hpProfileID", ""))
        // An ID not found among the profiles is shown as it stands, while an empty ID gets its own
        // label.
        assertEquals("gone/model", f("hpProfileID", "gone/model"))

        val d = EffectRules.describe(mapOf("toneBass" to 0f, "swapLR" to false), mapOf("toneBass" to 2.0, "swapLR" to false))
        // describe returns one entry for every label, not only for the keys passed in, so exactly
        // one entry here is marked changed.
        assertEquals(EffectRules.labels.size, d.size)
        val c = d.single { it.changed }
        assertEquals(listOf("저음", "0.0 dB", "2.0 dB"), listOf(c.label, c.before, c.after))
    }

    @Test
    fun snapshotSurvivesJsonAndPartialSnapshotsApply() {
        val s = Settings.shared
        s.batch { s.toneBass = 1.5f; s.vsAzimuth = 45; s.eqGains = List(Equalizer.bandCount) { it * 0.5f } }
        val snap = s.effectSnapshot()
        val back = Snapshot.fromJSON(JSONObject(Snapshot.toJSON(snap).toString()))
        s.batch { s.toneBass = 0f; s.vsAzimuth = 30; s.eqGains = List(Equalizer.bandCount) { 0f } }
        s.batch { s.applyEffectSnapshot(back) }
        assertEquals(snap, s.effectSnapshot())

        // an older or foreign snapshot: numbers of any type apply, wrong types and sizes keep the value
        val eq = s.eqGains
        val on = s.eqEnabled
        s.batch { s.applyEffectSnapshot(mapOf("toneBass" to 2, "vsAzimuth" to 60.7, "eqGains" to listOf(1.0), "eqEnabled" to "yes")) }
        assertEquals(2f, s.toneBass)
        assertEquals(60, s.vsAzimuth)
        assertEquals(eq, s.eqGains)
        assertEquals(on, s.eqEnabled)
    }
}
