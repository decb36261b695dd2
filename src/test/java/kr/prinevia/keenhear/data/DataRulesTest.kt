/*
 * Checks small data rules: time formatting, numbering of duplicate file names, and how the latest
 * stored clock reading drives the beta warning, expiry and the refusal to play.
 */
package kr.prinevia.keenhear.data

import android.content.Context
import java.io.File
import kr.prinevia.keenhear.TestHost.app
import kr.prinevia.keenhear.audio.Transport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Track times, free file names, and the beta expiry guard in front of playback. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun trackTimesAndFreeFileNames() {
        assertEquals("-:--", Track.hms(Double.NaN))
        assertEquals("-:--", Track.hms(-1.0))
        // Rounds to whole seconds: 59.5 becomes 60, shown as 1:00; 3725.6 becomes 3726, or 1 h 2
        // min 6 s.
        assertEquals("1:00", Track.hms(59.5))
        assertEquals("1:02:06", Track.hms(3725.6))

        val dir = File(app.cacheDir, "names").apply { mkdirs() }
        val song = File(dir, "song.mp3")
        // A free name comes back unchanged; a taken one gets a space and the next number before
        // the extension.
        assertEquals(song, Library.shared.unique(song))
        song.createNewFile()
        val second = Library.shared.unique(song)
        assertEquals("song 2.mp3", second.name)
        second.createNewFile()
        assertEquals("song 3.mp3", Library.shared.unique(song).name)
    }

    @Test
    fun theLatestTimeSeenDecidesWarningAndExpiryAndExpiryStopsPlayback() {
        val beta = app.getSharedPreferences("beta", Context.MODE_PRIVATE)
        val day = 24L * 3600 * 1000
        // Writing maxSeen directly sets the latest clock reading Beta knows of, which refresh then
        // uses.
        beta.edit().putLong("maxSeen", Beta.expiresAt - 3 * day).commit() // clock once seen 3 days before
        assertFalse(Beta.refresh())
        assertEquals(3, Beta.daysLeft)
        assertTrue(Beta.warning)

        beta.edit().putLong("maxSeen", Beta.expiresAt + 1).commit() // clock once seen past expiry
        assertTrue(Beta.refresh())
        assertTrue(Beta.expired)
        assertEquals(0, Beta.daysLeft)
        assertFalse(Beta.warning)
        // Playback is refused while expired: nothing is queued and the player gets no media item.
        Transport.play(listOf(Track("t", "t", "", 1.0, "t.wav", 0, 0, null, false)), 0)
        assertTrue(Transport.queue.isEmpty())
        assertEquals(0, Transport.player.mediaItemCount)
    }
}
