/*
 * Exercises the effects tab of MainActivity on a tall screen so that long menus can be scrolled
 * into view. Each test starts from a fixed music simple setup with the natural style and then
 * opens the tab. The tests tap chips, buttons, switches and text fields through click and chip.
 * They then read back Settings.shared, the live Transport.chain and the change list to confirm the
 * UI wrote exactly the intended values. Sub-screens for equalizer, advanced effects and headphone
 * correction are entered by tapping their menu rows and left with the activity's Back.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.dsp.ContentKind
import kr.prinevia.keenhear.dsp.HeadphoneDB
import kr.prinevia.keenhear.dsp.MusicStyle
import kr.prinevia.keenhear.dsp.effectSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// Height only: with a width qualifier a text field in a dialog never idles (robolectric/robolectric#8460).
/** Issue 7: the effects tab — simple menu, presets, stage, EQ, advanced, headphone correction. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1400dp")
class EffectsUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s get() = Settings.shared

    @Before
    fun openEffectsTab() {
        // A fixed starting genre and style keep the chip and preset assertions independent of
        // whatever an earlier test left in the shared Settings.
        rule.runOnIdle { s.selectSimple(content = ContentKind.MUSIC, genre = "팝", style = MusicStyle.NATURAL) }
        rule.onNode(tab("효과")).performClick()
    }

    /**
     * Matching the text together with a click action skips plain labels that share the same text,
     * and scrolling first brings rows below the fold within reach.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Selectable nodes here are the filter chips; the returned node is already scrolled into view,
     * ready for a click or a selection check.
     */
    private fun chip(text: String) = rule.onNode(hasText(text) and isSelectable()).performScrollTo()

    @Test
    fun genreAndStyleChangeTheChainAndListTheChanges() {
        chip("록").performClick()
        chip("클럽").performClick()
        chip("록").assertIsSelected()
        chip("클럽").assertIsSelected()
        assertEquals("록", s.simpleGenre)
        assertEquals(MusicStyle.CLUB, s.musicStyle)
        // The club style is expected to switch on both the width and compressor effects, in
        // Settings and in the running chain alike.
        assertTrue(s.swEnabled && s.cpEnabled && Transport.chain.width.enabled && Transport.chain.compressor.enabled)

        val changed = s.lastChanges.filter { it.changed }
        assertTrue(changed.any { it.key == "cpEnabled" })
        rule.onNodeWithText("최근 변경").performScrollTo().assertIsDisplayed()
        // Each changed entry must appear somewhere on screen as its before and after texts joined
        // by an arrow.
        changed.forEach { c -> assertTrue(rule.onAllNodesWithText("${c.before} → ${c.after}").fetchSemanticsNodes().isNotEmpty()) }
    }

    @Test
    fun savedPresetIsUpdatedAfterAChange() {
        click("내 설정 저장")
        rule.onNode(hasSetTextAction()).performTextInput("출퇴근")
        rule.onNodeWithText("저장").performClick()
        val p = s.userPresets.single { it.name == "출퇴근" }
        assertEquals(p.id, s.activePresetID)
        rule.onNodeWithText("출퇴근").performScrollTo().assertIsDisplayed()
        // Right after saving, the preset matches the current settings, so no update button is
        // offered.
        rule.onNodeWithText("업데이트").assertDoesNotExist()

        chip("넓게").performClick()
        click("업데이트")
        rule.onNodeWithText("업데이트").assertDoesNotExist()
        // The stored snapshot keeps musicStyle as the chip's text, so this shows the update wrote
        // the newly chosen style.
        assertEquals("넓게", s.userPresets.single { it.id == p.id }.snapshot["musicStyle"])
    }

    @Test
    fun stageButtonsRestoreGeometryAndImage() {
        val home = s.speakerLayout.spacing
        rule.runOnIdle { s.taSpacing = 0.6f; s.taDistance = 1.2f }
        click("기본 배치")
        assertEquals(home, s.taSpacing)
        // Restoring the layout returns spacing to speakerLayout's value and distance to 0.35 m,
        // which the label shows as 35 cm.
        assertEquals(0.35f, s.taDistance)
        rule.onNodeWithText(fmt("거리 35 cm · 간격 %.0f cm", home * 100)).assertExists()

        rule.runOnIdle { s.placeVirtualImage(60, 2f) }
        assertTrue(s.vsEnabled && s.rvEnabled)
        click("음상 = 스피커")
        // Setting the image equal to the speakers turns off the virtual speaker and reverb and
        // resets the distance ratio to 1.
        assertTrue(!s.vsEnabled && !s.rvEnabled && s.vsDistanceRatio == 1f)

        rule.runOnIdle { s.taSpacing = 0.6f; s.placeVirtualImage(60, 2f) }
        click("프리셋으로 리셋")
        assertEquals(home, s.taSpacing)
        assertEquals(1f, s.vsDistanceRatio)
    }

    @Test
    fun draggingAnEqBandRaisesOnlyThatBand() {
        rule.runOnIdle { s.eqGains = List(10) { 0f } }
        click("이퀄라이저")
        // A swipe up on the slider tagged for band 3 should raise only that band's gain, to above
        // 3 dB.
        rule.onNodeWithTag("eq-band-3").performTouchInput { swipeUp() }
        assertTrue(s.eqGains[3] > 3f)
        assertEquals(List(9) { 0f }, s.eqGains.filterIndexed { i, _ -> i != 3 })
        // The gain label uses the %+.0f pattern, so a gain of 4.6 reads as +5.
        rule.onNodeWithText(fmt("%+.0f", s.eqGains[3])).assertIsDisplayed()
        // Back leaves the sub-screen for the effects menu.
        rule.back()
        rule.onNodeWithText("간편 설정").assertIsDisplayed()
    }

    @Test
    fun advancedSwitchTogglesOnlyItsEffect() {
        click("고급")
        val before = s.effectSnapshot()
        val was = s.exEnabled
        click("익사이터")
        assertEquals(!was, s.exEnabled)
        assertEquals(!was, Transport.chain.exciter.enabled)
        // Comparing whole snapshots shows that only exEnabled changed and every other effect value
        // stayed as it was.
        assertEquals(before + ("exEnabled" to !was), s.effectSnapshot())
        rule.onNode(switchOf("익사이터")).apply { if (was) assertIsOff() else assertIsOn() }
    }

    @Test
    fun headphoneSearchNarrowsAndPickEnablesCorrection() {
        click("헤드폰 보정")
        rule.onNode(hasSetTextAction()).performTextInput("HD 6")
        rule.onNodeWithText("Sennheiser HD 600").assertIsDisplayed()
        rule.onNodeWithText("Sennheiser HD 650").assertIsDisplayed()
        // Counting the rows that carry the filter text confirms the search left exactly two
        // matching profiles.
        assertEquals(2, rule.onAllNodesWithText("필터", substring = true).fetchSemanticsNodes().size)

        rule.onNodeWithText("Sennheiser HD 600").performClick()
        assertEquals("sennheiser/hd-600", s.hpProfileID)
        assertTrue(s.hpEnabled && Transport.chain.hpEQ.enabled)
        rule.back()
        rule.onNodeWithText("Sennheiser HD 600").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun autoEqImportRefusesTextWithoutFiltersThenAddsAndSelects() {
        click("헤드폰 보정")
        rule.onNodeWithText("AutoEq 텍스트 가져오기", substring = true).performClick()
        rule.onNode(hasSetTextAction() and hasText("이름")).performTextInput("My IEM")
        val body = rule.onNode(hasSetTextAction() and hasText("ParametricEQ.txt 내용"))
        body.performTextInput("Preamp: -6.4 dB")
        rule.onNodeWithText("추가").performClick()
        // Text with only a preamp line is refused: an error appears and the dialog stays open with
        // nothing added.
        rule.onNodeWithText("필터를 찾지 못했습니다").assertIsDisplayed()
        rule.onNodeWithText("AutoEq 가져오기").assertIsDisplayed()
        assertTrue(HeadphoneDB.custom.none { it.name == "My IEM" })

        // With two filter lines in place of the preamp-only body, the import succeeds and the
        // dialog closes.
        body.performTextReplacement(
            "Preamp: -6.4 dB\nFilter 1: ON LSC Fc 105 Hz Gain 5.5 dB Q 0.70\nFilter 2: ON PK Fc 54 Hz Gain 2.0 dB Q 2.84")
        rule.onNodeWithText("추가").performClick()
        rule.onNodeWithText("AutoEq 가져오기").assertDoesNotExist()
        val p = HeadphoneDB.custom.first()
        assertEquals("My IEM" to 2, p.name to p.filters.size)
        assertEquals(-6.4f, p.preamp)
        assertEquals(p.id, s.hpProfileID)
        assertTrue(s.hpEnabled)
        rule.onNodeWithText("My IEM").assertIsDisplayed()
    }
}
