/*
 * Keeps the app's media library: tracks and playlists held in Compose state, saved as JSON in app
 * storage, with media files split into audio and video folders. Building the instance loads the
 * JSON and then starts a background thread that reconciles the list with the files actually on
 * disk. Each change assigns a new list and then calls save, which writes a temp file and renames
 * it over library.json. Disk scans and imports both run probe and then makeTrack to turn file
 * metadata into a Track and write its cover. One instance is created through the companion's init
 * and read through shared.
 */
package kr.prinevia.keenhear.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 앱 전용 저장소 라이브러리.
 *  getExternalFilesDir 사용 (없으면 filesDir). */
class Library private constructor(ctx: Context) {

    /**
     * getExternalFilesDir returns null when external storage is unavailable, so internal storage
     * is used instead.
     */
    val root: File = ctx.getExternalFilesDir(null) ?: ctx.filesDir
    /**
     * Folders are created up front so later list and rename calls find them; file() picks the
     * folder by isVideo.
     */
    val tracksDir = File(root, "Tracks").apply { mkdirs() }
    val videosDir = File(root, "Videos").apply { mkdirs() }
    val artDir = File(root, "Art").apply { mkdirs() }
    private val file = File(root, "library.json")

    /**
     * The setters are private, so other code changes these lists only through the methods here,
     * and each change assigns a new list that Compose observers pick up.
     */
    var tracks by mutableStateOf<List<Track>>(emptyList()); private set
    var playlists by mutableStateOf<List<Playlist>>(emptyList()); private set

    /**
     * load finishes before the thread starts, so the scan compares the disk against the stored
     * tracks; the scan's final merge is synchronized with the mutators.
     */
    init { load(); Thread { reconcileWithDisk() }.start() }

    private fun load() {
        try {
            if (!file.exists()) return
            val o = JSONObject(file.readText())
            val a = o.optJSONArray("tracks") ?: JSONArray()
            val list = ArrayList<Track>()
            // A malformed track entry is skipped on its own instead of aborting the whole load.
            for (i in 0 until a.length()) runCatching { Track.from(a.getJSONObject(i)) }.getOrNull()?.let { list.add(it) }
            tracks = list
            val pa = o.optJSONArray("playlists") ?: JSONArray()
            val pl = ArrayList<Playlist>()
            for (i in 0 until pa.length()) Playlist.from(pa.getJSONObject(i))?.let { pl.add(it) }
            playlists = pl
        } catch (e: Exception) { Log.p("library.json: $e") }
    }

    @Synchronized
    fun save() {
        try {
            val a = JSONArray(); for (t in tracks) a.put(t.toJSON())
            val o = JSONObject().put("tracks", a)
            val pa = JSONArray(); for (p in playlists) pa.put(p.toJSON())
            o.put("playlists", pa)
            // The JSON is written to a separate file and renamed over library.json, so the file is
            // replaced whole rather than rewritten in place.
            val tmp = File(root, "library.json.tmp")
            tmp.writeText(o.toString())
            tmp.renameTo(file)
        } catch (e: Exception) { Log.p("library save: $e") }
    }

    fun file(t: Track) = File(if (t.isVideo) videosDir else tracksDir, t.fileName)
    /**
     * Art is keyed by track id, so every track created by makeTrack gets its own cover file.
     */
    fun artFile(t: Track) = File(artDir, "${t.id}.jpg")
    fun track(id: String) = tracks.firstOrNull { it.id == id }

    // ── 조작
    @Synchronized fun add(t: Track) { tracks = if (tracks.any { it.id == t.id }) tracks.map { if (it.id == t.id) t else it } else listOf(t) + tracks; save() }
    /**
     * Besides dropping the track, its id is stripped from every playlist and both its media file
     * and art file are deleted.
     */
    @Synchronized fun remove(t: Track) {
        tracks = tracks.filterNot { it.id == t.id }
        playlists = playlists.map { it.copy(trackIDs = it.trackIDs.filterNot { id -> id == t.id }) }
        file(t).delete(); artFile(t).delete(); save()
    }
    @Synchronized fun rename(t: Track, title: String, artist: String) {
        tracks = tracks.map { if (it.id == t.id) it.copy(title = title, artist = artist) else it }; save()
    }

    /**
     * A blank name gets a numbered default from the playlist count, so with 2 playlists it becomes
     * "재생목록 3".
     */
    fun createPlaylist(name: String): Playlist {
        val clean = name.trim()
        val p = Playlist(UUID.randomUUID(), clean.ifEmpty { "재생목록 ${playlists.size + 1}" },
            emptyList(), System.currentTimeMillis())
        playlists = playlists + p; save(); return p
    }
    fun renamePlaylist(id: UUID, name: String) { playlists = playlists.map { if (it.id == id) it.copy(name = name) else it }; save() }
    fun deletePlaylist(id: UUID) { playlists = playlists.filterNot { it.id == id }; save() }
    /**
     * A track already in the playlist is not added twice; new ids go to the end.
     */
    fun add(trackID: String, to: UUID) {
        playlists = playlists.map {
            if (it.id == to && !it.trackIDs.contains(trackID)) it.copy(trackIDs = it.trackIDs + trackID) else it
        }; save()
    }
    fun removeFromPlaylist(trackID: String, playlistID: UUID) {
        playlists = playlists.map { if (it.id == playlistID) it.copy(trackIDs = it.trackIDs.filterNot { t -> t == trackID }) else it }; save()
    }
    /**
     * Ids with no matching track are dropped, and playlist order is kept.
     */
    fun tracks(p: Playlist) = p.trackIDs.mapNotNull { track(it) }
    val totalBytes: Long get() = tracks.sumOf { it.sizeBytes }

    // ── 동기화: 디스크 ↔ 라이브러리. 없는 파일은 빼고, 모르는 파일은 probe 후 등록.
    fun reconcileWithDisk() {
        // A null listing, as for a missing folder, counts as empty, which removes every stored
        // track of that kind below.
        val musicFiles = tracksDir.list()?.toSet() ?: emptySet()
        val videoFiles = videosDir.list()?.toSet() ?: emptySet()
        val before = tracks; var list = before; var changed = false
        for (t in list) {
            val ok = if (t.isVideo) t.fileName in videoFiles else t.fileName in musicFiles
            if (!ok) { list = list.filterNot { it.id == t.id }; changed = true }
        }
        // Known files are matched by file name across both folders, not by id.
        val known = list.map { it.fileName }.toSet()
        // Dot-prefixed files and unrecognised extensions in the audio folder are ignored.
        for (f in musicFiles.filter { it !in known && !it.startsWith(".") }) {
            val ext = f.substringAfterLast('.', "").lowercase()
            if (ext !in audioExtensions && ext !in videoExtensions) continue
            val src = File(tracksDir, f)
            val probe = probe(src)
            // A file in the audio folder that turns out to contain video is moved into the video
            // folder under a unique name; if the rename fails it is not registered on this pass.
            if (probe.hasVideo) {
                val dst = unique(File(videosDir, f))
                if (src.renameTo(dst)) { list = listOf(makeTrack(dst, probe, true)) + list; changed = true }
            } else { list = listOf(makeTrack(src, probe, false)) + list; changed = true }
        }
        // Files in the video folder are registered without an extension check.
        for (f in videoFiles.filter { it !in known && !it.startsWith(".") }) {
            list = listOf(makeTrack(File(videosDir, f), probe(File(videosDir, f)), true)) + list; changed = true
        }
        // The result is merged into the current list, so tracks added, renamed or removed while
        // the scan probed are kept as they are now.
        if (changed) synchronized(this) {
            // Tracks found by the scan are prepended; current tracks stay if they were added after
            // the scan began or survived it. Example: before {A,B}, B's file missing, C found, D
            // added meanwhile: the result is [C, D, A].
            val seen = before.map { it.id }.toSet(); val kept = list.map { it.id }.toSet()
            tracks = list.filter { it.id !in seen } + tracks.filter { it.id !in seen || it.id in kept }
            save()
        }
    }
    fun unique(f: File): File {
        var out = f; var i = 1
        // With "song.mp3" taken, this tries "song 2.mp3", then "song 3.mp3", and so on.
        while (out.exists()) { i++; out = File(f.parentFile, "${f.nameWithoutExtension} $i.${f.extension}") }
        return out
    }

    /**
     * Null fields mean the metadata was missing; durationMs is 0 when it is unknown.
     */
    class Probe(val title: String?, val artist: String?, val durationMs: Long,
                val bitrate: Int?, val hasVideo: Boolean, val art: ByteArray?, val frame: Bitmap?)

    /** 파일에서 메타데이터 추출 (MediaMetadataRetriever). */
    fun probe(f: File): Probe {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(f.absolutePath)
            val hasVideo = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
            val title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() }
            val artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() }
            val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // The retriever reports bits per second, so 320000 becomes 320 kbps.
            val bps = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()?.let { it / 1000 }
            val art = r.embeddedPicture
            // The frame at 1,000,000 microseconds (1 s) is the thumbnail source when a video has
            // no embedded picture.
            val frame = if (hasVideo) runCatching { r.getFrameAtTime(1_000_000) }.getOrNull() else null
            Probe(title, artist, durMs, bps, hasVideo, art, frame)
        } catch (e: Exception) { Log.p("probe ${f.name}: $e"); Probe(null, null, 0, null, false, null, null) }
        finally { runCatching { r.release() } }
    }

    /** 이미 앱 저장소에 있는 파일 → Track 생성 (+썸네일). fileName 원본명 보존. */
    fun makeTrack(f: File, p: Probe, isVideo: Boolean): Track {
        // The id is random on every call, so the same file registered again gets a new id.
        val id = "file-${UUID.randomUUID()}"
        var title = p.title ?: f.nameWithoutExtension
        var artist = p.artist ?: ""
        // With no title or artist tag, a name like "Foo - Bar" splits into artist "Foo" and title
        // "Bar"; i > 0 keeps a leading " - " unsplit.
        if (artist.isEmpty() && p.title == null) {
            val i = title.indexOf(" - ")
            if (i > 0) { artist = title.substring(0, i); title = title.substring(i + 3) }
        }
        // 커버/썸네일 저장 (실패해도 무시)
        try {
            val out = File(artDir, "$id.jpg")
            // Embedded art is preferred over the video frame, which is saved as JPEG at quality
            // 88.
            if (p.art != null) out.writeBytes(p.art)
            else if (p.frame != null) FileOutputStream(out).use { p.frame.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        } catch (e: Exception) { }
        // Duration is stored in seconds as a Double.
        val dur = p.durationMs / 1000.0
        val size = f.length()
        return Track(
            id = id, title = title,
            artist = artist.ifEmpty { if (isVideo) "가져온 영상" else "가져온 파일" },
            duration = dur, fileName = f.name,
            addedAt = System.currentTimeMillis(),
            sizeBytes = size,
            bitrateKbps = p.bitrate ?: if (dur > 0) ((size * 8 / dur) / 1000).toInt() else null,
            isVideo = isVideo
        )
    }

    /** 외부 URI를 앱 저장소 안으로 복사해 등록. */
    @Throws(IOException::class)
    fun importUri(ctx: Context, uri: Uri): Track {
        val cr = ctx.contentResolver
        // The last path segment is the fallback name when the provider gives no display name.
        val rawName = uri.lastPathSegment?.let { if (it.contains('/')) it.substringAfterLast('/') else it } ?: "import"
        val mime = cr.getType(uri)
        // 표시 이름 (전용 provider엔 없을 수 있음)
        var name = try {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }?.takeIf { it.isNotBlank() } ?: rawName
        } catch (e: Exception) { rawName }
        // Only the part after the last slash is kept, and empty, "." or ".." names become
        // "import", so the file lands directly in the target folder.
        name = name.substringAfterLast('/').takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "import"
        if (!name.contains('.')) mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }?.let { name = "$name.$it" }
        // The MIME type or extension only decides video when probing finds no duration, as worked
        // out below.
        val isVideoExt = mime?.startsWith("video/") == true || name.substringAfterLast('.', "").lowercase() in videoExtensions

        // 임시 파일로 스트리밍 복사
        val tmp = File(root, ".import-${UUID.randomUUID()}")
        try {
            // A null stream raises an error; on any copy failure the temp file is deleted and the
            // exception rethrown.
            cr.openInputStream(uri)?.use { i -> FileOutputStream(tmp).use { o -> i.copyTo(o) } }
                ?: error("열 수 없음: $uri")
        } catch (e: Exception) { tmp.delete(); throw e }

        val probe = probe(tmp)
        // A file counts as video when the probe sees a video track, or when its MIME type or
        // extension says video and the probe got no duration.
        val isVideo = probe.hasVideo || (isVideoExt && probe.durationMs == 0L)
        val dst = unique(File(if (isVideo) videosDir else tracksDir, name))
        // If the rename fails, the file is copied and the temp file removed instead.
        if (!tmp.renameTo(dst)) { tmp.copyTo(dst, overwrite = true); tmp.delete() }
        val track = makeTrack(dst, probe, isVideo)
        // add replaces a track with the same id or prepends it, then saves.
        add(track)
        Log.p("import: ${dst.name} (${track.bitrateKbps ?: 0} kbps${if (isVideo) ", video" else ""})")
        return track
    }

    /** 썸네일 비트맵 (inSampleSize 2). */
    fun loadArt(t: Track): Bitmap? {
        val f = artFile(t); if (!f.exists()) return null
        return try {
            // inSampleSize 2 decodes at half width and half height.
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
            BitmapFactory.decodeFile(f.absolutePath, opts)
        } catch (e: Exception) { null }
    }

    companion object {
        /**
         * Reading shared before init has run throws UninitializedPropertyAccessException.
         */
        lateinit var shared: Library
            private set
        /**
         * The application context is kept, and calls after the first do nothing.
         */
        fun init(ctx: Context) { if (!::shared.isInitialized) shared = Library(ctx.applicationContext) }

        /**
         * The scan uses both sets to filter files in the audio folder; imports use only
         * videoExtensions.
         */
        val audioExtensions = setOf("m4a", "mp3", "aac", "wav", "aif", "aiff", "flac", "ogg", "opus", "oga", "mka", "wma")
        val videoExtensions = setOf("mp4", "m4v", "mov", "mkv", "webm", "3gp", "ts")
    }
}
