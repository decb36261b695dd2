package kr.prinevia.keenhear.data

/**
 * 폰 스피커 배치: 이름, 간격, 저역 차단 주파수, 출처.
 */
class PhoneSpeakerLayout(
    val name: String,
    val spacing: Float,
    val lowCutoffHz: Float,
    val source: String
)
