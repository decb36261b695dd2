package kr.prinevia.keenhear.dsp

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 효과 설정을 읽기 쉬운 한국어 변경 내역으로 변환한다.
 */
object EffectRules {

    /**
     * Key must match both an EffectSettings property name and the map keys passed to describe;
     * section groups entries for display.
     */
    class Label(val key: String, val label: String, val section: String)

    /**
     * List order is the order describe returns changes in, and only keys listed here are ever
     * reported.
     */
    val labels: List<Label> = listOf(
        Label("eqEnabled", "이퀄라이저", "음색"),
        Label("eqGains", "EQ 프리셋", "음색"),
        Label("toneBass", "저음", "음색"),
        Label("toneTreble", "고음", "음색"),
        Label("balance", "밸런스", "음색"),
        Label("exEnabled", "익사이터", "음색"),
        Label("exAmount", "익사이터 양", "음색"),
        Label("trEnabled", "트랜지언트", "다이내믹"),
        Label("trAmount", "트랜지언트 양", "다이내믹"),
        Label("dlEnabled", "대사 명료도", "다이내믹"),
        Label("dlAmount", "명료도 양", "다이내믹"),
        Label("dlKaraoke", "노래방", "다이내믹"),
        Label("cpEnabled", "심야 컴프레서", "다이내믹"),
        Label("cpAmount", "컴프 양", "다이내믹"),
        Label("ldEnabled", "라우드니스 보정", "다이내믹"),
        Label("ldStrength", "보정 세기", "다이내믹"),
        Label("vbEnabled", "가상 베이스", "저음"),
        Label("vbAmount", "가상 베이스 양", "저음"),
        Label("vbCut", "70 Hz 아래 컷", "저음"),
        Label("cfEnabled", "크로스피드", "공간"),
        Label("cfFeed", "크로스피드 세기", "공간"),
        Label("cfCutoff", "크로스피드 컷오프", "공간"),
        Label("vsEnabled", "가상 스피커", "공간"),
        Label("vsAzimuth", "가상 스피커 각도", "공간"),
        Label("vsMix", "가상 스피커 강도", "공간"),
        Label("swEnabled", "스테레오 폭", "공간"),
        Label("swWidth", "폭", "공간"),
        Label("rvEnabled", "룸 리버브", "공간"),
        Label("rvSize", "방 크기", "공간"),
        Label("rvDamp", "흡음", "공간"),
        Label("rvWet", "잔향량", "공간"),
        Label("taEnabled", "스피커 공간감 (크로스토크 제거)", "공간"),
        Label("taStrength", "공간감 강도", "공간"),
        Label("taSpacing", "스피커 간격", "배치"),
        Label("taDistance", "머리 거리", "배치"),
        Label("taOffset", "머리 좌우", "배치"),
        Label("taHeight", "귀 높이", "배치"),
        Label("taYaw", "고개 방향", "배치"),
        Label("taHeadRadius", "머리 반경", "배치"),
        Label("taMaxBoost", "최대 부스트", "배치"),
        Label("hpEnabled", "헤드폰 보정", "헤드폰"),
        Label("hpProfileID", "헤드폰 모델", "헤드폰"),
        Label("spkEnabled", "스피커 보정", "스피커"),
        Label("spkProfileID", "스피커 모델", "스피커"),
        Label("monoMix", "모노", "기타"),
        Label("swapLR", "L↔R", "기타"),
        Label("limLookahead", "리미터 룩어헤드", "기타")
    )

    /**
     * Null gives "-", and any Boolean gives on/off whatever the key. A non-numeric value for a
     * numeric key is shown as zero.
     */
    fun format(key: String, v: Any?): String {
        if (v == null) return "-"
        if (v is Boolean) return if (v) "켜짐" else "꺼짐"
        // 타입이 맞지 않으면 아래의 숫자 포맷으로 넘어간다
        when {
            key == "eqGains" && v is List<*> -> {
                // A non-numeric or null element throws here instead of falling through.
                val g = v.map { (it as Number).toFloat() }
                // Gains that match no preset read as a custom setting.
                return Equalizer.presetName(g) ?: "사용자 설정"
            }
            key == "hpProfileID" && v is String -> {
                val id = v
                // Profile lookup comes first. An unmatched empty id reads as none selected, and an
                // unmatched non-empty id is shown raw.
                return HeadphoneDB.profile(id)?.name ?: if (id.isEmpty()) "선택 안 함" else id
            }
            key == "spkProfileID" && v is String -> {
                val id = v
                return if (id.isEmpty()) "선택 안 됨" else id
            }
            // Fractional angles are truncated, e.g. 30.9 → "±30°".
            key == "vsAzimuth" && v is Number -> return "±${v.toInt()}°"
        }
        val f = (v as? Number)?.toFloat() ?: 0f
        return when (key) {
            "cfCutoff" -> "${f.toInt()} Hz"
            "swWidth" -> String.format("%.2f", f)
            "balance" -> when {
                // Only exact zero is centre, e.g. 0.004 → "R0" and -0.25 → "L25".
                f == 0f -> "중앙"
                else -> String.format("%s%.0f", if (f < 0) "L" else "R", abs(f) * 100)
            }
            "toneBass", "toneTreble" -> String.format("%.1f dB", f)
            "cfFeed" -> String.format("%.1f dB", f)
            "limLookahead" -> String.format("%.1f ms", f)
            "taSpacing", "taDistance", "taOffset", "taHeadRadius" ->
                String.format("%.1f cm", f * 100)
            "taHeight" -> String.format("%.1f cm", f * 100)
            "taYaw" -> String.format("%.0f°", f)
            "taMaxBoost" -> String.format("%.1f dB", f)
            else -> "${(f * 100).roundToInt()}%"
        }
    }

    /** 모든 라벨에 대해 변경 전/후 값을 포맷해 반환한다. */
    fun describe(
        before: Map<String, Any?>,
        after: Map<String, Any?>
    ): List<SettingChange> =
        labels.map { l ->
            SettingChange(
                l.key,
                l.label,
                l.section,
                format(l.key, before[l.key]),
                format(l.key, after[l.key])
            )
        }
}
