/*
 * Tests the simple Effects menu and user presets: selectSimple picks content kind, genre and
 * style, and Settings must store the resulting switches, push them into Transport's chain and
 * record them in lastChanges. Presets are saved, marked modified when settings drift, applied,
 * updated, renamed and deleted, with the list kept in preferences.
 */
package kr.prinevia.keenhear.data

import android.content.Context
import kr.prinevia.keenhear.TestHost.app
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.dsp.ContentKind
import kr.prinevia.keenhear.dsp.MusicStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Effects tab's simple menu and user presets, on Robolectric's built-in speaker route. */
@RunWith(RobolectricTestRunner::class)
class EffectsMenuTest {
    /**
     * Getters, so each use reads the shared instances afresh.
     */
    private val s get() = Settings.shared
    private val chain get() = Transport.chain

    @Test
    fun selectSimpleConfiguresTheChainAndListsChanges() {
        s.selectSimple(ContentKind.MUSIC, "팝", style = MusicStyle.PURE)
        // Omitted arguments keep their current values: content stays music while genre and style
        // change.
        s.selectSimple(genre = "힙합", style = MusicStyle.CRISP)
        assertTrue(s.trEnabled && chain.transient.enabled)
        assertTrue(s.exEnabled && chain.exciter.enabled)
        assertEquals(0.5f, chain.exciter.amount) // CRISP's own amount over the rules'
        // lastChanges holds entries by label; only those flagged changed are kept here.
        val changed = s.lastChanges.filter { it.changed }.map { it.label }
        assertTrue(changed.toString(), changed.containsAll(listOf("트랜지언트", "익사이터", "EQ 프리셋", "가상 베이스 양")))
        assertFalse("헤드폰 보정" in changed)
    }

    @Test
    fun contentSwitchRemembersGenreAndTalkNeverGetsReverb() {
        s.selectSimple(ContentKind.MUSIC, "재즈", style = MusicStyle.NATURAL)
        s.selectSimple(content = ContentKind.VIDEO)
        assertEquals("액션 · 블록버스터", s.simpleGenre) // a new kind starts at its first genre
        s.selectSimple(content = ContentKind.MUSIC)
        assertEquals("재즈", s.simpleGenre)            // and a kind seen before gets its genre back

        // Talk rules win over the live style: reverb stays off and the azimuth lands at 30, not
        // the style's 45.
        s.selectSimple(content = ContentKind.TALK, style = MusicStyle.LIVE) // hall space: room + ±45°
        assertFalse(s.rvEnabled || chain.reverb.enabled)
        assertEquals(30, s.vsAzimuth)
        s.selectSimple(style = MusicStyle.STAGE) // the style's own reverb comes after the rules
        assertFalse(s.rvEnabled || chain.reverb.enabled)
    }

    @Test
    fun presetSaveModifyApplyUpdateRenameDelete() {
        s.selectSimple(ContentKind.MUSIC, "록", style = MusicStyle.NATURAL)
        val p = s.saveCurrentAsPreset("  ")
        // A blank name falls back to a numbered default counting the list after adding, e.g. #1
        // for the first preset.
        assertEquals("내 설정 #${s.userPresets.size}", p.name)
        assertEquals(p.id, s.activePresetID)
        assertFalse(s.activePresetModified)

        s.selectSimple(genre = "재즈")
        s.toneBass = 3f
        // Any edit after saving marks the active preset modified.
        assertTrue(s.activePresetModified)
        // Applying restores the saved values in Settings and the chain and clears the modified
        // flag.
        s.applyPreset(p.id)
        assertEquals(0f, s.toneBass)
        assertEquals(0f, chain.tone.bassDB)
        assertEquals("록", s.simpleGenre)
        assertFalse(s.activePresetModified)
        assertTrue(s.lastChanges.any { it.changed && it.label == "저음" })

        s.toneBass = 2f
        // Updating overwrites the saved values with the current ones, so 2 comes back on the next
        // apply.
        s.updatePreset(p.id)
        assertFalse(s.activePresetModified)
        s.toneBass = 0f
        s.applyPreset(p.id)
        assertEquals(2f, s.toneBass)

        s.renamePreset(p.id, "밤")
        s.renamePreset(p.id, "   ") // a blank name is refused
        assertEquals("밤", s.userPresets.single { it.id == p.id }.name)
        val prefs = app.getSharedPreferences("keenhear", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("user.presets", "")!!.contains("밤"))

        s.deletePreset(p.id)
        assertTrue(s.userPresets.none { it.id == p.id })
        assertNull(s.activePresetID)
        assertFalse(s.activePresetModified)
    }
}
