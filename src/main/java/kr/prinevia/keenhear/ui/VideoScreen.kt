/*
 * Shows the shared player's video full screen in a PlayerView and draws its own overlay on top of
 * it: a top bar with close, title and panel toggle, and a bottom bar with the effects panel, seek
 * slider, transport buttons and times. Local state works together: showControls, showPanel and
 * lastTouch drive the auto-hide timer, while seeking and seekPos keep the slider apart from the
 * live position during a drag. subScreen swaps the overlay for the EQ editor. Effect changes go
 * straight to Settings.shared, and playback commands go to Transport.
 */
package kr.prinevia.keenhear.ui

import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.data.Track
import kr.prinevia.keenhear.dsp.Flavor
import kr.prinevia.keenhear.dsp.MusicStyle

/**
 * 비디오 전체 화면 플레이어. [Transport]의 플레이어를 [PlayerView]에 그대로 붙인다.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoScreen(onClose: () -> Unit) {
    val settings = Settings.shared
    var showPanel by remember { mutableStateOf(true) }
    var showControls by remember { mutableStateOf(true) }
    // Time of the last interaction. Each control that should keep the overlay up writes it, which
    // restarts the auto-hide effect keyed on it.
    var lastTouch by remember { mutableStateOf(System.currentTimeMillis()) }
    var subScreen by remember { mutableStateOf(false) }
    var seeking by remember { mutableStateOf(false) }
    var seekPos by remember { mutableFloatStateOf(0f) }
    // A one-slot holder, kept across recompositions, so the dispose callback can reach the
    // PlayerView that the AndroidView factory creates.
    val playerView = remember { arrayOfNulls<PlayerView>(1) }

    // 컨트롤 약 4초 자동 숨김. 패널 카드가 열려 있으면 숨기지 않고, 조작될 때마다 타이머 리셋
    // (lastTouch·showPanel 변화로 LaunchedEffect가 재시작 → 마지막 조작 후 약 4초가 흘러야 숨김).
    LaunchedEffect(showPanel, lastTouch) {
        // While the panel is open, the effect ends without a timer, so the controls stay visible
        // until the panel is closed.
        if (showPanel) return@LaunchedEffect
        delay(4000)
        // A later touch changes lastTouch and cancels this run, so the check only needs at least
        // 3900 ms since the touch that started it. The limit sits just under the 4000 ms delay.
        if (System.currentTimeMillis() - lastTouch >= 3900) showControls = false
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable {
                lastTouch = System.currentTimeMillis()
                // This is a plain toggle only while the panel is closed. With the panel open the
                // result is always true: showControls true and showPanel true give false || true,
                // so the controls stay shown.
                showControls = !showControls || showPanel
            },
    ) {
        // 실제 비디오 표면. 컨트롤을 자체 렌더링하려고 기본 컨트롤은 끈다.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The built-in controller is off because this screen draws its own overlay.
                    // FIT letterboxes the video inside the black background.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    player = Transport.player // Transport 소유의 플레이어 부착
                }.also { playerView[0] = it }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Keyed on Unit, so it is set up once while the screen is in composition, and the detach
        // runs only when the screen leaves.
        DisposableEffect(Unit) {
            // The shared player outlives this screen, so it is detached from the view on close.
            onDispose { playerView[0]?.player = null }
        }

        // The EQ editor covers the video with an opaque surface. The AndroidView above stays
        // composed, so the player stays attached underneath.
        if (subScreen) {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
                SubScreen("이퀄라이저", { subScreen = false }, eqEditorLambda)
            }
        } else {
            // 상단 바: 닫기(좌) + 제목(가운데) + 조정 팔레트(우). 팔레트를 누르면 하단에 조정 패널이 토글된다.
            AnimatedVisibility(showControls, modifier = Modifier.align(Alignment.TopCenter)) {
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose, content = closeIconLambda)
                    Text(Transport.current?.title ?: "", color = Color.White, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Toggling the panel also forces the controls visible and resets the timer.
                    // Closing the panel then starts a fresh 4-second countdown.
                    IconButton(onClick = { showPanel = !showPanel; showControls = true; lastTouch = System.currentTimeMillis() }) {
                        Icon(
                            Icons.Default.Tune, null,
                            tint = if (showPanel) MaterialTheme.colorScheme.primary else Color.White,
                        )
                    }
                }
            }

            // 하단 — 팔레트로 여는 조정 패널 + 재생 컨트롤(탐색/이전/재생/다음) + 시간.
            AnimatedVisibility(showControls, modifier = Modifier.align(Alignment.BottomCenter)) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    if (showPanel) {
                        // 전체 스위치 + 칩 2행. 효과가 켜져 있을 때만 펼쳐진다.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("효과 전체", color = Color.White, modifier = Modifier.weight(1f))
                            Switch(settings.effectsEnabled, onCheckedChange = { settings.updateEffectsEnabled(it) })
                        }
                        // The chip rows and posture note appear only while effects as a whole are
                        // on.
                        if (settings.effectsEnabled) {
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // One chip for each music style. The chip for the current style is
                                // marked selected, and tapping a chip applies that style through
                                // selectSimple.
                                MusicStyle.entries.forEach { s -> Chip(s.rawValue, settings.musicStyle == s) { settings.selectSimple(style = s) } }
                            }
                            // 효과 칩 + 스피커 공간감 + EQ(서브 화면) 칩
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Flavor.entries.forEach { f -> Chip(f.rawValue, settings.isOn(f)) { settings.toggle(f) } }
                                Chip("스피커 공간감", settings.taEnabled) { settings.taEnabled = !settings.taEnabled }
                                // The EQ chip is never marked selected, because it only opens the
                                // EQ sub-screen.
                                Chip("EQ", false) { subScreen = true }
                            }
                            settings.postureNote?.let { note ->
                                Text(note, color = Color(0xFFFFCC80), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // The duration is floored at 1.0 so the slider range never collapses. For
                    // example, a duration of 0 or less gives the range 0f..1f.
                    val dur = maxOf(1.0, Transport.duration).toFloat()
                    // 탐색 슬라이더 + 경과 / 남은 시간.
                    val value = if (seeking) seekPos else Transport.position.toFloat().coerceIn(0f, dur)
                    // Dragging only records the value and resets the timer. The actual seek
                    // happens once, on release, with the last seekPos, and then seeking returns to
                    // false.
                    Slider(value, { seeking = true; seekPos = it; lastTouch = System.currentTimeMillis() }, valueRange = 0f..dur,
                        onValueChangeFinished = { Transport.seek(seekPos.toDouble()); seeking = false })
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The elapsed label follows the thumb while dragging, so it previews the
                        // target time.
                        Mono(Track.hms(if (seeking) seekPos.toDouble() else Transport.position), color = Color.White)
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = { Transport.previous(); lastTouch = System.currentTimeMillis() }, content = skipPreviousLambda)
                        IconButton(onClick = { Transport.togglePlayPause(); lastTouch = System.currentTimeMillis() }, content = playPauseLambda)
                        IconButton(onClick = { Transport.next(); lastTouch = System.currentTimeMillis() }, content = skipNextLambda)
                        Spacer(Modifier.weight(1f))
                        // Remaining time is the raw duration minus the shown position, floored at
                        // 0. For example, duration 120 and position 30 give "-" plus hms(90).
                        // Unlike the slider, it uses Transport.duration, not dur.
                        Mono("-" + Track.hms(maxOf(0.0, Transport.duration - (if (seeking) seekPos.toDouble() else Transport.position))), color = Color.White)
                    }
                }
            }
        }
    }
}
