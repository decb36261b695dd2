/*
 * Shows the playlists held by the shared library as a list, and switches to a detail view of one
 * playlist when its row is tapped. PlaylistsScreen keeps the open playlist's id and the
 * create/rename dialog state in remembered Compose state. PlaylistDetail gets callbacks to close
 * itself and to start a rename, and the parent's dialog carries out that rename. Both views read
 * Library.shared directly and hand track lists to Transport.play with a starting index.
 */
package kr.prinevia.keenhear.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import java.util.UUID

import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Library
import kr.prinevia.keenhear.data.Playlist
import kr.prinevia.keenhear.data.Track

@Composable
fun PlaylistsScreen() {
    val lib = Library.shared
    // Only the id is stored and the playlist is looked up again on every composition, so if it is
    // deleted, open becomes null and the list view returns.
    var openId by remember { mutableStateOf<UUID?>(null) }
    var creating by remember { mutableStateOf(false) }
    // A non-null value puts the dialog in rename mode for that playlist; null with creating true
    // means a new playlist is being created.
    var renaming by remember { mutableStateOf<Playlist?>(null) }
    var newName by remember { mutableStateOf("") }

    val open = openId?.let { id -> lib.playlists.firstOrNull { it.id == id } }
    if (open != null) {
        // This handler exists only while a playlist is open, so system back closes the detail view
        // first.
        BackHandler { openId = null }
        // newName is filled with the current name before renaming is set, so the rename dialog
        // opens prefilled.
        PlaylistDetail(open, onBack = { openId = null }, onRename = {
            newName = open.name; renaming = open
        })
    } else {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = playlistLabel,
                actions = {
                    IconButton(onClick = { newName = ""; creating = true }, content = addIcon)
                }
            )
            LazyColumn(Modifier.fillMaxSize(), contentPadding = listBottomPadding) {
                // The placeholder item is added only for an empty list, where items below then
                // contributes no rows.
                if (lib.playlists.isEmpty()) item(content = emptyPlaylistItem)
                items(lib.playlists, key = { it.id }) { p ->
                    RowItem(onClick = { openId = p.id }) {
                        Icon(Icons.Default.QueueMusic, null, tint = MaterialTheme.colorScheme.primary)
                        Column(Modifier.weight(1f)) {
                            Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${p.trackIDs.size}곡", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Playback starts at the first track, and only when the playlist resolves
                        // to at least one track.
                        IconButton(onClick = {
                            val t = lib.tracks(p); if (t.isNotEmpty()) Transport.play(t, 0)
                        }, content = playIcon)
                        IconButton(onClick = { lib.deletePlaylist(p.id) }, content = deleteIcon)
                    }
                }
            }
        }
    }

    // Either flag opens the dialog, and dismiss, cancel and save all clear both flags.
    if (creating || renaming != null) {
        // Save passes newName exactly as typed to renamePlaylist or createPlaylist, with no
        // blank-name check here.
        AlertDialog(
            onDismissRequest = { creating = false; renaming = null },
            title = { Text(if (renaming != null) "이름 변경" else "새 재생목록") },
            text = {
                OutlinedTextField(
                    value = newName, onValueChange = { newName = it },
                    label = nameLabel, singleLine = true
                )
            },
            confirmButton = {
                Button(onClick = {
                    val r = renaming
                    if (r != null) lib.renamePlaylist(r.id, newName) else lib.createPlaylist(newName)
                    creating = false; renaming = null
                }, content = saveButtonText)
            },
            dismissButton = { TextButton(onClick = { creating = false; renaming = null }, content = cancelButtonText) }
        )
    }
}

@Composable
private fun PlaylistDetail(playlist: Playlist, onBack: () -> Unit, onRename: () -> Unit) {
    val lib = Library.shared
    // Recomputed from the library on each composition, so the play button and the row indices see
    // the same list.
    val tracks = lib.tracks(playlist)
    var editing by remember { mutableStateOf<Track?>(null) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(playlist.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = onBack, content = backIcon)
            },
            actions = {
                IconButton(onClick = onRename, content = editIcon)
                IconButton(onClick = { if (tracks.isNotEmpty()) Transport.play(tracks, 0) }, content = playArrowIcon)
            }
        )
        LazyColumn(Modifier.fillMaxSize(), contentPadding = listBottomPadding) {
            if (tracks.isEmpty()) item(content = emptyAudioItem)
            items(tracks, key = { it.id }) { t ->
                val isCurrent = Transport.current?.id == t.id && Transport.isPlaying
                // The start index comes from indexOf on the same list, and video tracks also open
                // the video view after play starts.
                TrackRow(t, isCurrent, onClick = {
                    Transport.play(tracks, tracks.indexOf(t))
                    if (t.isVideo) UIState.openVideo()
                }) {
                    // The menu gets this playlist's id as context for its actions.
                    TrackMenu(t, it, onEdit = { editing = t }, playlistContextId = playlist.id)
                }
            }
        }
    }
    // The edit dialog shows while a track is selected, and its dismiss callback clears the
    // selection.
    editing?.let { TrackEditDialog(it) { editing = null } }
}
