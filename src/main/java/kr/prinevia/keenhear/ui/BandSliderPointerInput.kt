package kr.prinevia.keenhear.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

/**
 * 세로 드래그로 값 조절.
 * 현재값에서 시작, 위로 끌면 증가 (손가락 dy 를 값으로 선형 매핑).
 */
internal class BandSliderPointerInput(
    private val current: MutableState<Float>,
    private val dragStart: MutableState<Float?>,
    private val span: Float,
    private val range: ClosedFloatingPointRange<Float>,
    private val onChange: (Float) -> Unit,
) : PointerInputEventHandler {

    /**
     * dragStart holds the value at gesture start and is cleared on end or cancel, so null means no
     * drag is running.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { dragStart.value = current.value },
            onDragEnd = { dragStart.value = null },
            onDragCancel = { dragStart.value = null },
        ) { _, drag ->
            // Dragging across the full height changes the value by span.
            val height = size.height.toFloat()
            // drag is the delta since the last event, so changes add up. Screen y grows downward,
            // so dragging up raises the value: height 200, span 24, dy -50 gives +6.
            val raw = current.value - (drag.y / height) * span
            // Clamped on every event, so dragging past an end and back moves off that end at once.
            val coerced = raw.coerceIn(range.start, range.endInclusive)
            current.value = coerced
            onChange(coerced)
        }
    }
}
