/*
 * Supplies fixed Korean button labels as RowScope composables, so each button content slot gets
 * one shared lambda instance.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBetaExpiredScreen {
  val newBuildButtonText: @Composable RowScope.() -> Unit = { Text(text = "새 빌드") }

  val checkAgainButtonText: @Composable RowScope.() -> Unit = { Text(text = "다시 확인") }

  val getNewBuildButtonText: @Composable RowScope.() -> Unit = { Text(text = "새 빌드 받기") }
}
