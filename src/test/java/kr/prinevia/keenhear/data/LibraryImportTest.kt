/*
 * Tests how files enter the library: ImportManager copying a picked file in, and reconcileWithDisk
 * matching the library to the tracks folder by registering dropped files, skipping hidden and
 * non-media ones, moving videos out, forgetting deleted files and keeping an import that finishes
 * mid-scan.
 */
package kr.prinevia.keenhear.data

import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kr.prinevia.keenhear.TestHost.app
import kr.prinevia.keenhear.TestHost.pumpUntil
import kr.prinevia.keenhear.TestHost.writeWav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Library: import through ImportManager and the folder re-read (reconcileWithDisk). */
@RunWith(RobolectricTestRunner::class)
class LibraryImportTest {
    private val im get() = ImportManager.shared
    private val lib get() = Library.shared

    @Test
    fun importCopiesTheFileInAndRegistersIt() {
        val src = File(app.cacheDir, "tone.wav").also { writeWav(it, 0.5) }
        // The job shows in active at once and leaves it when done, which pumpUntil waits for.
        im.enqueue(app, listOf(Uri.fromFile(src)))
        assertTrue(im.active.any { it.name == "tone.wav" })
        assertTrue(pumpUntil { im.active.none { it.name == "tone.wav" } })
        val t = lib.tracks.single { it.fileName == "tone.wav" }
        // Equal length shows the file was copied whole into the library.
        assertEquals(src.length(), lib.file(t).length())
        assertEquals("tone", t.title)
        assertFalse(t.isVideo)
    }

    @Test
    fun reconcileRegistersDroppedFilesAndDropsMissingOnes() {
        writeWav(File(lib.tracksDir, "Artist - Song.wav"), 0.1)
        // A dot-prefixed name and a text file must both be passed over by the scan.
        writeWav(File(lib.tracksDir, ".partial.wav"), 0.1)
        File(lib.tracksDir, "notes.txt").writeText("x")
        val clip = File(lib.tracksDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // The shadow retriever reports video for this path, which sends the file to the videos
        // folder.
        ShadowMediaMetadataRetriever.addMetadata(clip.absolutePath, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        lib.reconcileWithDisk()

        val t = lib.tracks.single { it.fileName == "Artist - Song.wav" }
        // A name of the form Artist - Song is split into artist and title.
        assertEquals("Song", t.title)
        assertEquals("Artist", t.artist)
        assertTrue(lib.tracks.none { it.fileName == ".partial.wav" || it.fileName == "notes.txt" })
        val v = lib.tracks.single { it.fileName == "clip.mp4" } // video found in the music folder moves
        assertTrue(v.isVideo && File(lib.videosDir, "clip.mp4").exists() && !clip.exists())

        assertTrue(lib.file(t).delete())
        // Second pass after deleting the file: the audio track goes, the moved video stays.
        lib.reconcileWithDisk()
        assertNull(lib.track(t.id))
        assertNotNull(lib.track(v.id))
    }

    @Test
    @Config(shadows = [ImportWhileProbing::class])
    fun anImportDuringTheScanIsKept() {
        val dropped = writeWav(File(lib.tracksDir, "dropped.wav"), 0.1)
        val src = File(app.cacheDir, "mid.wav").also { writeWav(it, 0.1) }
        // The hook imports another file while the scan is probing dropped.wav, so both changes
        // must survive.
        ImportWhileProbing.hook = { if (it == dropped.absolutePath) lib.importUri(app, Uri.fromFile(src)) }
        lib.reconcileWithDisk()
        assertTrue(lib.tracks.any { it.fileName == "mid.wav" } && lib.tracks.any { it.fileName == "dropped.wav" })
    }

    /** Runs [hook] when a file is probed, as an import finishing mid-scan would. */
    @Implements(MediaMetadataRetriever::class)
    class ImportWhileProbing : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun setDataSource(path: String) { hook(path); super.setDataSource(path) }
        /**
         * Static so the test can set it; the default does nothing.
         */
        companion object { var hook: (String) -> Unit = {} }
    }
}
