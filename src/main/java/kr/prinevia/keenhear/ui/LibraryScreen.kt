/*
 * The library tab is a track list that plays from the tapped row. An import flow hands picked
 * documents to ImportManager and shows each active job, and per-track menus handle queueing,
 * playlists, editing and deletion. TrackRow owns each row's menu-open state and passes it to the
 * trailing slot, so TrackMenu opens and closes through that shared MutableState. Editing goes
 * through TrackEditDialog, which is shown while editing holds a track.
 */
package kr.prinevia.keenhear.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.UUID

import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.ImportManager
import kr.prinevia.keenhear.data.Library
import kr.prinevia.keenhear.data.Track

@Composable
fun LibraryScreen() {
    val lib = Library.shared
    val context = LocalContext.current
    // Read once per composition; the click handler below queues this same list, so indices match
    // what is on screen.
    val tracks = lib.tracks
    var editing by remember { mutableStateOf<Track?>(null) }
    var moreOpen by remember { mutableStateOf(false) }
    // 시스템 문서 선택기 — 음악·영상 여러 개를 한 번에.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) ImportManager.shared.enqueue(context, uris)
    }

    Column(Modifier.fillMaxSize()) {
        // The + action opens the picker filtered to audio and video types; a cancelled pick
        // returns no URIs, so nothing is enqueued.
        TopAppBar(
            title = { Text("보관함") },
            actions = {
                IconButton(onClick = { picker.launch(arrayOf("audio/*", "video/*")) }) {
                    Icon(Icons.Default.Add, "가져오기")
                }
                Box {
                    IconButton(onClick = { moreOpen = true }) { Icon(Icons.Default.MoreVert, "더보기") }
                    DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                        // The menu closes first, and the click returns without waiting for the
                        // rescan.
                        DropdownMenuItem(text = { Text("폴더 다시 읽기") }, onClick = {
                            moreOpen = false
                            // 디스크 검사는 Library init 과 같이 별도 스레드에서.
                            Thread { Library.shared.reconcileWithDisk() }.start()
                        })
                    }
                }
            }
        )
        // 가져오기 작업: 진행 중이면 진행 막대, 실패면 오류 + 닫기.
        for (job in ImportManager.shared.active) {
            // One row per active import job, listed above the track list rather than inside it.
            RowItem {
                Column(Modifier.weight(1f)) {
                    Text(job.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Copied to a local so the null check smart-casts for the error text.
                    val err = job.error
                    if (err == null) {
                        // An indeterminate bar, shown until the job has an error.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                    } else {
                        Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Only failed jobs can be dismissed, and dismissal is by id.
                if (job.error != null) {
                    IconButton(onClick = { ImportManager.shared.dismiss(job.id) }) { Icon(Icons.Default.Close, "닫기") }
                }
            }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = listBottomPadding) {
            // The empty note sits inside the lazy list as its own item, ahead of zero track items.
            if (tracks.isEmpty()) item { EmptyNote("보관함이 비어 있습니다", "오른쪽 위 + 로 음악·영상 파일을 가져오세요.") }
            // Rows are keyed by track id. A row is highlighted only when it is the current track
            // and playback is running, so a paused current track looks like any other.
            itemsIndexed(tracks, key = { _, t -> t.id }) { i, t ->
                val isCurrent = Transport.current?.id == t.id && Transport.isPlaying
                // 누른 곡부터 보관함 전체를 이어 재생.
                TrackRow(t, isCurrent, onClick = {
                    Transport.play(tracks, i)
                    if (t.isVideo) UIState.openVideo()
                }) {
                    // it is the row's own menu-open state from TrackRow; Edit stores the track,
                    // which opens the dialog below.
                    TrackMenu(t, it, onEdit = { editing = t })
                }
            }
        }
    }
    // The dialog's dismiss callback clears editing, which closes it after save or cancel.
    editing?.let { TrackEditDialog(it) { editing = null } }
}

/** 곡 한 줄: 아트워크, 제목/아티스트·길이, 오른쪽 메뉴. */
@Composable
fun TrackRow(track: Track, isCurrent: Boolean, onClick: () -> Unit, trailing: @Composable (MutableState<Boolean>) -> Unit) {
    // Remembered per row, so each row's menu opens independently.
    val menuOpen = remember { mutableStateOf(false) }
    RowItem(onClick = onClick) {
        ArtworkView(track, 44.dp)
        Column(Modifier.weight(1f)) {
            // The current track's title is semibold and in the primary colour.
            Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (isCurrent) FontWeight.SemiBold else null,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else Color.Unspecified)
            Text("${track.artist} · ${track.durationText}", maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Box 는 드롭다운 메뉴의 기준 위치.
        Box { trailing(menuOpen) }
    }
}

/** 곡 메뉴. playlistContextId 가 있으면 "재생목록에서 빼기" 도 보인다. */
@Composable
fun TrackMenu(track: Track, expanded: MutableState<Boolean>, onEdit: () -> Unit, playlistContextId: UUID? = null) {
    val lib = Library.shared
    var pickPlaylist by remember { mutableStateOf(false) }
    // Every item calls close first, so the menu is gone before its action runs or a dialog opens.
    val close = { expanded.value = false }

    IconButton(onClick = { expanded.value = true }) { Icon(Icons.Default.MoreVert, "메뉴") }
    DropdownMenu(expanded = expanded.value, onDismissRequest = close) {
        DropdownMenuItem(text = { Text("다음에 재생") }, onClick = { close(); Transport.playNext(track) })
        DropdownMenuItem(text = { Text("대기열에 추가") }, onClick = { close(); Transport.append(track) })
        DropdownMenuItem(text = { Text("재생목록에 추가") }, onClick = { close(); pickPlaylist = true })
        DropdownMenuItem(text = { Text("편집") }, onClick = { close(); onEdit() })
        // Removal from a playlist is offered only when the menu is shown within one.
        if (playlistContextId != null) {
            DropdownMenuItem(text = { Text("재생목록에서 빼기") },
                onClick = { close(); lib.removeFromPlaylist(track.id, playlistContextId) })
        }
        // Delete calls lib.remove straight away, with no confirmation step.
        DropdownMenuItem(text = { Text("삭제", color = MaterialTheme.colorScheme.error) },
            onClick = { close(); lib.remove(track) })
    }

    // 담을 재생목록 고르기.
    if (pickPlaylist) {
        // Picking a playlist adds the track and closes the dialog; with no playlists, a disabled
        // button stands in as the message.
        AlertDialog(
            onDismissRequest = { pickPlaylist = false },
            title = { Text("재생목록에 추가") },
            text = {
                Column {
                    if (lib.playlists.isEmpty()) {
                        TextButton(onClick = {}, enabled = false) { Text("재생목록이 없습니다") }
                    }
                    for (p in lib.playlists) {
                        TextButton(onClick = { lib.add(track.id, p.id); pickPlaylist = false }) {
                            Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickPlaylist = false }) { Text("취소") } }
        )
    }
}

/** 제목·아티스트 편집. */
@Composable
fun TrackEditDialog(track: Track, onDismiss: () -> Unit) {
    // Keyed on track.id, so opening the dialog for another track starts from that track's values
    // rather than from earlier edits.
    var title by remember(track.id) { mutableStateOf(track.title) }
    var artist by remember(track.id) { mutableStateOf(track.artist) }
    // Save trims both fields, renames and then dismisses; Cancel and tapping outside dismiss
    // without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("편집") },
        text = {
            Column {
                OutlinedTextField(value = title, onValueChange = { title = it },
                    label = { Text("제목") }, singleLine = true)
                OutlinedTextField(value = artist, onValueChange = { artist = it },
                    label = { Text("아티스트") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { Library.shared.rename(track, title.trim(), artist.trim()); onDismiss() }) { Text("저장") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } }
    )
}
