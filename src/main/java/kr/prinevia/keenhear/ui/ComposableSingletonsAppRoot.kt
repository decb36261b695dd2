/*
 * Holds composable lambdas as singleton values, so each one is a single shared instance. They read
 * and write the shared UIState fields, letting the root screen swap tab content and open or close
 * the full-screen sheets.
 */
package kr.prinevia.keenhear.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.prinevia.keenhear.audio.Transport

internal object ComposableSingletonsAppRoot {
  val tabContent: @Composable (PaddingValues) -> Unit = { inner ->
    Box(modifier = Modifier.padding(inner)) {
      // Tab indices 0 to 2 map to fixed screens; any other value, including a negative one, falls
      // through to SettingsScreen.
      when (UIState.selectedTab) {
        0 -> LibraryScreen()
        1 -> PlaylistsScreen()
        2 -> EffectsScreen()
        else -> SettingsScreen()
      }
    }
  }

  val nowPlayingContent: @Composable () -> Unit = { NowPlayingScreen({ UIState.showNowPlaying = false }) }

  /**
   * BackHandler takes the system back press while this sheet is composed and clears showNowPlaying
   * rather than leaving the screen; the close callback given to NowPlayingScreen does the same.
   */
  val nowPlayingSheet: @Composable AnimatedVisibilityScope.() -> Unit = {
    BackHandler {
      UIState.showNowPlaying = false
    }
    Surface(modifier = Modifier.fillMaxSize(), content = nowPlayingContent)
  }

  val videoSheet: @Composable AnimatedVisibilityScope.() -> Unit = {
    BackHandler {
      UIState.showVideo = false
    }
    VideoScreen({ UIState.showVideo = false })
  }

  val skipNextIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.SkipNext, contentDescription = null) }

  /**
   * Shows Pause while Transport.isPlaying is true and PlayArrow otherwise, sized to 28 dp.
   */
  val playPauseIcon: @Composable () -> Unit = { Icon(imageVector = if (Transport.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(28.dp)) }
}
