/*
 * Shared matchers and helpers for the Compose UI tests: finding tab and switch nodes by label,
 * waiting on background work with pump, sending system Back, and reaching the preferences that
 * Settings.shared writes.
 */
package kr.prinevia.keenhear.ui

import android.content.SharedPreferences
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import kr.prinevia.keenhear.TestHost
import kr.prinevia.keenhear.data.Settings
import org.junit.Assert.assertTrue

/** The NavigationBar item with this label. */
fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/** The Switch of the ToggleRow with this label. */
fun switchOf(label: String) = isToggleable() and hasParent(hasText(label))

/** Runs the main looper and real threads (ExoPlayer, import worker) together until [done]. */
fun pump(timeoutMs: Long = 8000, done: () -> Boolean) = assertTrue("timed out waiting", TestHost.pumpUntil(timeoutMs, done))

/** System Back, as the activity's dispatcher receives it. */
fun AndroidComposeTestRule<*, MainActivity>.back() {
    // Dispatching Back on the UI thread runs the same callbacks as the hardware key, and
    // waitForIdle lets the resulting recomposition finish before the next assertion.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** The preferences Settings.shared writes (the singleton keeps the first test's context). */
fun settingsPrefs(): SharedPreferences =
    Settings::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(Settings.shared) as SharedPreferences
