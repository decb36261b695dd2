/*
 * Phone posture states, each carrying a Korean display label.
 */
package kr.prinevia.keenhear.audio

/** 폰 자세. */
enum class Posture(val label: String) {
    LANDSCAPE("가로"),
    PORTRAIT("세로"),
    FLAT("눕힘"),
    UNKNOWN("미확인");
}
