/*
 * Holds fixed composable lambdas for the playlist screens (labels, icons and two empty-state
 * notes), each built once as a top-level value. Its receiver type decides where each one fits:
 * plain lambdas go in icon or label slots, RowScope ones in button content, and LazyItemScope ones
 * in a lazy list item. Every icon passes a null contentDescription, so screen readers announce
 * nothing for the icon itself.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val playlistLabel: @Composable (() -> Unit) = @Composable { Text("재생목록") }

internal val addIcon: @Composable (() -> Unit) = @Composable { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }

/**
 * Passes a heading and a longer hint to EmptyNote as two strings, in that order.
 */
internal val emptyPlaylistItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
        EmptyNote(
            "재생목록이 없습니다",
            "오른쪽 위 + 로 만들고, 보관함에서 곡을 길게 눌러 추가하세요."
        )
    }

internal val playIcon: @Composable (() -> Unit) = @Composable { Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null) }

/**
 * The tint is read from MaterialTheme during composition, so it follows the active color scheme,
 * while the other icons keep Icon's default tint.
 */
internal val deleteIcon: @Composable (() -> Unit) = @Composable {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

/**
 * The RowScope receiver matches the content parameter of Material3 buttons.
 */
internal val saveButtonText: @Composable (RowScope.() -> Unit) = @Composable { Text("저장") }

internal val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable { Text("취소") }

/**
 * The AutoMirrored variant flips horizontally under a right-to-left layout direction.
 */
internal val backIcon: @Composable (() -> Unit) = @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

internal val editIcon: @Composable (() -> Unit) = @Composable { Icon(imageVector = Icons.Filled.Edit, contentDescription = null) }

internal val playArrowIcon: @Composable (() -> Unit) = @Composable { Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null) }

internal val nameLabel: @Composable (() -> Unit) = @Composable { Text("이름") }

/**
 * Same EmptyNote pattern as emptyPlaylistItem, with its own heading and hint.
 */
internal val emptyAudioItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
        EmptyNote(
            "비어 있음",
            "보관함에서 곡을 길게 눌러 '재생목록에 추가'."
        )
    }
