/*
 * Media session service that exposes the shared Transport player to controllers and the system for
 * background and lock-screen playback, and tapping the session opens MainActivity. The session
 * exists from onCreate until onDestroy, and onTaskRemoved pauses playback and stops the service
 * unless playback is active with items queued.
 */
package kr.prinevia.keenhear.audio

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kr.prinevia.keenhear.ui.MainActivity

/** 백그라운드/잠금화면 재생 = 미디어3 MediaSessionService. */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Relies on Transport.player already existing; KeenhearApp initializes Transport at
        // startup.
        session = MediaSession.Builder(this, Transport.player)
            .setSessionActivity(openApp)
            .build()
        addSession(session!!)
    }

    /**
     * Every controller receives the same session, or null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 재생 중이 아니거나 재생 목록이 비어 있으면 서비스를 끝낸다
        val p = Transport.player
        if (!p.playWhenReady || p.mediaItemCount == 0) {
            p.pause(); stopSelf()
        }
    }

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
