/*
 * Tests the library tab through MainActivity. It covers importing a document picked from a content
 * provider, playing a row, the row menu's playlist and delete actions, and how a failed import is
 * shown and dismissed. pick() answers, with a chosen URI, the ACTION_OPEN_DOCUMENT request that
 * the import button starts. pump then waits on the real import and player threads until the
 * expected state appears. Tracks needed beforehand are written straight into tracksDir and
 * registered with reconcileWithDisk.
 */
package kr.prinevia.keenhear.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kr.prinevia.keenhear.TestHost
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.ImportManager
import kr.prinevia.keenhear.data.Library
import kr.prinevia.keenhear.data.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 6: the library tab — import through the picker, play, row menu, import errors. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp")
class LibraryUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A document provider serving one WAV under an opaque id, as the system picker's do. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "audio/wav"
        // Only the display name column is returned, whatever projection is asked for, so the
        // imported track is titled after that name.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Picked Tune.wav")) }
        // Each open writes a fresh WAV into the cache directory and hands it out read-only.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(TestHost.writeWav(File(context!!.cacheDir, "doc.wav")), ParcelFileDescriptor.MODE_READ_ONLY)
        // Write operations are not supported, and each one reports that nothing changed.
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Taps "가져오기" and answers the document picker it starts with [uri]. */
    private fun pick(uri: Uri) {
        rule.onNodeWithContentDescription("가져오기").performClick()
        val shadow = shadowOf(rule.activity)
        // The import button must have started an activity for a result; that request is then
        // answered with a result carrying the URI.
        val req = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // The result is delivered on the UI thread while it is idle, the way the activity would
        // receive it from the system.
        rule.runOnIdle { shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun trackOnDisk(title: String): Track {
        val f = TestHost.writeWav(File(Library.shared.tracksDir, "$title.wav"))
        Library.shared.reconcileWithDisk()
        return Library.shared.tracks.first { it.fileName == f.name }
    }

    /**
     * The menu button is found by its description under a parent holding the title, so each row's
     * menu is told apart from the others.
     */
    private fun menuOf(title: String) = hasContentDescription("메뉴") and hasParent(hasText(title))

    @Test
    fun pickedDocumentIsImportedIntoTheList() {
        // Registering the provider under test.docs makes the content URI below resolvable.
        Robolectric.setupContentProvider(Docs::class.java, "test.docs")
        pick(Uri.parse("content://test.docs/document/audio%3A42"))
        pump { ImportManager.shared.active.isEmpty() && Library.shared.tracks.any { it.title == "Picked Tune" } }
        rule.onNodeWithText("Picked Tune").assertIsDisplayed()
        val t = Library.shared.tracks.first { it.title == "Picked Tune" }
        // More than 44 bytes means the copy holds audio data beyond a standard WAV header.
        assertTrue(Library.shared.file(t).length() > 44)
    }

    @Test
    fun tappingARowPlaysThatTrack() {
        val t = trackOnDisk("Row Tap")
        rule.onNodeWithText("Row Tap").performClick()
        // The tap sets the current track at once, while playback starting is only reached after
        // pumping the player thread.
        assertEquals(t.id, Transport.current?.id)
        pump { Transport.isPlaying }
        rule.runOnIdle { Transport.pause() }
    }

    @Test
    fun rowMenuAddsToPlaylistAndDeletes() {
        val t = trackOnDisk("Menu Song")
        val list = Library.shared.createPlaylist("Road Trip")

        rule.onNode(menuOf("Menu Song")).performClick()
        rule.onNodeWithText("재생목록에 추가").performClick()
        rule.onNodeWithText("Road Trip").performClick()
        assertEquals(listOf(t.id), Library.shared.playlists.first { it.id == list.id }.trackIDs)

        rule.onNode(menuOf("Menu Song")).performClick()
        rule.onNodeWithText("삭제").performClick()
        rule.onNodeWithText("Menu Song").assertDoesNotExist()
        assertTrue(Library.shared.tracks.none { it.id == t.id })
        assertFalse(Library.shared.file(t).exists())
        // Deleting the track also removes its ID from the playlists that held it.
        assertTrue(Library.shared.playlists.first { it.id == list.id }.trackIDs.isEmpty())
    }

    @Test
    fun unreadableDocumentShowsItsErrorUntilClosed() {
        // No provider serves this authority, so opening the document fails and the job keeps an
        // error.
        pick(Uri.parse("content://nobody.serves.this/document/Ghost.wav"))
        pump { ImportManager.shared.active.any { it.error != null } }
        val job = ImportManager.shared.active.single()
        rule.onNodeWithText("Ghost.wav").assertIsDisplayed()
        rule.onNodeWithText(job.error!!).assertIsDisplayed()
        assertTrue(Library.shared.tracks.none { it.fileName == "Ghost.wav" })

        rule.onNodeWithContentDescription("닫기").performClick()
        rule.onNodeWithText("Ghost.wav").assertDoesNotExist()
        // Closing the error entry removes the failed job from ImportManager's active list.
        assertTrue(ImportManager.shared.active.isEmpty())
    }
}
