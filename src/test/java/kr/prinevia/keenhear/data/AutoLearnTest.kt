/*
 * Tests that turning off per-output learning is saved in preferences, stops route changes from
 * storing edits, still allows an explicit save, and that clearing route memory resets to defaults.
 */
package kr.prinevia.keenhear.data

import android.content.Context
import kr.prinevia.keenhear.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 출력 학습 (route.autoLearn) and clearing per-output memory. */
@RunWith(RobolectricTestRunner::class)
class AutoLearnTest {
    @Test
    fun offStopsRouteLearningAndSurvivesANewSettings() {
        val s = Settings.shared
        val prefs = app.getSharedPreferences("keenhear", Context.MODE_PRIVATE)
        s.toneBass = 1f // learned for the speaker route
        s.updateAutoLearn(false)
        assertFalse(prefs.getBoolean("route.autoLearn", true))
        // a new process builds a new Settings from the same prefs
        val fresh = Settings::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(app)
        assertFalse(fresh.autoLearn)

        s.toneBass = 5f
        // Same route again: the stored profile is loaded back over the unsaved 5.
        s.routeChanged()
        assertEquals(1f, s.toneBass) // 5 was not remembered

        s.toneBass = 4f
        s.saveCurrentAsRouteDefault() // the explicit save still saves
        s.toneBass = 5f
        s.routeChanged()
        assertEquals(4f, s.toneBass)

        s.clearRouteMemory()
        // The whole stored profile key is gone, not just the current route's entry.
        assertFalse(prefs.contains("route.profiles"))
        assertEquals(0f, s.toneBass) // a fresh default, not the forgotten 4
    }
}
