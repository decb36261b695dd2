/*
 * Holds app-wide Compose state in one object, so any composable reading these fields recomposes
 * when another part sets them.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 화면 전역 상태: 선택된 탭, 재생 시트, 영상 시트. */
object UIState {
    var selectedTab by mutableIntStateOf(0)
    var showNowPlaying by mutableStateOf(false)
    var showVideo by mutableStateOf(false)

    /** 영상 시트를 연다. */
    fun openVideo() { showVideo = true }
}
