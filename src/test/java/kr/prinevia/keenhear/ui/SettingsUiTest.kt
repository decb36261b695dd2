/*
 * Checks the settings tab of MainActivity: the output-learning switch, sharing the log, and
 * clearing all stored route memory. Results are read both from Settings.shared and from its
 * private preferences via settingsPrefs. Each test thereby shows that a tap reached storage and
 * not just the screen.
 */
package kr.prinevia.keenhear.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kr.prinevia.keenhear.data.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Issue 8: the settings tab — output learning, log export, clearing per-output memory. */
@RunWith(AndroidJUnit4::class)
class SettingsUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSettingsTab() { rule.onNode(tab("설정")).performClick() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun outputLearningToggleFlipsAndIsStored() {
        val was = Settings.shared.autoLearn
        click("납득되는 출력 학습")
        assertEquals(!was, Settings.shared.autoLearn)
        // The stored flag is read with the old value as default, so the assertion fails if nothing
        // was written.
        assertEquals(!was, settingsPrefs().getBoolean("route.autoLearn", was))
        rule.onNode(switchOf("납득되는 출력 학습")).apply { if (was) assertIsOff() else assertIsOn() }
    }

    @Test
    fun logExportSharesTheLogThroughTheFileProvider() {
        click("로그 내보내기")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share must grant read permission on the URI, because the receiving app reads the log
        // through the file provider.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "kr.prinevia.keenhear.files", uri.scheme to uri.authority)
        val text = rule.activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        // The shared file's text is read back through the content resolver and must contain a log
        // line the app wrote earlier.
        assertTrue(text.contains("player ready"))
    }

    @Test
    fun clearingRoutesForgetsEveryOutput() {
        val prefs = settingsPrefs()
        val here = Settings.shared.currentRouteKey
        fun stored(key: String) = JSONObject(prefs.getString(key, null) ?: "{}")
        // Memory of another output, and a marked profile for this one.
        val marked = JSONObject().put("marker", true)
        // Seeds route.profiles with an entry for another output and a marked one for the current
        // route, and simple.setups with the other output; commit makes both visible at once.
        prefs.edit().putString("route.profiles", stored("route.profiles").put("bt:AA:BB", marked).put(here, marked).toString())
            .putString("simple.setups", stored("simple.setups").put("bt:AA:BB", JSONObject()).toString()).commit()

        click("저장된 라우트 전부 지우기")
        // The clear only happens after confirming in the dialog, which then closes.
        rule.onNodeWithText("진행").performClick()
        rule.onNodeWithText("진행").assertDoesNotExist()
        assertFalse(stored("route.profiles").has("bt:AA:BB"))
        assertFalse(stored("simple.setups").has("bt:AA:BB"))
        // This output may be learned afresh at once (output learning), but not from the old memory.
        assertFalse(stored("route.profiles").optJSONObject(here)?.has("marker") ?: false)
    }
}
