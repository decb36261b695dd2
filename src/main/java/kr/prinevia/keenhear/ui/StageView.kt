/*
 * Draws an editable top-down stage in Compose, with the speaker pair, the listener head and the
 * optional virtual sound images, all taken from the shared Settings in metres and mapped to
 * pixels. autoFit picks a px-per-metre scale and a baseline row so that every element fits, and pt
 * applies that mapping for both drawing and hit testing. A drag first picks the nearest element
 * within reach and freezes the Fit. Each move then converts the finger back to metres and writes
 * Settings, and the Canvas redraws from those values. Ending or cancelling a drag clears both the
 * target and the frozen Fit, so the zoom adapts again.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kr.prinevia.keenhear.data.Settings

/**
 * 음장 작업면. 격자, 좌·우 스피커 아이콘, 헤드 아이콘, 가상 음상 아이콘을
 * Canvas에 그리고, 드래그로 해당 요소를 이동한다.
 */
@Composable
fun StageView(modifier: Modifier = Modifier) {
    // Every drag writes straight to this shared instance and the drawing reads it back, so the
    // stage values have no local copy.
    val s = Settings.shared
    // 드래그 대상.
    val target = remember { mutableStateOf<Target?>(null) }
    // 드래그 시작 시 스테이지 배율을 고정한다. 그렇지 않으면 설정이 바뀔 때마다
    // 자동 줌이 재계산되어 터치 좌표와 드래그 계산이 어긋난다.
    val frozenFit = remember { mutableStateOf<Fit?>(null) }
    // 마지막으로 그린 캔버스 크기.
    val canvasSize = remember { mutableStateOf(Size.Zero) }

    val primaryColor = MaterialTheme.colorScheme.primary
    val surfaceColor = MaterialTheme.colorScheme.surface
    val variantColor = MaterialTheme.colorScheme.onSurfaceVariant
    val vsColor = Color(0xFFFF9500) // 가상 음상 색(테마와 무관한 고정색).

    // dp → px.
    val density = LocalDensity.current
    // Also passed into autoFit, so the paddings there scale with screen density.
    val dpToPx: (Float) -> Float = { dp -> with(density) { Dp(dp).toPx() } }

    Box(
        modifier
            .clip(RoundedCornerShape(0.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    // onDragStart repeats the drawing geometry with the pointer scope's size, so a
                    // touch lands on the same spots the icons occupy.
                    detectDragGestures(
                        onDragStart = { start ->
                            // 그리기와 같은 배치로 잡을 대상을 계산한다.
                            val layout = Size(size.width.toFloat(), size.height.toFloat())
                            val fit = frozenFit.value ?: autoFit(s, dpToPx, layout).also { frozenFit.value = it }
                            val originPx = Offset(layout.width / 2f, fit.baselineY)
                            val half = s.taSpacing / 2f
                            val leftPt = pt(originPx, fit, -half, 0f)
                            val rightPt = pt(originPx, fit, half, 0f)
                            val headPt = pt(originPx, fit, s.taOffset, s.taDistance)
                            // 드래그 시작 기준점 = 아이콘 그리는 위치와 동일.
                            val vsD = s.taDistance * s.vsDistanceRatio
                            val vsA = s.vsAzimuth * Math.PI.toFloat() / 180f
                            val vsLeftPt = pt(originPx, fit, s.taOffset - vsD * sin(vsA), s.taDistance - vsD * cos(vsA))
                            val vsRightPt = pt(originPx, fit, s.taOffset + vsD * sin(vsA), s.taDistance - vsD * cos(vsA))
                            val grab = dpToPx(46f)
                            val img =
                                if (s.vsEnabled) {
                                    // With virtual stereo on, the image hit point is the nearer
                                    // virtual image icon. Otherwise it is one of the dim
                                    // placeholders drawn 46 dp below each speaker.
                                    min(distance(vsLeftPt, start), distance(vsRightPt, start))
                                } else {
                                    min(
                                        distance(Offset(leftPt.x, leftPt.y + grab), start),
                                        distance(Offset(rightPt.x, rightPt.y + grab), start),
                                    )
                                }
                            // 음상 아이콘 근처면 음상을 우선 잡는다.
                            target.value =
                                when {
                                    // A touch within 22 dp of an image icon wins even if another
                                    // element is nearer. Otherwise the nearest of the four is
                                    // taken only within 44 dp, else null, and the drag moves
                                    // nothing while the Fit stays frozen until it ends.
                                    img < dpToPx(22f) -> Target.IMAGE
                                    else ->
                                        listOf(
                                            Target.HEAD to distance(headPt, start),
                                            Target.LEFT to distance(leftPt, start),
                                            Target.RIGHT to distance(rightPt, start),
                                            Target.IMAGE to img,
                                        ).minByOrNull { it.second }!!.takeIf { it.second < dpToPx(44f) }
                                            ?.first
                                }
                        },
                        onDragEnd = {
                            target.value = null
                            frozenFit.value = null
                        },
                        onDragCancel = {
                            target.value = null
                            frozenFit.value = null
                        },
                        onDrag = { change, _ ->
                            val t = target.value ?: return@detectDragGestures
                            // 드래그 시작 시 고정한 스테이지가 없으면 무시한다.
                            val fit = frozenFit.value ?: return@detectDragGestures
                            val layout = Size(size.width.toFloat(), size.height.toFloat())
                            val originPx = Offset(layout.width / 2f, fit.baselineY)
                            val xm = (change.position.x - originPx.x) / fit.scale
                            val ym = (change.position.y - originPx.y) / fit.scale
                            when (t) {
                                // xm is metres sideways from the centre and ym metres from the
                                // speaker baseline, growing down the screen. For example, with
                                // scale 724, origin (500, 36) and the finger at (645, 760), xm=0.2
                                // and ym=1.0.
                                Target.HEAD -> {
                                    s.batch {
                                        // Distance and offset are written inside one batch, and
                                        // each is clamped: 0.20–2.50 m forward, ±0.60 m sideways.
                                        s.taDistance = ym.coerceIn(0.20f, 2.50f)
                                        s.taOffset = xm.coerceIn(-0.60f, 0.60f)
                                    }
                                }
                                // Spacing stays symmetric about the centre, so either speaker sets
                                // it to twice its own distance from centre: xm=-0.35 gives 0.70 m.
                                Target.LEFT, Target.RIGHT -> s.taSpacing = (abs(xm) * 2f).coerceIn(0.10f, 2.50f)
                                Target.IMAGE -> {
                                    // 손가락 위치를 헤드 기준 음상 각도와 거리 비율로 변환한다.
                                    val relX = xm - s.taOffset
                                    // relY is positive when the finger lies between the head and
                                    // the speakers, because y grows away from the speakers.
                                    val relY = s.taDistance - ym
                                    // The angle is measured from the head's forward axis, and
                                    // |relX| makes both sides mirror. Flooring relY at 0.01 keeps
                                    // the second argument positive, so a finger level with or
                                    // behind the head gives at most about 90°.
                                    val ang = atan2(abs(relX), max(relY, 0.01f)) * 180f / Math.PI.toFloat()
                                    val dist = sqrt(relX * relX + relY * relY)
                                    // Example: relX=0.3 and relY=0.3 give 45° and dist≈0.424, and
                                    // with taDistance 1.0 the ratio is 0.424. The rounded angle is
                                    // clamped to 10–180, and the divisor is floored at 0.1 m.
                                    s.placeVirtualImage(ang.roundToInt().coerceIn(10, 180), dist / max(s.taDistance, 0.1f))
                                }
                            }
                        },
                    )
                },
        ) {
            canvasSize.value = size
            // 그리기는 드래그 시작 시 고정한 스테이지를 사용한다(드래그 중 줌 불변). 드래그
            // 중이 아니면 현재 크기로 계산해 그린다.
            val fit = frozenFit.value ?: autoFit(s, dpToPx, size)
            // The speakers sit on the baseline at y=0 and the head lies below it at taDistance,
            // centred horizontally plus taOffset.
            val origin = Offset(size.width / 2f, fit.baselineY)
            val half = s.taSpacing / 2f
            val leftPt = pt(origin, fit, -half, 0f)
            val rightPt = pt(origin, fit, half, 0f)
            val headPt = pt(origin, fit, s.taOffset, s.taDistance)

            val vsDistance = s.taDistance * s.vsDistanceRatio
            val vsAz = s.vsAzimuth * Math.PI.toFloat() / 180f
            // The two images mirror each other around the head, each vsDistance away along the
            // azimuth. At 0° both sit straight ahead toward the speakers, at 90° level with the
            // head, and at 180° behind it.
            val vsLeftPt = pt(origin, fit, s.taOffset - vsDistance * sin(vsAz), s.taDistance - vsDistance * cos(vsAz))
            val vsRightPt = pt(origin, fit, s.taOffset + vsDistance * sin(vsAz), s.taDistance - vsDistance * cos(vsAz))

            // 격자 (중심에서 10cm, 50cm마다 진하게).
            val grid = fit.scale * 0.1f
            // One grid step is 10 cm in pixels, and the grid is skipped below 6 px. At scale 724 a
            // step is 72.4 px.
            if (grid > 6f) {
                var x = origin.x
                var i = 0
                while (x < size.width) {
                    // Index 0 is the centre line, so every fifth line (each 50 cm) is drawn as
                    // major.
                    gridLine(Offset(x, 0f), Offset(x, size.height), i % 5 == 0, variantColor); x += grid; i++
                }
                // The leftward pass starts one step left with i=1, so the centre line is not drawn
                // twice and the major pattern mirrors the right side.
                x = origin.x - grid; i = 1
                while (x > 0) {
                    gridLine(Offset(x, 0f), Offset(x, size.height), i % 5 == 0, variantColor); x -= grid; i++
                }
                // Horizontal lines run only from the baseline downward, so the area above the
                // speakers has none.
                var y = origin.y; i = 0
                while (y < size.height) {
                    gridLine(Offset(0f, y), Offset(size.width, y), i % 5 == 0, variantColor); y += grid; i++
                }
            }

            val dash = PathEffect.dashPathEffect(floatArrayOf(dpToPx(4f), dpToPx(4f)), 0f)
            // A dashed line runs from the midpoint between the speakers to the head, then faint
            // solid lines run from each speaker.
            drawLine(variantColor.copy(alpha = 0.6f), Offset((leftPt.x + rightPt.x) / 2f, leftPt.y), headPt, 1f, pathEffect = dash)
            listOf(leftPt, rightPt).forEach { p ->
                drawLine(variantColor.copy(alpha = 0.25f), p, headPt, 1f)
            }

            // 가상 스테레오가 켜져 있으면 가상 음상에서 헤드까지 점선을 그린다.
            if (s.vsEnabled) {
                listOf(vsLeftPt, vsRightPt).forEach { p ->
                    drawLine(
                        vsColor.copy(alpha = 0.5f),
                        p, headPt, 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dpToPx(3f), dpToPx(3f)), 0f),
                    )
                }
            }

            // 좌·우 스피커 아이콘 (선택 시 강조).
            val sel = target.value
            // Both LEFT and RIGHT change the spacing, but only the grabbed speaker is outlined.
            listOf(leftPt to (sel == Target.LEFT), rightPt to (sel == Target.RIGHT)).forEach { (p, active) ->
                val w = dpToPx(40f); val h = dpToPx(48f)
                // The surface-coloured fill is drawn first so grid and lines don't show through.
                // The outline then turns thicker and primary-coloured when selected.
                drawRoundRect(surfaceColor, Offset(p.x - w / 2f, p.y - h / 2f), Size(w, h), CornerRadius(dpToPx(6f)))
                drawRoundRect(
                    if (active) primaryColor else variantColor, Offset(p.x - w / 2f, p.y - h / 2f),
                    Size(w, h), CornerRadius(dpToPx(6f)), style = Stroke(if (active) dpToPx(2f) else 1f),
                )
                // A ring below the centre and a dot above it form the speaker face.
                drawCircle(variantColor, dpToPx(9f), Offset(p.x, p.y + dpToPx(8f)), style = Stroke(dpToPx(2f)))
                drawCircle(variantColor, dpToPx(4f), Offset(p.x, p.y - dpToPx(12f)))
            }

            // 음상 아이콘. 가상 스테레오가 꺼져 있으면 스피커 아래에 흐리게, 켜져 있거나
            // 음상을 드래그 중이면 가상 음상 위치에 그린다.
            if (!s.vsEnabled && sel != Target.IMAGE) {
                // The placeholders sit at the same 46 dp below each speaker that onDragStart tests
                // against.
                listOf(leftPt, rightPt).forEach { p ->
                    val below = Offset(p.x, p.y + dpToPx(46f))
                    drawCircle(vsColor.copy(alpha = 0.25f), dpToPx(9f), below)
                    drawCircle(Color.White.copy(alpha = 0.5f), dpToPx(9f), below, style = Stroke(1.5f))
                }
            } else {
                // While the image is dragged, the icons follow the Settings position even with
                // virtual stereo off, and they grow from 9 dp to 12 dp.
                listOf(vsLeftPt, vsRightPt).forEach { p ->
                    val r = if (sel == Target.IMAGE) dpToPx(12f) else dpToPx(9f)
                    drawCircle(vsColor.copy(alpha = 0.85f), r, p)
                    drawCircle(Color.White, r, p, style = Stroke(1.5f))
                }
            }

            // 헤드 주변 원 (헤드 선택 시 진하게).
            drawCircle(primaryColor.copy(alpha = if (sel == Target.HEAD) 0.35f else 0.20f), dpToPx(22f), headPt)

            // 헤드 아이콘 (taYaw만큼 회전).
            rotate(s.taYaw, pivot = headPt) {
                // rotate takes degrees around the head point. At yaw 0 the nose points up, toward
                // the speakers.
                drawCircle(primaryColor, dpToPx(9f), Offset(headPt.x, headPt.y - dpToPx(2f)))
                drawRoundRect(
                    primaryColor, Offset(headPt.x - dpToPx(11f), headPt.y + dpToPx(5f)), Size(dpToPx(22f), dpToPx(10f)),
                    CornerRadius(dpToPx(5f)),
                )
                // The nose tip is 32 dp above the head point and its base 24 dp above.
                val nose = Path().apply {
                    moveTo(headPt.x, headPt.y - dpToPx(32f))
                    lineTo(headPt.x - dpToPx(5f), headPt.y - dpToPx(24f))
                    lineTo(headPt.x + dpToPx(5f), headPt.y - dpToPx(24f))
                    close()
                }
                drawPath(nose, primaryColor)
            }
        }

        // 좌상단 수치 표시.
        Column(
            Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .background(surfaceColor.copy(alpha = 0.8f), RoundedCornerShape(6.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Monospace keeps the digits in place as values change during a drag.
            val readout = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace)
            Text(
                fmt("거리 %.0f cm · 간격 %.0f cm", s.taDistance * 100, s.taSpacing * 100),
                color = variantColor, style = readout,
            )
            // The offset line appears only when the head is off-centre, and %+ shows its side.
            if (s.taOffset != 0f) {
                Text(fmt("좌우 %+.0f cm", s.taOffset * 100), color = variantColor, style = readout)
            }
            if (s.vsEnabled) {
                Text(
                    fmt("음상 ±%d° · %.1f× 거리", s.vsAzimuth, s.vsDistanceRatio),
                    color = vsColor, style = readout,
                )
            }
        }
    }
}

private enum class Target { HEAD, LEFT, RIGHT, IMAGE }

/**
 * scale is pixels per metre, and baselineY is the pixel row of the speaker baseline (y=0). Drawing
 * and drag conversion share both values.
 */
private data class Fit(val scale: Float, val baselineY: Float)

// 현재 설정(헤드 거리/오프셋, 간격, 가상 스테레오)이 모두 보이도록 px/m 배율과
// 기준선(y=0)의 화면 위치를 계산한다.
private fun autoFit(s: Settings, dpToPx: (Float) -> Float, area: Size): Fit {
    /**
     * Here headY holds the sideways offset and headX the forward distance, which is the reverse of
     * pt's x and y.
     */
    val headY = s.taOffset
    val headX = s.taDistance
    val spacing = s.taSpacing
    /**
     * The floors frame at least 0.40 m forward and 0.20 m per side, with 0.15 m beyond a sideways
     * head offset.
     */
    var maxFront = max(headX, 0.40f)
    var maxSide = max(spacing / 2f, max(abs(headY) + 0.15f, 0.20f))
    /**
     * minX is the smallest forward coordinate. It turns negative when an image sits in front of
     * the speaker baseline.
     */
    var minX = 0f
    if (s.vsEnabled) {
        val d = s.vsDistanceRatio * headX
        val a = s.vsAzimuth * Math.PI.toFloat() / 180f
        for (side in floatArrayOf(-1f, 1f)) {
            // These are the same image positions as the drawing, with x forward and y sideways.
            // Azimuths past 90° push maxFront beyond the head.
            val y = side * sin(a) * d + headY; val x = headX - d * cos(a)
            minX = min(minX, x); maxFront = max(maxFront, x); maxSide = max(maxSide, abs(y))
        }
    }
    val topPad = dpToPx(36f); val bottomPad = dpToPx(40f)
    val availW = area.width - dpToPx(60f); val availH = area.height - topPad - bottomPad
    /**
     * The scale is the smaller of the width fit and the height fit. The 0.40 m and 0.30 m floors
     * cap the zoom for tiny stages.
     */
    val sc = min(availW / max(maxSide * 2f, 0.40f), availH / max(maxFront - minX, 0.30f))
    /**
     * Example at density 1 on a 1000×800 canvas: availW=940 and availH=724. With distance 1.0,
     * spacing 0.6 and stereo off, maxSide=0.3, so sc=min(1566.7, 724)=724 and baselineY=36. A
     * negative minX moves the baseline down so the front-most image lands at topPad.
     */
    return Fit(sc, topPad - minX * sc)
}

/**
 * Maps metres to pixels with no y flip, so "forward" from the speakers runs down the screen.
 */
private fun pt(origin: Offset, fit: Fit, x: Float, y: Float) = Offset(origin.x + x * fit.scale, origin.y + y * fit.scale)

private fun DrawScope.gridLine(a: Offset, b: Offset, major: Boolean, color: Color) {
    drawLine(color.copy(alpha = if (major) 0.25f else 0.10f), a, b, if (major) 1f else 0.5f)
}

/**
 * Euclidean pixel distance, computed in Double and returned as Float.
 */
private fun distance(p: Offset, q: Offset) = hypot((p.x - q.x).toDouble(), (p.y - q.y).toDouble()).toFloat()
