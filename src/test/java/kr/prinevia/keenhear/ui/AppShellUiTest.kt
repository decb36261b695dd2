/*
 * Drives MainActivity through a Compose test rule on a fixed 400 by 860 dp screen to check the app
 * shell. At start the library tab is selected, and every tab shows only its own marker. The mini
 * player opens the now-playing sheet and Back closes it. The video sheet hands Transport.player to
 * a PlayerView and releases it on close, and an expired beta shows only the lock screen. Tracks
 * for playback are written as WAV files into Library.shared.tracksDir and registered with
 * reconcileWithDisk before Transport.play.
 */
package kr.prinevia.keenhear.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kr.prinevia.keenhear.TestHost
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Beta
import kr.prinevia.keenhear.data.Library
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 5: start, the four tabs, mini player → Now Playing sheet, beta lock. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp")
class AppShellUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** UIState outlives the activity: a failed test must not leave the sheet over the next one. */
    @After fun closeSheet() { UIState.showNowPlaying = false; UIState.showVideo = false }

    @Test
    fun startsOnLibraryAndTabsSwitchContent() {
        rule.onNode(tab("보관함")).assertIsSelected()
        // The title is matched as not selectable, so the tab item carrying the same label is
        // excluded.
        rule.onNode(hasText("보관함") and !isSelectable()).assertIsDisplayed()
        // Each tab shows its own screen and none of the others.
        val marks = listOf(
            "재생목록" to (hasText("재생목록") and !isSelectable()),
            "효과" to hasText("간편 설정"),
            "설정" to hasText("로그 내보내기"),
            "보관함" to hasContentDescription("가져오기"),
        )
        for ((label, mark) in marks) {
            rule.onNode(tab(label)).performClick()
            rule.onNode(tab(label)).assertIsSelected()
            rule.onNode(mark).assertExists()
            // Asserting that every other marker is absent proves the tab switch replaced the
            // screen rather than stacking a new one over it.
            marks.filter { it.first != label }.forEach { rule.onNode(it.second).assertDoesNotExist() }
        }
    }

    @Test
    fun miniPlayerOpensNowPlayingAndBackClosesIt() {
        val f = TestHost.writeWav(File(Library.shared.tracksDir, "Shell Song.wav"))
        Library.shared.reconcileWithDisk()
        val t = Library.shared.tracks.first { it.fileName == f.name }
        rule.runOnIdle { Transport.play(listOf(t), 0) }

        // Requiring a child with the next-button description picks the mini player bar and not
        // some other node showing the same title.
        val bar = hasText("Shell Song") and hasAnyChild(hasContentDescription("다음"))
        rule.onNode(bar).assertIsDisplayed().performClick()
        rule.onNodeWithText("닫기").assertIsDisplayed()
        // The queue header counts the one track played; performScrollTo is needed because the
        // header may lie below the visible part of the sheet.
        rule.onNodeWithText("대기열 (1)").performScrollTo().assertIsDisplayed()

        rule.back()
        rule.onNodeWithText("대기열 (1)").assertDoesNotExist()
        rule.onNode(bar).assertIsDisplayed()
        rule.runOnIdle { Transport.pause() }
    }

    @Test
    fun videoSheetShowsThePlayerAndLetsGoOfItOnClose() {
        rule.runOnIdle { UIState.openVideo() }
        rule.waitForIdle()
        // Walks the view tree depth first from the decor view and returns the first PlayerView
        // found, because the player sits in the Android view hierarchy rather than in the Compose
        // semantics tree.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(rule.activity.window.decorView)!!
        assertSame(Transport.player, view.player)
        rule.back()
        assertNull(view.player)
    }

    @Test
    fun expiredBetaShowsOnlyTheLockScreen() {
        val ctx = rule.activity.applicationContext
        // Storing a latest-seen time just past Beta.expiresAt makes refresh report the build as
        // expired.
        ctx.getSharedPreferences("beta", Context.MODE_PRIVATE).edit().putLong("maxSeen", Beta.expiresAt + 1).commit()
        rule.runOnIdle { Beta.refresh() }

        rule.onNodeWithText("새 빌드 받기").assertIsDisplayed()
        rule.onNode(tab("보관함")).assertDoesNotExist()
        rule.onNodeWithContentDescription("가져오기").assertDoesNotExist()
        // The clock is behind the latest time seen: checking again keeps the lock.
        rule.onNodeWithText("다시 확인").performClick()
        rule.onNodeWithText("새 빌드 받기").assertIsDisplayed().performClick()
        assertTrue(Beta.expired)
        assertEquals(Beta.DOWNLOAD_URL, shadowOf(rule.activity).nextStartedActivity?.dataString)
    }
}
