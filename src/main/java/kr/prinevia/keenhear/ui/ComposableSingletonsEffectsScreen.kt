/*
 * Holds fixed composable lambdas for the effects screen, each kept in a val of this object so one
 * instance is created when the object initializes and the same one is returned on every read. None
 * captures outside state, so each only shows a fixed Korean label, an icon, or a whole screen. The
 * receiver types differ by slot: RowScope for button-style row content, LazyItemScope for a lazy
 * list item, and no receiver for the rest.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, capture-free composable lambdas used by the effects screen.
 */
internal object ComposableSingletonsEffectsScreen {
    /**
     * EQEditorScreen and AdvancedScreen are called with no arguments, so whatever state they show
     * cannot come from these lambdas.
     */
    internal val eqEditorScreen: @Composable () -> Unit = {
        EQEditorScreen()
    }

    internal val advancedScreen: @Composable () -> Unit = {
        AdvancedScreen()
    }

    // Intentionally renders nothing.
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * contentDescription is null, so this icon gives accessibility services no label of its own
     * for the back action.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }

    internal val effectsTitle: @Composable () -> Unit = {
        Text("효과")
    }

    /**
     * The RowScope receiver lets the lambda fill slots that take RowScope content, as Material3
     * buttons do; the text itself does not use the scope.
     */
    internal val revertToDefaultButtonText: @Composable RowScope.() -> Unit = {
        Text("기본으로 되돌리기")
    }

    internal val saveAsDefaultButtonText: @Composable RowScope.() -> Unit = {
        Text("현재 설정을 기본으로")
    }

    internal val updatePresetMenuText: @Composable () -> Unit = {
        Text("현재 설정으로 업데이트")
    }

    internal val renamePresetMenuText: @Composable () -> Unit = {
        Text("이름 변경")
    }

    /**
     * The error color is read from MaterialTheme during composition, so it follows whichever color
     * scheme is active where the menu item appears.
     */
    internal val deletePresetMenuText: @Composable () -> Unit = {
        Text(
            "삭제",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val updatePresetButtonText: @Composable RowScope.() -> Unit = {
        Text("업데이트")
    }

    internal val resetStageButtonText: @Composable RowScope.() -> Unit = {
        Text("프리셋으로 리셋")
    }

    internal val clearImageButtonText: @Composable RowScope.() -> Unit = {
        Text("음상 = 스피커")
    }

    internal val defaultLayoutButtonText: @Composable RowScope.() -> Unit = {
        Text("기본 배치")
    }

    internal val savePresetConfirmText: @Composable RowScope.() -> Unit = {
        Text("저장")
    }

    internal val savePresetCancelText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val savePresetTitle: @Composable () -> Unit = {
        Text("내 설정 저장")
    }

    internal val savePresetNameLabel: @Composable () -> Unit = {
        Text("이름")
    }

    /**
     * This has the same text as savePresetConfirmText but is a separate instance, so rewording one
     * dialog leaves the other unchanged.
     */
    internal val renamePresetConfirmText: @Composable RowScope.() -> Unit = {
        Text("저장")
    }

    internal val renamePresetCancelText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val renamePresetTitle: @Composable () -> Unit = {
        Text("이름 변경")
    }

    internal val renamePresetNameLabel: @Composable () -> Unit = {
        Text("이름")
    }

    internal val headphoneSearchPlaceholder: @Composable () -> Unit = {
        Text("모델명 (예: buds, hd 600, airpods pro)")
    }

    internal val clearHeadphoneButtonText: @Composable RowScope.() -> Unit = {
        Text("선택 해제")
    }

    /**
     * Icon and Text are placed side by side in the row, and the leading space in the text is what
     * separates them.
     */
    internal val importAutoEqButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, null)
        Text(" AutoEq 텍스트 가져오기")
    }

    /**
     * The LazyItemScope receiver lets this be passed as lazy list item content; its text reports
     * no search results and points the user to the AutoEq text import.
     */
    internal val noHeadphoneResultsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote("검색 결과 없음", "AutoEq 텍스트 가져오기로 직접 추가할 수 있습니다.")
    }

    internal val importConfirmText: @Composable RowScope.() -> Unit = {
        Text("추가")
    }

    internal val importCancelText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val importTitle: @Composable () -> Unit = {
        Text("AutoEq 가져오기")
    }

    internal val importNameLabel: @Composable () -> Unit = {
        Text("이름")
    }

    /**
     * This label names the file whose contents the user is expected to paste into the field.
     */
    internal val importTextLabel: @Composable () -> Unit = {
        Text("ParametricEQ.txt 내용")
    }
}
