package kr.prinevia.keenhear.dsp

/** 공간감 종류. rawValue 는 표시 이름이며 [Companion.from] 으로 역조회된다.
 *  note: 보조 설명 문구. */
enum class SpaceKind(val rawValue: String, val note: String) {
    NONE("없음 (원음)", "공간 효과 없이 EQ와 음량 보정만."),
    NATURAL("자연스럽게", "머리 안에 갇힌 느낌만 살짝 풀어줍니다. 장시간 듣기에 편합니다."),
    WIDE("넓게", "좌우를 넓게. 스테레오 이미지가 기기 바깥까지 펼쳐집니다."),
    CINEMA("영화관", "앞쪽 ±60°의 가상 스피커 + 약간의 방 울림."),
    HALL("콘서트홀", "넓은 홀의 잔향. 클래식·라이브 음원에.");

    companion object {
        /**
         * Returns null for null or unknown text. Lookup is by display name, so renaming a rawValue
         * stops earlier strings from matching.
         */
        fun from(raw: String?): SpaceKind? = entries.firstOrNull { it.rawValue == raw }
    }
}
