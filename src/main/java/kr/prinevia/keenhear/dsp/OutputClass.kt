/*
 * Classifies the playback output path; from returns the entry whose rawValue equals the input, or
 * null.
 */
package kr.prinevia.keenhear.dsp

/** 실제 재생 출력 경로의 분류. */
enum class OutputClass(val rawValue: String, val label: String) {
    BUILT_IN_SPEAKERS("맥북 내장 스피커", "폰 내장 스피커"),
    HEADPHONES("헤드폰 · 이어폰", "헤드폰 · 이어폰"),
    EXTERNAL_SPEAKERS("외부 스피커", "외부 스피커");

    companion object {
        fun from(raw: String?): OutputClass? = entries.find { it.rawValue == raw }
    }
}
