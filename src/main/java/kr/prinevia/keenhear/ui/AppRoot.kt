/*
 * Builds the app's top-level Compose screen: unless the beta has expired, a Scaffold whose bottom
 * area stacks the beta warning, a mini player and a four-tab bar, with the body chosen by
 * UIState.selectedTab. UIState is the shared state between the parts: tab clicks write
 * selectedTab, the mini player sets showNowPlaying or calls openVideo, and AppRoot reads
 * showNowPlaying and showVideo to slide full-screen sheets over everything. The mini player reads
 * Transport for the track, progress and play state, sends play/pause and next back to it, and
 * reads Settings.shared for its subtitle. EmptyNote is a reusable centered title-and-detail note.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Beta
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.data.Track

/**
 * 앱 루트.
 *   - 베타 만료 시 잠금 화면만 노출.
 *   - 평시: 4탭 NavigationBar + 상단 베타 경고 바 + 하단 미니 플레이어 바 +
 *     Full Player 시트 오버레이 + Full Video 시트 오버레이.
 */
@Composable
fun AppRoot() {
    // Checked before anything else, so an expired beta composes none of the tabs, bars or sheets
    // below.
    if (Beta.expired) {
        BetaExpiredScreen()
        return
    }

    // The list position of each pair is the tab index stored in UIState.selectedTab and matched by
    // the when below, so reordering here means reordering those branches too.
    val tabs = listOf(
        "보관함" to Icons.Filled.LibraryMusic,
        "재생목록" to Icons.Filled.PlaylistPlay,
        "효과" to Icons.Filled.GraphicEq,
        "설정" to Icons.Filled.Settings,
    )

    // The Box lets the two sheets drawn after the Scaffold sit on top of it, covering the bottom
    // bar as well as the tab content.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                Column {
                    // 상단 베타 경고 바 (하단 미니 플레이어 위에)
                    BetaWarningBar()
                    // Placed between the warning bar and the NavigationBar, and it emits nothing
                    // when no track is current, so the bottom area shrinks.
                    MiniPlayerBar()
                    NavigationBar {
                        tabs.forEachIndexed { idx, (label, icon) ->
                            NavigationBarItem(
                                selected = UIState.selectedTab == idx,
                                onClick = { UIState.selectedTab = idx },
                                icon = { Icon(imageVector = icon, contentDescription = null) },
                                label = { Text(label) },
                            )
                        }
                    }
                }
            },
        ) { padContent ->
            Box(modifier = Modifier.padding(padContent).fillMaxSize()) {
                // An index outside 0 to 3 matches no branch and leaves the content area empty.
                when (UIState.selectedTab) {
                    0 -> LibraryScreen()
                    1 -> PlaylistsScreen()
                    2 -> EffectsScreen()
                    3 -> SettingsScreen()
                }
            }
        }

        // Full Player 시트.
        AnimatedVisibility(
            visible = UIState.showNowPlaying,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
            content = ComposableSingletonsAppRoot.nowPlayingSheet,
        )

        // Full Video 시트.
        AnimatedVisibility(
            visible = UIState.showVideo,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
            content = ComposableSingletonsAppRoot.videoSheet,
        )
    }
}

/**
 * Shows nothing at all when Transport.current is null.
 */
@Composable
fun MiniPlayerBar() {
    val current = Transport.current ?: return
    val settings = Settings.shared

    Surface(tonalElevation = 3.dp) {
        Column {
            // A zero duration falls back to 0 to avoid dividing by it, and the result is clamped,
            // so a position of 130 against a duration of 120 still draws a full bar rather than
            // overflowing.
            val progress = if (Transport.duration > 0)
                (Transport.position / Transport.duration).toFloat().coerceIn(0f, 1f)
            else 0f
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The same tap target opens a different sheet by track type: video tracks
                        // go through UIState.openVideo(), others raise the flag that the Full
                        // Player AnimatedVisibility watches. Because clickable comes before
                        // padding, the padded edges are tappable too.
                        if (current.isVideo) UIState.openVideo() else UIState.showNowPlaying = true
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 미니 카드 아트워크 44×44.
                ArtworkView(current, 44.dp)

                // 제목/상태
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = current.title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // 효과 켜짐: simpleSpace + 출력 종류, 꺼짐: 원음 표기.
                    val subtitle = if (settings.effectsEnabled) {
                        "${settings.simpleSpace.rawValue} · ${settings.outputDetection.kind.label}"
                    } else "효과 꺼짐 · 원음"
                    // Shows the effect settings when effects are on and a fixed original-sound
                    // label otherwise, cut to one line.
                    Text(
                        text = subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The icon and its accessibility label are chosen from Transport.isPlaying, so
                // they show the action a tap will take, not the current state.
                IconButton(onClick = { Transport.togglePlayPause() }) {
                    Icon(
                        imageVector = if (Transport.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (Transport.isPlaying) "일시정지" else "재생",
                    )
                }
                IconButton(onClick = { Transport.next() }) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "다음")
                }
            }
        }
    }
}

/** 작은 빈 상태 안내 — 제목 + 설명. */
@Composable
fun EmptyNote(title: String, detail: String) {
    // Content is centered horizontally and placed from the top, inside 32dp of padding on every
    // side.
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The detail sits 6dp below the title in the muted onSurfaceVariant color, so it reads as
        // secondary text.
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
