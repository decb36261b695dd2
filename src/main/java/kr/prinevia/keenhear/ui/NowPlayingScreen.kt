/*
 * Renders the full-screen now-playing view in Jetpack Compose. It reads playback state from
 * Transport and effect options from Settings.shared, and sends every user action back through
 * their methods. NowPlayingScreen shows either the equalizer sub-screen or a scrolling column with
 * artwork, a seek slider, transport buttons, output and effect controls, the queue and a status
 * line. The slider keeps a local seeking state so that a drag is not overwritten by position
 * updates; Transport.seek is called only once the drag ends. MeterView polls Transport's meter
 * values every 100 ms and draws a peak bar whose colour depends on the limiter value.
 */
package kr.prinevia.keenhear.ui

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlinx.coroutines.delay
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.data.Track
import kr.prinevia.keenhear.dsp.Flavor
import kr.prinevia.keenhear.dsp.MusicStyle

@Composable
fun NowPlayingScreen(onClose: () -> Unit) {
    val settings = Settings.shared
    // While seeking is true, both the slider and the elapsed-time label show seekPosition instead
    // of Transport.position, so playback updates cannot move the thumb away from the user's finger
    // during a drag.
    var seeking by remember { mutableStateOf(false) }
    var seekPosition by remember { mutableFloatStateOf(0f) }
    // When showEq is true, the whole screen is replaced by the equalizer editor rather than laid
    // over it.
    var showEq by remember { mutableStateOf(false) }

    // The early return keeps the rest of the screen out of composition while the editor is open;
    // its back action clears showEq, which brings the main layout back.
    if (showEq) {
        SubScreen("이퀄라이저", onBack = { showEq = false }) {
            EQEditorScreen()
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 상단 닫기 버튼
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the arrow icon and the text button call the same onClose callback.
            IconButton(onClick = onClose) {
                Icon(Icons.Default.KeyboardArrowDown, "닫기")
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("닫기") }
        }

        // Only this inner column scrolls, so the close row above it stays fixed at the top.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        val track = Transport.current
        // With no current track, the artwork and titles are replaced by an empty note, but the
        // slider, buttons and queue below are still shown.
        if (track != null) {
            Box(contentAlignment = Alignment.BottomEnd) {
                ArtworkView(track, 260.dp)
                // The video button appears only for video tracks and sits in the artwork's
                // bottom-end corner because the Box aligns its content there.
                if (track.isVideo) {
                    Button(
                        onClick = { UIState.openVideo() },
                        modifier = Modifier.padding(10.dp)
                    ) {
                        Icon(Icons.Default.PlayArrow, "영상 보기")
                        Spacer(Modifier.size(4.dp))
                        Text("영상 보기")
                    }
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    track.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp)
                )
                Text(track.artist, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            EmptyNote("재생 중인 곡 없음", "")
        }

        // 시크 바
        Column(Modifier.padding(horizontal = 20.dp)) {
            // Clamping to at least 1.0 keeps the slider range non-empty before a duration is
            // known; a duration of 0 gives a range of 0f..1f. The position is then coerced into
            // that range, so the value never falls outside the valueRange.
            val duration = max(1.0, Transport.duration)
            val value = if (seeking) seekPosition
            else Transport.position.toFloat().coerceIn(0f, duration.toFloat())
            // onValueChange only updates local state. onValueChangeFinished sends the last
            // seekPosition to Transport once, then clears seeking so the slider follows playback
            // again.
            Slider(
                value = value,
                onValueChange = {
                    seeking = true
                    seekPosition = it
                },
                onValueChangeFinished = {
                    Transport.seek(seekPosition.toDouble())
                    seeking = false
                },
                valueRange = 0f..duration.toFloat()
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                // The remaining-time label uses the unclamped Transport.duration minus the same
                // pos. For duration 200 and pos 65 it shows "-" plus hms(135); max(0.0, …) stops
                // it going negative if the position passes the duration.
                val pos = if (seeking) seekPosition.toDouble() else Transport.position
                Mono(Track.hms(pos), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Mono("-" + Track.hms(max(0.0, Transport.duration - pos)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // 트랜스포트
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The shuffle button flips the Transport.shuffle property directly instead of calling
            // a method.
            IconButton(onClick = { Transport.shuffle =
                !Transport.shuffle }) {
                Icon(Icons.Default.Shuffle, "셔플")
            }
            IconButton(onClick = { Transport.previous() }) {
                Icon(Icons.Default.SkipPrevious, "이전")
            }
            IconButton(
                onClick = { Transport.togglePlayPause() },
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
            ) {
                // The icon is recomposed from Transport.isPlaying and shows pause while playing
                // and play otherwise; the click always goes through togglePlayPause.
                Icon(
                    if (Transport.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    "재생/일시정지",
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(36.dp)
                )
            }
            IconButton(onClick = { Transport.next() }) {
                Icon(Icons.Default.SkipNext, "다음")
            }
            IconButton(onClick = { Transport.cycleRepeat() }) {
                Icon(Icons.Default.Repeat, "반복")
            }
        }

        // 출력 장치 + 효과/프리셋
        Card {
            RowItem {
                Column(Modifier.weight(1f)) {
                    // The device name plus the kind label and transport text come from
                    // settings.outputDetection and are shown read-only here.
                    Text(settings.outputDetection.deviceName, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        settings.outputDetection.kind.label + " · " + settings.outputDetection.transport,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The master effects switch also decides whether the style chips, flavor chips,
            // summary, meter and posture note are composed at all.
            ToggleRow("효과 전체", settings.effectsEnabled, onCheckedChange = { settings.updateEffectsEnabled(it) })
            if (settings.effectsEnabled) {
                Row(Modifier.horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The style chips act as a single choice: the chip whose value equals
                    // settings.musicStyle is shown selected, and a tap passes that style to
                    // selectSimple.
                    for (c in MusicStyle.entries) {
                        Chip(c.rawValue,
                            selected = settings.musicStyle == c,
                            onClick = { settings.selectSimple(style = c) })
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Flavor chips toggle independently of one another, and each one's selected
                    // state is read back from settings.isOn.
                    for (f in Flavor.entries) {
                        Chip(f.rawValue,
                            selected = settings.isOn(f),
                            onClick = { settings.toggle(f) })
                    }
                    // The EQ chip is never shown as selected; it only opens the equalizer
                    // sub-screen by setting showEq.
                    Chip("EQ", selected = false, onClick = { showEq = true })
                }
                // 현재 프리셋 요약 + 실시간 피크 미터
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The summary joins the content value and genre, and adds " · 이 곡 전용" only
                    // when the current track has its own settings, for example "X · Y · 이 곡 전용".
                    Text(
                        settings.simpleContent.rawValue + " · " + settings.simpleGenre +
                            if (settings.trackHasOwnSettings) " · 이 곡 전용" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f)
                    )
                    // The meter shares the row with the summary text, which takes all the width
                    // left by the meter's fixed 80 dp bar.
                    MeterView()
                }
                // The posture note is shown only when it is non-null, and it uses the tertiary
                // colour while transauralHeldOff is true.
                settings.postureNote?.let { note ->
                    Footnote(note,
                        color = if (settings.transauralHeldOff) MaterialTheme.colorScheme.tertiary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 8.dp))
                }
            }
        }

        // 대기열
        if (Transport.queue.isNotEmpty()) {
            Column(Modifier.fillMaxWidth()) {
                // The header shows the queue length, and the whole section is left out when the
                // queue is empty.
                Text("대기열 (${Transport.queue.size})",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                // The row at Transport.index gets a 12% primary tint and a semibold title, and
                // tapping any row calls playAt with that row's index.
                for ((i, t) in Transport.queue.withIndex()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if (i == Transport.index)
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                else Color.Transparent
                            )
                            .clickable { Transport.playAt(i) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Numbers are 1-based for display only; the click handler still passes the
                        // 0-based index i.
                        Mono((i + 1).toString(), modifier = Modifier.width(28.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(t.title, modifier = Modifier.weight(1f),
                            fontWeight = if (i == Transport.index)
                                FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(t.durationText, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // The status text is shown in the error colour and only when it is non-empty.
        if (Transport.status.isNotEmpty()) {
            Text(Transport.status,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        }
    }
}

/**
 * Polls the meter values rather than observing them, so the bar trails the audio by up to about
 * 100 ms.
 */
@Composable
fun MeterView() {
    var peak by remember { mutableFloatStateOf(0f) }
    // limiting starts at 1f, so the bar takes the non-limiting colour until the first poll.
    var limiting by remember { mutableFloatStateOf(1f) }
    // The Unit key starts the loop once, when MeterView enters composition. It runs about ten
    // times a second until the view leaves composition, which cancels the coroutine at its delay.
    LaunchedEffect(Unit) {
        while (true) {
            peak = Transport.meterPeak
            limiting = Transport.meterLimiter
            delay(100)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("peak", style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(
            Modifier
                .width(80.dp)
                .height(6.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The fill width is the peak clamped to 0..1 as a fraction of the 80 dp track, so a
            // peak of 0.5 fills 40 dp and any value above 1 fills it completely. The first colour
            // is used while limiting is below 0.99 and the second otherwise.
            Box(
                Modifier
                    .fillMaxWidth(peak.coerceIn(0f, 1f))
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(
                        if (limiting < 0.99f) Color(0xFFFF9500) else Color(0xFF34C759)
                    )
            )
        }
    }
}
