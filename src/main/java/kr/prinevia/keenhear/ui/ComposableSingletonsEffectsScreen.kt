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
     * Each value is built once and captures no state, so every call site gets the same instance
     * and Compose can skip content that receives it unchanged.
     */
    internal val `lambda$1093626368`: @Composable () -> Unit = {
        EQEditorScreen()
    }

    internal val `lambda$948909047`: @Composable () -> Unit = {
        AdvancedScreen()
    }

    // Intentionally renders nothing.
    internal val `lambda$222780642`: @Composable () -> Unit = {
    }

    /**
     * A null content description gives the arrow no accessibility label of its own.
     */
    internal val `lambda$1915221601`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }

    internal val `lambda$70589022`: @Composable () -> Unit = {
        Text("효과")
    }

    /**
     * The RowScope receiver matches slots that lay their children out in a row.
     */
    internal val `lambda$2025987049`: @Composable RowScope.() -> Unit = {
        Text("기본으로 되돌리기")
    }

    internal val `lambda$1060977440`: @Composable RowScope.() -> Unit = {
        Text("현재 설정을 기본으로")
    }

    internal val `lambda$_1170879696`: @Composable () -> Unit = {
        Text("현재 설정으로 업데이트")
    }

    internal val `lambda$_227730265`: @Composable () -> Unit = {
        Text("이름 변경")
    }

    /**
     * The error color sets the delete action apart from the neutral labels around it.
     */
    internal val `lambda$_447510872`: @Composable () -> Unit = {
        Text(
            "삭제",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$_1772700647`: @Composable RowScope.() -> Unit = {
        Text("업데이트")
    }

    internal val `lambda$897101804`: @Composable RowScope.() -> Unit = {
        Text("프리셋으로 리셋")
    }

    internal val `lambda$_67907805`: @Composable RowScope.() -> Unit = {
        Text("음상 = 스피커")
    }

    internal val `lambda$1157757988`: @Composable RowScope.() -> Unit = {
        Text("기본 배치")
    }

    internal val `lambda$1679342351`: @Composable RowScope.() -> Unit = {
        Text("저장")
    }

    internal val `lambda$869885984`: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val `lambda$_219618693`: @Composable () -> Unit = {
        Text("내 설정 저장")
    }

    internal val `lambda$1313422336`: @Composable () -> Unit = {
        Text("이름")
    }

    /**
     * This repeats an earlier label as a separate instance, one per slot that uses it.
     */
    internal val `lambda$_538818913`: @Composable RowScope.() -> Unit = {
        Text("저장")
    }

    internal val `lambda$1576712558`: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val `lambda$1463257523`: @Composable () -> Unit = {
        Text("이름 변경")
    }

    internal val `lambda$_932959858`: @Composable () -> Unit = {
        Text("이름")
    }

    internal val `lambda$_274603385`: @Composable () -> Unit = {
        Text("모델명 (예: buds, hd 600, airpods pro)")
    }

    internal val `lambda$_680257441`: @Composable RowScope.() -> Unit = {
        Text("선택 해제")
    }

    /**
     * The icon and text sit side by side in the row, and the leading space in the label keeps the
     * text from touching the icon.
     */
    internal val `lambda$1436817348`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, null)
        Text(" AutoEq 텍스트 가져오기")
    }

    /**
     * The LazyItemScope receiver means this is emitted as a lazy list item, shown when a search
     * yields no results.
     */
    internal val `lambda$701892094`: @Composable LazyItemScope.() -> Unit = {
        EmptyNote("검색 결과 없음", "AutoEq 텍스트 가져오기로 직접 추가할 수 있습니다.")
    }

    internal val `lambda$_258127109`: @Composable RowScope.() -> Unit = {
        Text("추가")
    }

    internal val `lambda$_2141612340`: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    internal val `lambda$_484172953`: @Composable () -> Unit = {
        Text("AutoEq 가져오기")
    }

    internal val `lambda$_825772682`: @Composable () -> Unit = {
        Text("이름")
    }

    internal val `lambda$1667292895`: @Composable () -> Unit = {
        Text("ParametricEQ.txt 내용")
    }
}
