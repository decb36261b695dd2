/*
 * Shared Compose building blocks for the settings and library screens: a padded card, and a row
 * that becomes clickable only when given a handler. Toggle, slider, label, chip and header rows
 * are built on them. The file also holds a sub-screen frame that routes both its arrow and system
 * Back to one callback, and artwork with an icon fallback. Locale.US formatting helpers are used
 * for numbers shown in the UI.
 */
package kr.prinevia.keenhear.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import kr.prinevia.keenhear.data.Library
import kr.prinevia.keenhear.data.Track

/** 모서리가 둥근 카드 표면 — 행들을 세로로 쌓는다. */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 1.dp,
    ) { Column(content = content) }
}

/** 한 줄 행. onClick 이 있으면 누를 수 있다. */
@Composable
fun RowItem(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    // clickable comes before padding, so the touch target and ripple cover the padded area, not
    // just the content.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row flips the current value; the Switch reports its own new value
    // through the same callback, so both paths agree.
    RowItem(onClick = { onCheckedChange(!checked) }) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun SliderRow(
    label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    format: (Float) -> String, onValueChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f))
            Mono(format(value), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The displayed value is clamped so a stored value outside the range still draws at an
        // end; the callback receives the slider's new value as is.
        Slider(value = value.coerceIn(range.start, range.endInclusive), onValueChange = onValueChange, valueRange = range)
    }
}

@Composable
fun LabeledRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    RowItem(onClick = onClick) {
        Text(label)
        // The value takes the remaining width and is right-aligned, so it sits at the row's end
        // whatever the label length.
        Text(value, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
    }
}

@Composable
fun Footnote(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(text, modifier = modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = color, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun SectionHeader(text: String) {
    Text(text, modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}

/** 뒤로 화살표가 있는 하위 화면. 시스템 Back 도 onBack. */
@Composable
fun SubScreen(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로") } },
        )
        // weight(1f) gives the content everything below the app bar.
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
fun Mono(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Text(text, modifier = modifier, color = color,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
}

/** 커버/썸네일. 없으면 테마색 둥근 사각형 + 음표/영상 아이콘. */
@Composable
fun ArtworkView(track: Track, size: Dp) {
    // Keyed on track.id, so the art is loaded once per track and again only when a different track
    // is shown; a null result selects the placeholder box.
    val art = remember(track.id) { Library.shared.loadArt(track)?.asImageBitmap() }
    // Corners scale with size: at 44.dp the radius is 5.5.dp.
    val shape = RoundedCornerShape(size / 8)
    if (art != null) {
        Image(art, null, modifier = Modifier.size(size).clip(shape), contentScale = ContentScale.Crop)
    } else {
        Box(Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center) {
            Icon(if (track.isVideo) Icons.Filled.Movie else Icons.Filled.MusicNote, null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.size(size / 2))
        }
    }
}

/** 목록 끝이 하단 바에 가리지 않게. */
val listBottomPadding = PaddingValues(bottom = 24.dp)

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale, so 1.5 never shows as
 * 1,5.
 */
fun fmt(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
/**
 * On the JVM the receiver becomes the first parameter, giving the same (String, Object[])
 * signature as fmt above, so a separate JVM name avoids the clash.
 */
@JvmName("fmtReceiver")
fun String.fmt(vararg args: Any?): String = String.format(Locale.US, this, *args)

/** 바이트 수 → "12.3 MB" 식 표기. */
fun bytesText(bytes: Long): String = when {
    // Binary units: 1,572,864 bytes is at least 1 shl 20, so it prints "1.5 MB"; KB values drop
    // the decimal, and below 1024 the raw count is shown.
    bytes >= 1L shl 30 -> fmt("%.1f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> fmt("%.1f MB", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> fmt("%.0f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}
