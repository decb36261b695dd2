/*
 * Checks playback end to end: an imported WAV plays through the DSP until it ends, a non-audio
 * file must leave a failure status, and the playback service must hand out a session around
 * Transport's own player.
 */
package kr.prinevia.keenhear.audio

import android.net.Uri
import android.os.Bundle
import androidx.media.MediaSessionManager.RemoteUserInfo
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import java.io.File
import kr.prinevia.keenhear.TestHost.app
import kr.prinevia.keenhear.TestHost.pumpUntil
import kr.prinevia.keenhear.TestHost.writeWav
import kr.prinevia.keenhear.data.Library
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Transport through ExoPlayer and the DSP, its error status, and the MediaSession service. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Writes the named file into the cache dir with write, then returns what Library's importUri
     * makes of its file URI.
     */
    private fun imported(name: String, write: (File) -> Unit) =
        Library.shared.importUri(app, Uri.fromFile(File(app.cacheDir, name).also(write)))

    @Test
    fun playsAWavThroughTheDsp() {
        val t = imported("play.wav") { writeWav(it, 0.5) }
        // Repeat off lets the single track reach STATE_ENDED, which the pump loop waits for.
        Transport.player.repeatMode = Player.REPEAT_MODE_OFF
        Transport.play(listOf(t), 0)
        var sawPlaying = false
        var peak = 0f
        // Added after Transport's own listener, so it reads the state Transport has just set.
        Transport.player.addListener(object : Player.Listener {
            // Latches true once any change finds Transport reporting play; a later end cannot
            // clear it.
            override fun onIsPlayingChanged(isPlaying: Boolean) { sawPlaying = sawPlaying || Transport.isPlaying }
        })
        assertTrue(pumpUntil {
            // The meter is sampled on every pump turn and only its maximum is kept.
            peak = maxOf(peak, Transport.meterPeak)
            Transport.player.playbackState == Player.STATE_ENDED
        })
        assertTrue(sawPlaying)
        assertFalse(Transport.isPlaying)
        assertEquals(0, Transport.index)
        assertEquals(44100.0, Transport.chain.sampleRate, 0.0)
        assertTrue("peak $peak", peak > 0.1f)
    }

    @Test
    fun aFileThatIsNotAudioSetsTheFailureStatus() {
        val t = imported("bad.wav") { it.writeText("this is not audio ".repeat(100)) }
        Transport.play(listOf(t), 0)
        // Waits only for some status text; the next line then requires the failure prefix.
        assertTrue(pumpUntil { Transport.status.isNotEmpty() })
        assertTrue(Transport.status, Transport.status.startsWith("재생 실패"))
    }

    @Test
    fun serviceSessionWrapsTransportPlayer() {
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            RemoteUserInfo("test", 1, 1), 0, 0, false, Bundle.EMPTY)
        // Same instance, not an equal one: the session's player must be Transport.player itself.
        assertSame(Transport.player, controller.get().onGetSession(info)!!.player)
        controller.destroy()
    }
}
