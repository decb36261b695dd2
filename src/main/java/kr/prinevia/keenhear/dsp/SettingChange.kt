package kr.prinevia.keenhear.dsp

// ═══════════════════════════════════════════════════════════════════
//  SettingChange — 설정 변경 로그
//
//  "설정이 바뀐 사실" 1건을 담는 순수 도메인 값. UI/저장 계층을 전혀
//  모른다.
// ═══════════════════════════════════════════════════════════════════

/** 한 줄 로그 한 건 분량의 변경 정보(값만). */
data class SettingChange(
    val key: String,        // 설정 키.
    val label: String,      // 표시 라벨(예: "음색 EQ", "공간감").
    val section: String,    // 분류명(예: "magic", "ai").
    val before: String,     // 변경 전 표시값.
    val after: String,      // 변경 후 표시값.
) {
    /** 전/후 표시값이 실제로 달라졌는지. */
    val changed: Boolean get() = before != after
}
