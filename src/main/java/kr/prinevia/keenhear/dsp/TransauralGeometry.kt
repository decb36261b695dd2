package kr.prinevia.keenhear.dsp

// 两只扬声器 + 听者的几何
data class TransauralGeometry(
    val speakerSpacing: Float = 0.26f,  // 扬声器间距
    val distance: Float = 0.55f,
    val offset: Float = 0.0f,
    val height: Float = 0.25f,
    val headRadius: Float = 0.0875f,
    val yawDegrees: Float = 0.0f
)
