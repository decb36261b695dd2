/*
 * Wraps one ExoPlayer whose audio sink runs the shared DspAudioProcessor, and mirrors the player's
 * queue, index, play state, position, duration, shuffle and repeat mode into Compose state that
 * the UI reads. init must run before any member that touches player. It restores the saved repeat
 * mode, builds the player and installs a listener that keeps the mirrored fields in step with the
 * player. Queue edits change the local list and the player's media items at the same positions, so
 * an index means the same track in both. play and resume return without effect while
 * Beta.refresh() reports true, and the listener pauses any playback that starts in that state.
 */
package kr.prinevia.keenhear.audio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import kr.prinevia.keenhear.data.Beta
import kr.prinevia.keenhear.data.Library
import kr.prinevia.keenhear.data.Log
import kr.prinevia.keenhear.data.Track
import kr.prinevia.keenhear.dsp.EffectChain

/**
 * The singleton audio engine.
 * ExoPlayer runs the DSP via a custom AudioProcessor.
 * Exposes the queue/state the UI observes.
 */
object Transport {
    private lateinit var appContext: Context
    lateinit var player: ExoPlayer
        private set
    /**
     * Created once with the object and handed to the sink built in init, so chain and the meters
     * reflect what the player outputs.
     */
    val dsp = DspAudioProcessor()
    val chain: EffectChain get() = dsp.chain

    private val main = Handler(Looper.getMainLooper())

    /**
     * Kept in the same order as the player's media items. playNext, append and removeFromQueue
     * each update both.
     */
    var queue: List<Track> by mutableStateOf(emptyList()); private set
    /**
     * -1 means nothing is selected, and current is then null through getOrNull.
     */
    var index by mutableStateOf(-1); internal set
    val current: Track? get() = queue.getOrNull(index)
    var isPlaying by mutableStateOf(false); internal set
    var position by mutableStateOf(0.0); internal set
    var duration by mutableStateOf(0.0); internal set
    var status by mutableStateOf(""); internal set

    private val shuffleState = mutableStateOf(false)
    var shuffle: Boolean
        get() = shuffleState.value
        set(v) {
            shuffleState.value = v
            // The setter may run before init. The player is updated only once it exists, and
            // play() applies the stored value later.
            if (::player.isInitialized) player.shuffleModeEnabled = v
        }
    enum class RepeatMode { OFF, ALL, ONE }
    var repeatMode by mutableStateOf(RepeatMode.ALL); internal set

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        val prefs = appContext.getSharedPreferences("keenhear", Context.MODE_PRIVATE)
        // The stored value is the enum ordinal, and the default is ALL. An ordinal outside the
        // enum also falls back to ALL.
        repeatMode = RepeatMode.entries.getOrElse(prefs.getInt("player.repeat", RepeatMode.ALL.ordinal)) { RepeatMode.ALL }

        val renderers = object : DefaultRenderersFactory(appContext) {
            // The sink is built with dsp as its only audio processor, so every track the player
            // renders passes through the effect chain.
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean,
                                        enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context)
                    .setAudioProcessors(arrayOf(dsp))
                    .build()
        }
        player = ExoPlayer.Builder(appContext, renderers)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        // Maps the restored enum to Player's constants. Later changes come back through
        // onRepeatModeChanged, which stores them.
        player.repeatMode = when (repeatMode) {
            RepeatMode.OFF -> Player.REPEAT_MODE_OFF
            RepeatMode.ALL -> Player.REPEAT_MODE_ALL
            RepeatMode.ONE -> Player.REPEAT_MODE_ONE
        }

        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                index = player.currentMediaItemIndex
                position = 0.0
                // C.TIME_UNSET, an unknown length, becomes 0. Otherwise milliseconds become
                // seconds, for example 215000 becomes 215.0. onPlaybackStateChanged sets it again
                // once the item is READY.
                duration = (player.duration.takeIf { it != C.TIME_UNSET } ?: 0L) / 1000.0
                current?.let { t -> onTrackChange?.invoke(t) }
            }
            override fun onIsPlayingChanged(playing: Boolean) {
                // While Beta.refresh() reports a lock, never let audio run.
                if (playing && Beta.refresh()) { player.pause(); return }
                isPlaying = playing
                // The ticker starts only when playback starts and stops itself once isPlaying
                // turns false.
                if (playing) tick()
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) duration = (player.duration.takeIf { it != C.TIME_UNSET } ?: 0L) / 1000.0
                if (state == Player.STATE_ENDED) isPlaying = false
            }
            override fun onPlayerError(error: PlaybackException) {
                status = "재생 실패: ${error.errorCodeName}"
                Log.p("player error: ${error.errorCodeName} ${error.message}")
            }
            override fun onShuffleModeEnabledChanged(enabled: Boolean) {
                // The guard skips the setter when the value already matches, such as when the
                // change came from that setter.
                if (shuffle != enabled) shuffle = enabled
            }
            override fun onRepeatModeChanged(mode: Int) {
                repeatMode = when (mode) {
                    Player.REPEAT_MODE_ONE -> RepeatMode.ONE
                    Player.REPEAT_MODE_OFF -> RepeatMode.OFF
                    else -> RepeatMode.ALL
                }
                // Every repeat change, including one from cycleRepeat, is saved as the ordinal
                // that init reads back.
                prefs.edit().putInt("player.repeat", repeatMode.ordinal).apply()
            }
        })
        Log.p("player ready")
    }

    var onTrackChange: ((Track) -> Unit)? = null

    // UI clock posted only while playing — no redraw when idle.
    private fun tick() { main.removeCallbacks(ticker); main.post(ticker) }
    /**
     * tick() removes any pending run before posting, so repeated play events leave a single 250 ms
     * loop. The loop ends on its first run after isPlaying is false.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!isPlaying) return
            position = player.currentPosition / 1000.0
            main.postDelayed(this, 250) // ~4 Hz is plenty for a time label
        }
    }

    private fun startService() {
        // A failed start is only logged, and playback setup continues.
        runCatching { appContext.startService(Intent(appContext, PlaybackService::class.java)) }
            .onFailure { Log.p("service start: $it") }
    }

    // ---- build a MediaItem with artwork metadata so the notification shows it ----
    private fun item(t: Track): MediaItem {
        val lib = Library.shared
        val artFile = lib.artFile(t)
        val md = MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist)
        // Artwork is attached only when the cached file exists. Otherwise the item carries just
        // title and artist.
        if (artFile.exists()) md.setArtworkUri(Uri.fromFile(artFile))
        return MediaItem.Builder()
            .setUri(Uri.fromFile(lib.file(t)))
            .setMediaId(t.id)
            .setMediaMetadata(md.build())
            .build()
    }

    fun play(tracks: List<Track>, startAt: Int) {
        if (tracks.isEmpty() || Beta.refresh()) return
        startService()
        queue = tracks
        // Clamps the start index, for example 7 with five tracks becomes 4 and -1 becomes 0.
        val i = startAt.coerceIn(0, tracks.size - 1)
        player.setMediaItems(tracks.map(::item), i, 0L)
        player.shuffleModeEnabled = shuffle
        player.prepare()
        player.play()
        // index and onTrackChange are also set here directly, as well as by the listener's
        // transition callback.
        index = i
        status = ""
        current?.let { t -> onTrackChange?.invoke(t) }
    }

    fun playNext(t: Track) {
        if (queue.isEmpty()) { play(listOf(t), 0); return }
        // Inserts right after the current item. With three tracks and index 2, at is 3, the end of
        // the list. With index -1, at is 0.
        val at = (index + 1).coerceAtMost(queue.size)
        val q = queue.toMutableList(); q.add(at, t); queue = q
        player.addMediaItem(at, item(t))
    }
    fun append(t: Track) {
        if (queue.isEmpty()) { play(listOf(t), 0); return }
        queue = queue + t
        player.addMediaItem(item(t))
    }
    fun removeFromQueue(at: Int) {
        // The current item cannot be removed. Removing an earlier item shifts index down, for
        // example index 4 with at 1 gives index 3.
        if (at == index || at !in queue.indices) return
        val q = queue.toMutableList(); q.removeAt(at); queue = q
        player.removeMediaItem(at)
        if (at < index) index -= 1
    }

    fun next() {
        // With no next item, repeat ALL or ONE wraps to the first item. Repeat OFF calls stop,
        // which pauses at the start of the current item.
        if (player.hasNextMediaItem()) player.seekToNextMediaItem()
        else if (repeatMode != RepeatMode.OFF && queue.isNotEmpty()) player.seekTo(0, 0L)
        else stop()
    }
    fun previous() {
        // More than 3 s into a track restarts it. Otherwise it goes to the previous item, or
        // restarts if there is none.
        if (player.currentPosition > 3000L) { player.seekTo(0); position = 0.0 }
        else if (player.hasPreviousMediaItem()) player.seekToPreviousMediaItem()
        else player.seekTo(0)
    }
    fun resume() {
        if (queue.isEmpty() || Beta.refresh()) return
        startService()
        // A player in the idle state must be prepared again before play has any effect.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }
    fun pause() { player.pause() }
    fun togglePlayPause() { if (player.isPlaying) pause() else resume() }
    fun stop() { player.pause(); player.seekTo(0L); position = 0.0 }

    fun seek(seconds: Double) {
        // Negative input is clamped to 0 for the player, while position keeps the raw value until
        // the next tick.
        player.seekTo((seconds * 1000).toLong().coerceAtLeast(0L))
        position = seconds
    }
    /**
     * Indices outside the queue are ignored.
     */
    fun playAt(i: Int) { if (i in queue.indices) { player.seekTo(i, 0L); player.play() } }

    fun cycleRepeat() {
        // Cycles OFF → ALL → ONE → OFF.
        val next = RepeatMode.entries[(repeatMode.ordinal + 1) % RepeatMode.entries.size]
        // The player is set first, and its listener then persists the mode. Assigning repeatMode
        // afterwards makes the field hold next when this method returns.
        player.repeatMode = when (next) {
            RepeatMode.OFF -> Player.REPEAT_MODE_OFF
            RepeatMode.ALL -> Player.REPEAT_MODE_ALL
            RepeatMode.ONE -> Player.REPEAT_MODE_ONE
        }
        repeatMode = next
    }

    // Metering passes straight through the DSP chain
    val meterPeak get() = chain.meterPeak
    val meterLimiter get() = chain.meterLimiter
}
