/*
 * Pairs each content kind with its Korean label and genre names, and finds a kind again from a
 * stored label.
 */
package kr.prinevia.keenhear.dsp

/**
 * 콘텐츠 종류와 그에 속한 장르 목록.
 */
enum class ContentKind(val rawValue: String, val genres: List<String>) {
    MUSIC("음악", listOf("팝", "K-POP", "록", "메탈", "힙합", "R&B", "일렉트로닉", "재즈", "클래식", "어쿠스틱")),
    VIDEO("영상", listOf("액션 · 블록버스터", "드라마", "애니메이션", "다큐 · 뉴스", "콘서트 영상")),
    TALK("강의 · 대화", listOf("온라인 강의", "회의 · 통화", "팟캐스트")),
    GAME("게임", listOf("FPS · 슈팅", "RPG · 어드벤처", "캐주얼"));

    companion object {
        /**
         * Matches the exact rawValue, so a null or unknown label returns null instead of a default
         * kind.
         */
        fun from(raw: String?): ContentKind? = entries.firstOrNull { it.rawValue == raw }
    }
}
