/*
 * Composable lambdas stored as top-level values, so every caller passes the same instance as slot
 * content. One shows the EQ editor and the rest draw white media-control icons.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kr.prinevia.keenhear.audio.Transport

/**
 * Takes no parameters, so EQEditorScreen is called with no arguments each time this composes.
 */
val eqEditorLambda: @Composable () -> Unit = { EQEditorScreen() }

/**
 * The content description is null, so screen readers skip this icon, and the same holds for the
 * other icons here.
 */
val closeIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null, tint = Color.White)
}

/**
 * Keeps the icon's default size, while the play/pause icon is fixed at 40 dp.
 */
val skipPreviousLambda: @Composable () -> Unit = {
    Icon(Icons.Default.SkipPrevious, null, tint = Color.White)
}

/**
 * The icon is picked when this runs, so it matches Transport.isPlaying only as of the latest
 * composition.
 */
val playPauseLambda: @Composable () -> Unit = {
    Icon(
        if (Transport.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        null,
        modifier = Modifier.size(40.dp),
        tint = Color.White
    )
}

/**
 * Matches skipPreviousLambda except for the icon.
 */
val skipNextLambda: @Composable () -> Unit = {
    Icon(Icons.Default.SkipNext, null, tint = Color.White)
}
