/*
 * Keeps the settings screen's fixed Compose content as lambdas in one object, so each is created
 * once and the same instance is reused. Lambdas with a RowScope receiver fit Material3 button
 * content slots, and plain ones fill titles, dialog text and sections. The library summary reads
 * the track list and byte total from Library.shared each time it composes, while the rest show
 * fixed text or credits.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.prinevia.keenhear.data.Library

internal object ComposableSingletonsSettingsScreen {

    internal val settingsTitle: @Composable () -> Unit = {
        Text("설정")
    }

    // Library summary: track count, total size and a hint about adding files over USB
    internal val librarySummary: @Composable () -> Unit = {
        LabeledRow("곡 수", Library.shared.tracks.size.toString())
        LabeledRow("용량", bytesText(Library.shared.totalBytes))
        Footnote(
            "USB로 연결하면 Android/data/kr.prinevia.keenhear/files/Tracks 에 직접 넣고 뺄 수 있습니다 (그 뒤 보관함 메뉴 → 폴더 다시 읽기).",
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }

    /**
     * The RowScope receiver lets this be passed straight as a button's content, and the primary
     * color marks an ordinary action.
     */
    internal val shareLogButtonText: @Composable RowScope.() -> Unit = {
        Text("로그 파일 공유", color = MaterialTheme.colorScheme.primary)
    }

    internal val copyLogTailButtonText: @Composable RowScope.() -> Unit = {
        Text("로그 마지막 부분 복사", color = MaterialTheme.colorScheme.primary)
    }

    /**
     * The error color sets this destructive action apart from the two log actions above.
     */
    internal val clearRouteMemoryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "저장된 출력별 설정 모두 지우기",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * This and the next three lambdas supply a confirmation dialog's title, body and buttons. Only
     * the two button labels take RowScope.
     */
    internal val clearRouteMemoryTitle: @Composable () -> Unit = {
        Text("출력별 설정을 지울까요?")
    }

    internal val clearRouteMemoryText: @Composable () -> Unit = {
        Text("헤드폰·스피커마다 기억해 둔 효과 설정과 선택이 초기화됩니다. 내 설정(프리셋)은 남습니다.")
    }

    internal val clearRouteMemoryConfirmText: @Composable RowScope.() -> Unit = {
        Text("지우기")
    }

    internal val clearRouteMemoryCancelText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    /**
     * Credits are split into data sources here and algorithm sources below, each a Credit call
     * with a name and a description.
     */
    internal val dataCredits: @Composable () -> Unit = {
        Credit(
            "MIT KEMAR HRTF",
            "Gardner & Martin, MIT Media Lab 1994. 상업적 사용 포함 자유 이용, 출처 표기 조건. 가상 스피커 렌더링에 사용."
        )
        Credit(
            "AutoEq (MIT)",
            "jaakkopasanen/AutoEq. oratory1990 등 측정 기반 헤드폰 보정 EQ. headphones.json으로 포함."
        )
    }

    internal val algorithmCredits: @Composable () -> Unit = {
        Credit(
            "크로스토크 제거",
            "Kirkeby·Nelson·Hamada 'stereo dipole' (JAES 1998), Kirkeby·Nelson 고정 정규화 역필터 (JAES 1999), Brown–Duda 구형 머리 모델 (IEEE TSAP 1998). 분할 FFT 컨볼루션 (Gardner 1995)."
        )
        Credit("리버브", "Freeverb (Jezar, public domain) 구조.")
        Credit("라우드니스", "ISO 226 등청감 곡선 기반 보정.")
        Credit("재생", "AndroidX Media3 / ExoPlayer (Apache-2.0).")
    }

    /**
     * Wraps CreditsScreen with no arguments so it fits wherever a content lambda is expected.
     */
    internal val creditsScreen: @Composable () -> Unit = {
        CreditsScreen()
    }
}
