package kr.prinevia.keenhear.audio

/** 현재 출력 라우트를 식별하기 위한 스냅샷. */
data class Route(
    val key: String,
    val type: Int,
    val transport: String,
    val name: String,
    val builtIn: Boolean,   // 이 폰 자체 스피커
    val car: Boolean,
    val knownSpeaker: Boolean,
    val knownHeadphones: Boolean
)
