/*
 * The effects tab is one composable that shows either a long scrolling settings page or one of
 * three sub-screens, chosen by the sub state, plus the dialogs for saving and renaming presets.
 * Every control reads from and writes to Settings.shared, so the page redraws from those values
 * rather than keeping its own copies. The EQ editor turns vertical drags into per-band gains. The
 * advanced screen edits any effect value through a key-value snapshot, and the headphone screen
 * filters the profile list and imports filter text.
 */
package kr.prinevia.keenhear.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.dsp.ContentKind
import kr.prinevia.keenhear.dsp.EffectRules
import kr.prinevia.keenhear.dsp.Equalizer
import kr.prinevia.keenhear.dsp.Flavor
import kr.prinevia.keenhear.dsp.HeadphoneDB
import kr.prinevia.keenhear.dsp.HeadphoneProfile
import kr.prinevia.keenhear.dsp.MusicStyle
import kr.prinevia.keenhear.dsp.OutputClass
import kr.prinevia.keenhear.dsp.VirtualSpeaker
import kr.prinevia.keenhear.dsp.applyEffectSnapshot
import kr.prinevia.keenhear.dsp.effectSnapshot

/** 효과 탭: 간편 설정 + 내 설정 + 무대, 하위 화면(EQ·고급·헤드폰). */
@Composable
fun EffectsScreen() {
    val settings = Settings.shared
    // null shows the main page; any other value replaces it with that sub-screen until Back or the
    // arrow sets it to null again.
    var sub by remember { mutableStateOf<EffectsSub?>(null) }
    // Shared by the save and rename dialogs; each opening path sets it first, empty for save and
    // the old name for rename.
    var presetName by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Id of the preset being renamed; a non-null value is what shows the rename dialog.
    var renaming by remember { mutableStateOf<UUID?>(null) }
    // Id of the preset whose overflow menu is open, so at most one menu is expanded at a time.
    var menuFor by remember { mutableStateOf<UUID?>(null) }

    // 하위 화면이 열려 있을 때만 Back 을 가로챈다.
    BackHandler(enabled = sub != null) { sub = null }

    Column(Modifier.fillMaxSize()) {
        // The arrow only exists while a sub-screen is open, matching the BackHandler above.
        TopAppBar(
            title = ComposableSingletonsEffectsScreen.effectsTitle,
            navigationIcon = {
                if (sub != null) IconButton(onClick = { sub = null }, content = ComposableSingletonsEffectsScreen.backIcon)
            },
        )
        Box(Modifier.weight(1f)) {
            when (sub) {
                EffectsSub.EQ -> ComposableSingletonsEffectsScreen.eqEditorScreen()
                EffectsSub.ADVANCED -> ComposableSingletonsEffectsScreen.advancedScreen()
                EffectsSub.HEADPHONES -> HeadphonesScreen(settings)
                // The main page scrolls as one column; the bottom padding keeps the last card
                // clear of the screen edge.
                null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
                    // det supplies the device name, the kind and the certain flag; the chip whose
                    // kind equals det.kind shows as selected, and a chip tap calls setOutputKind.
                    val det = settings.outputDetection
                    SectionHeader("출력")
                    Card {
                        LabeledRow(det.deviceName, det.kind.label)
                        // 추정일 때만 사용자가 종류를 고를 수 있다.
                        if (!det.certain) ChipRow {
                            OutputClass.entries.forEach { k -> Chip(k.label, det.kind == k) { settings.setOutputKind(k) } }
                        }
                    }

                    SectionHeader("효과")
                    Card {
                        // The pre-gain slider below truncates toward zero after doubling: -3.7
                        // gives -7.4, then -7, so -3.5 dB; 2.74 gives 5.48, then 5, so 2.5 dB.
                        ToggleRow("효과 전체", settings.effectsEnabled) { settings.updateEffectsEnabled(it) }
                        // 0.5 dB 단위로 자른다 (설정 화면과 같음).
                        SliderRow(
                            "입력 게인", settings.preGainDB, -12f..6f,
                            format = { "%+.1f dB".fmt(it) },
                            onValueChange = { v -> settings.updatePreGainDB((v * 2).toInt() / 2.0f) },
                        )
                    }

                    SectionHeader("간편 설정")
                    Card {
                        ChipRow {
                            // The genre row reads simpleContent.genres, so the content kind chosen
                            // here decides which genre chips appear next.
                            ContentKind.entries.forEach { c -> Chip(c.rawValue, settings.simpleContent == c) { settings.selectSimple(content = c) } }
                        }
                        ChipRow {
                            settings.simpleContent.genres.forEach { g -> Chip(g, settings.simpleGenre == g) { settings.selectSimple(genre = g) } }
                        }
                        ChipRow {
                            MusicStyle.entries.forEach { s -> Chip(s.rawValue, settings.musicStyle == s) { settings.selectSimple(style = s) } }
                        }
                        Footnote(settings.musicStyle.note)
                        settings.postureNote?.let { Footnote(it) }
                        ChipRow {
                            // Each flavor chip reads isOn and calls toggle for its own flavor
                            // only.
                            Flavor.entries.forEach { f -> Chip(f.rawValue, settings.isOn(f)) { settings.toggle(f) } }
                        }
                    }

                    // Only entries marked changed are listed, and the whole section disappears
                    // when none are.
                    val changes = settings.lastChanges.filter { it.changed }
                    if (changes.isNotEmpty()) {
                        SectionHeader("최근 변경")
                        Card {
                            changes.forEach { c ->
                                RowItem {
                                    Text(c.label, Modifier.weight(1f))
                                    Mono("${c.before} → ${c.after}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }

                    SectionHeader("기본값")
                    Card {
                        Row(Modifier.padding(horizontal = 8.dp)) {
                            // The revert button appears only when the current track has settings
                            // of its own.
                            TextButton(onClick = { settings.saveCurrentAsRouteDefault() }, content = ComposableSingletonsEffectsScreen.saveAsDefaultButtonText)
                            if (settings.trackHasOwnSettings) {
                                TextButton(onClick = { settings.clearTrackSettings() }, content = ComposableSingletonsEffectsScreen.revertToDefaultButtonText)
                            }
                        }
                    }

                    SectionHeader("내 설정")
                    Card {
                        // Tapping a preset row applies it; the check mark follows activePresetID,
                        // and each row's menu offers update, rename and delete.
                        settings.userPresets.forEach { p ->
                            RowItem(onClick = { settings.applyPreset(p.id) }) {
                                Column(Modifier.weight(1f)) {
                                    Text(p.name)
                                    Text(p.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                if (settings.activePresetID == p.id) {
                                    Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                                }
                                // The Box anchors this row's dropdown to its own button.
                                Box {
                                    IconButton(onClick = { menuFor = p.id }) { Icon(Icons.Default.MoreVert, null) }
                                    DropdownMenu(expanded = menuFor == p.id, onDismissRequest = { menuFor = null }) {
                                        DropdownMenuItem(
                                            text = ComposableSingletonsEffectsScreen.updatePresetMenuText,
                                            onClick = { menuFor = null; settings.updatePreset(p.id) },
                                        )
                                        // Rename fills the shared name with the preset's current
                                        // name before setting renaming, which opens the dialog.
                                        DropdownMenuItem(
                                            text = ComposableSingletonsEffectsScreen.renamePresetMenuText,
                                            onClick = { menuFor = null; presetName = p.name; renaming = p.id },
                                        )
                                        DropdownMenuItem(
                                            text = ComposableSingletonsEffectsScreen.deletePresetMenuText,
                                            onClick = { menuFor = null; settings.deletePreset(p.id) },
                                        )
                                    }
                                }
                            }
                        }
                        Row(Modifier.padding(horizontal = 8.dp)) {
                            // 적용한 프리셋에서 바뀐 게 있으면 덮어쓰기 버튼.
                            val active = settings.activePresetID
                            // active is copied to a local so the non-null check still holds inside
                            // the click lambda.
                            if (active != null && settings.activePresetModified) {
                                TextButton(onClick = { settings.updatePreset(active) }, content = ComposableSingletonsEffectsScreen.updatePresetButtonText)
                            }
                            // The name is cleared before the dialog opens, so a previous entry
                            // never carries over.
                            TextButton(onClick = { presetName = ""; saving = true }) { Text("내 설정 저장") }
                        }
                    }

                    SectionHeader("무대")
                    Card {
                        StageView(Modifier.fillMaxWidth().height(300.dp))
                        Row(Modifier.padding(horizontal = 8.dp)) {
                            // Three separate resets: the stage back to the preset, the virtual
                            // image cleared, and the transaural layout back to its defaults.
                            TextButton(onClick = { settings.resetStageToPreset() }, content = ComposableSingletonsEffectsScreen.resetStageButtonText)
                            TextButton(onClick = { settings.clearVirtualImage() }, content = ComposableSingletonsEffectsScreen.clearImageButtonText)
                            TextButton(onClick = { settings.resetTransauralGeometry() }, content = ComposableSingletonsEffectsScreen.defaultLayoutButtonText)
                        }
                    }

                    SectionHeader("세부")
                    Card {
                        // These rows only set sub; the chosen sub-screen then takes over the whole
                        // area below the app bar.
                        RowItem(onClick = { sub = EffectsSub.EQ }) { Text("이퀄라이저") }
                        RowItem(onClick = { sub = EffectsSub.ADVANCED }) { Text("고급") }
                        // When HeadphoneDB.profile returns null for the stored id, the row shows
                        // the fallback label.
                        LabeledRow(
                            "헤드폰 보정", HeadphoneDB.profile(settings.hpProfileID)?.name ?: "선택 안 함",
                            onClick = { sub = EffectsSub.HEADPHONES },
                        )
                    }
                }
            }
        }
    }

    // Confirm passes the typed name to saveCurrentAsPreset unchanged and closes; dismissing or
    // cancelling only closes.
    if (saving) {
        AlertDialog(
            onDismissRequest = { saving = false },
            title = ComposableSingletonsEffectsScreen.savePresetTitle,
            text = {
                OutlinedTextField(
                    value = presetName, onValueChange = { presetName = it },
                    label = ComposableSingletonsEffectsScreen.savePresetNameLabel, singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { settings.saveCurrentAsPreset(presetName); saving = false }, content = ComposableSingletonsEffectsScreen.savePresetConfirmText)
            },
            dismissButton = { TextButton(onClick = { saving = false }, content = ComposableSingletonsEffectsScreen.savePresetCancelText) },
        )
    }

    // The id is captured when the dialog is composed, so confirming renames that preset with the
    // current text and then clears renaming to close it.
    renaming?.let { id ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = ComposableSingletonsEffectsScreen.renamePresetTitle,
            text = {
                OutlinedTextField(
                    value = presetName, onValueChange = { presetName = it },
                    label = ComposableSingletonsEffectsScreen.renamePresetNameLabel, singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { settings.renamePreset(id, presetName); renaming = null }, content = ComposableSingletonsEffectsScreen.renamePresetConfirmText)
            },
            dismissButton = { TextButton(onClick = { renaming = null }, content = ComposableSingletonsEffectsScreen.renamePresetCancelText) },
        )
    }
}

/** 칩 한 줄 (넘치면 가로 스크롤). */
@Composable
private fun ChipRow(content: @Composable RowScope.() -> Unit) {
    // horizontalScroll is applied before padding, so the padding scrolls with the chips instead of
    // framing a fixed viewport.
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** 10밴드 그래픽 EQ. 밴드마다 세로 드래그. */
@Composable
fun EQEditorScreen() {
    val settings = Settings.shared
    // The name Equalizer gives for the current gains; a preset chip is selected only when its name
    // equals it.
    val current = Equalizer.presetName(settings.eqGains)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        Card { ToggleRow("이퀄라이저", settings.eqEnabled) { settings.eqEnabled = it } }
        ChipRow {
            Equalizer.presets.forEach { p ->
                Chip(p.name, current == p.name) { settings.batch { settings.eqGains = p.gains; settings.eqEnabled = true } }
            }
        }
        Card {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 12.dp)) {
                // One band per frequency; each takes weight(1f), so all bands share the row width
                // equally.
                Equalizer.frequencies.forEachIndexed { i, f -> EQBand(settings, i, f) }
            }
        }
    }
}

@Composable
private fun RowScope.EQBand(settings: Settings, i: Int, freq: Float) {
    // A gains list shorter than the band index reads as 0 for that band.
    val gain = settings.eqGains.getOrElse(i) { 0f }
    // The local gain the drag works on; it is remembered once, then kept in step with settings by
    // the SideEffect below.
    val current = remember { mutableStateOf(gain) }
    // Non-null while a drag is in progress; while it is set the SideEffect leaves current alone.
    val dragStart = remember { mutableStateOf<Float?>(null) }
    // 드래그 중이 아니면 설정값(프리셋 등)을 따라간다.
    SideEffect { if (dragStart.value == null) current.value = gain }
    val trackColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
    val accent = MaterialTheme.colorScheme.primary
    // Pointer input is keyed on the band index. A drag's result goes through onChange, which
    // copies the gains list, replaces entry i and assigns the new list back, so the setter always
    // receives a fresh list.
    Box(
        Modifier.weight(1f).height(200.dp).testTag("eq-band-$i")
            .pointerInput(
                i,
                BandSliderPointerInput(
                    current, dragStart,
                    span = Equalizer.gainMax - Equalizer.gainMin,
                    range = Equalizer.gainMin..Equalizer.gainMax,
                    onChange = { v -> settings.eqGains = settings.eqGains.toMutableList().also { it[i] = v } },
                ),
            )
            .drawBehind {
                // 위아래 글자 자리를 빼고 트랙을 그린다.
                val x = size.width / 2f
                // 28.dp is left at top and bottom for the gain and frequency labels drawn inside
                // the same box.
                val top = 28.dp.toPx(); val bottom = size.height - 28.dp.toPx()
                // Linear map from gain to pixel row: gainMin lands on bottom, gainMax on top, and
                // a gain midway between them lands midway.
                fun y(g: Float) = bottom - (g - Equalizer.gainMin) / (Equalizer.gainMax - Equalizer.gainMin) * (bottom - top)
                // The knob follows the settings gain, clamped so an out-of-range value still draws
                // on the track.
                val knob = y(gain.coerceIn(Equalizer.gainMin, Equalizer.gainMax))
                drawLine(trackColor, Offset(x, top), Offset(x, bottom), 4.dp.toPx(), StrokeCap.Round)
                // The accent segment runs from the 0 position to the knob, so it rises for a boost
                // and drops for a cut.
                drawLine(accent, Offset(x, y(0f)), Offset(x, knob), 4.dp.toPx(), StrokeCap.Round)
                drawCircle(accent, 8.dp.toPx(), Offset(x, knob))
            },
    ) {
        Mono("%+.0f".fmt(gain), Modifier.align(Alignment.TopCenter), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Frequencies of 1000 and up are shown in whole kHz, truncated: 1000 gives "1k", 16000
        // gives "16k", and 1500 also gives "1k"; lower ones show as integers.
        Text(
            if (freq >= 1000f) "${(freq / 1000f).toInt()}k" else freq.toInt().toString(),
            Modifier.align(Alignment.BottomCenter),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 모든 효과 값을 EffectRules 라벨 순서·섹션대로 직접 조절. */
@Composable
fun AdvancedScreen() {
    val settings = Settings.shared
    // 값 읽기는 스냅샷 키로 (키 = EffectSettings 속성 이름).
    val snap = settings.effectSnapshot()
    // 한 키만 담은 스냅샷을 적용하면 나머지는 그대로 남는다.
    fun write(key: String, v: Any) = settings.batch { settings.applyEffectSnapshot(mapOf(key to v)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // groupBy keeps the first-seen order of sections and the label order within each, so the
        // screen follows EffectRules.labels exactly.
        EffectRules.labels.groupBy { it.section }.forEach { (section, labels) ->
            SectionHeader(section)
            Card {
                // Boolean keys get a toggle, Int keys an angle slider over 10..90, and Float keys
                // a slider with the range from advancedRange. Any other type, or a key missing
                // from the snapshot, gets a read-only row.
                labels.forEach { l ->
                    when (val v = snap[l.key]) {
                        is Boolean -> ToggleRow(l.label, v) { write(l.key, it) }
                        is Int -> SliderRow(l.label, v.toFloat(), 10f..90f, format = { EffectRules.format(l.key, it) }) { f ->
                            // 지원하는 각도 중 가장 가까운 값으로.
                            val r = f.roundToInt()
                            // Ties go to the first angle in the list, and if the list is empty the
                            // rounded slider value is written as is; with hypothetical angles 30
                            // and 45, a drag to 40 writes 45.
                            write(l.key, VirtualSpeaker.azimuths.minByOrNull { abs(it - r) } ?: r)
                        }
                        is Float -> SliderRow(l.label, v, advancedRange(l.key), format = { EffectRules.format(l.key, it) }) { write(l.key, it) }
                        // eqGains 는 이퀄라이저 화면에서, 프로파일은 헤드폰 화면에서 고친다.
                        else -> LabeledRow(l.label, EffectRules.format(l.key, v))
                    }
                }
            }
        }
    }
}

/** dsp 클래스들의 clamp 범위. 양·세기·믹스는 0..1. */
private fun advancedRange(key: String): ClosedFloatingPointRange<Float> = when (key) {
    "cfFeed" -> 1f..12f
    "cfCutoff" -> 200f..2000f
    "swWidth" -> 0f..2f
    "toneBass", "toneTreble" -> -12f..12f
    "balance" -> -1f..1f
    "limLookahead" -> 0f..10f
    "taSpacing" -> 0.1f..2.5f
    "taDistance" -> 0.2f..2.5f
    "taOffset" -> -0.6f..0.6f
    "taHeight" -> 0f..0.5f
    "taYaw" -> -45f..45f
    "taHeadRadius" -> 0.07f..0.11f
    "taMaxBoost" -> 0f..20f
    else -> 0f..1f
}

/** 헤드폰 보정 프로파일 검색·선택 + AutoEq 가져오기. */
@Composable
private fun HeadphonesScreen(settings: Settings) {
    // The dialog fields live here so they survive recomposition; name, text and failed are reset
    // each time the import dialog opens.
    var query by remember { mutableStateOf("") }
    var importing by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    val q = query.trim()
    // A blank or whitespace-only query lists every profile; otherwise a profile matches when its
    // name or id contains the query, ignoring case.
    val list = HeadphoneDB.all.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.id.contains(q, ignoreCase = true) }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            placeholder = ComposableSingletonsEffectsScreen.headphoneSearchPlaceholder, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Row(Modifier.padding(horizontal = 8.dp)) {
            // Clearing writes an empty id and turns headphone correction off in a single batch.
            TextButton(
                onClick = { settings.batch { settings.hpProfileID = ""; settings.hpEnabled = false } },
                content = ComposableSingletonsEffectsScreen.clearHeadphoneButtonText,
            )
            TextButton(
                onClick = { name = ""; text = ""; failed = false; importing = true },
                content = ComposableSingletonsEffectsScreen.importAutoEqButtonContent,
            )
        }
        LazyColumn(Modifier.weight(1f), contentPadding = listBottomPadding) {
            // With no matches only the placeholder item shows, since the items call that follows
            // then has a count of 0.
            if (list.isEmpty()) item(content = ComposableSingletonsEffectsScreen.noHeadphoneResultsItem)
            // Rows are keyed by profile id so list state follows each profile as the filter
            // changes; picking is handled by HeadphonePickerItem, with an empty onPicked callback.
            items(
                count = list.size,
                key = ItemKeyLambda({ (it as HeadphoneProfile).id }, list),
                contentType = ItemContentTypeLambda(NullItemLambda, list),
            ) { index -> HeadphonePickerItem(list, settings, onPicked = {}, index) }
        }
    }

    if (importing) {
        AlertDialog(
            onDismissRequest = { importing = false },
            title = ComposableSingletonsEffectsScreen.importTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        label = ComposableSingletonsEffectsScreen.importNameLabel, singleLine = true,
                    )
                    // Editing the filter text hides any earlier failure message.
                    OutlinedTextField(
                        value = text, onValueChange = { text = it; failed = false },
                        label = ComposableSingletonsEffectsScreen.importTextLabel, minLines = 4, maxLines = 10,
                    )
                    // failed is set when importAutoEq returns false. A true result closes the
                    // dialog, and a blank name is replaced with a default before the call.
                    if (failed) {
                        Text("필터를 찾지 못했습니다", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { if (settings.importAutoEq(text, name.trim().ifEmpty { "AutoEq" })) { importing = false } else { failed = true } },
                    content = ComposableSingletonsEffectsScreen.importConfirmText,
                )
            },
            dismissButton = { TextButton(onClick = { importing = false }, content = ComposableSingletonsEffectsScreen.importCancelText) },
        )
    }
}
