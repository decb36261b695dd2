/*
 * Turns a flat set of effect parameters into labelled before/after text, and sets an
 * EffectSettings object from presets and user choices. effectSnapshot copies every parameter into
 * an ordered map whose keys match the Label keys, and applyEffectSnapshot writes such a map back,
 * so describe can compare two snapshots. applyEffectRules rebuilds the enable flags from the
 * output device, content kind, genre and space choice, using applyRoomPreset and applyReverbPreset
 * for reverb. flavorOn and toggleFlavor read and flip single effect groups.
 */
package kr.prinevia.keenhear.dsp

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 효과 설정을 읽기 쉬운 한국어 변경 내역으로 변환한다.
 */
object EffectRules {

    /**
     * One row of the change list: key must equal a snapshot map key, label is the shown name, and
     * section is the group name passed into SettingChange.
     */
    class Label(val key: String, val label: String, val section: String)

    /**
     * The order of this list is the order of describe's output. rvWidth is stored in snapshots but
     * has no row here, so describe never reports it.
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
     * Renders one value as text: null gives "-", any Boolean gives on/off text, four keys get
     * special handling, and everything else is formatted by key as a number.
     */
    fun format(key: String, v: Any?): String {
        if (v == null) return "-"
        if (v is Boolean) return if (v) "켜짐" else "꺼짐"
        // 타입이 맞지 않으면 아래의 숫자 포맷으로 넘어간다
        when {
            // Every element must be a Number; the gains are matched against the equalizer presets,
            // and the custom-setting text is used when none matches.
            key == "eqGains" && v is List<*> -> {
                val g = v.map { (it as Number).toFloat() }
                return Equalizer.presetName(g) ?: "사용자 설정"
            }
            key == "hpProfileID" && v is String -> {
                // A known headphone profile shows its name, an unknown ID shows the ID itself, and
                // an empty ID shows the not-selected text.
                return HeadphoneDB.profile(v)?.name ?: if (v.isEmpty()) "선택 안 함" else v
            }
            key == "spkProfileID" && v is String -> {
                return if (v.isEmpty()) "선택 안 됨" else v
            }
            key == "vsAzimuth" && v is Number -> return "±${v.toInt()}°"
        }
        // A value that is not a Number is formatted as 0. The ta distances are stored in metres
        // and printed in centimetres, e.g. taSpacing 0.3 gives "30.0 cm"; keys without a case,
        // such as vbAmount 0.5, print as "50%".
        val f = (v as? Number)?.toFloat() ?: 0f
        return when (key) {
            "cfCutoff" -> "${f.toInt()} Hz"
            "swWidth" -> String.format("%.2f", f)
            "balance" -> when {
                // Exactly 0 prints as centred; otherwise the side letter is followed by the
                // magnitude in percent, e.g. -0.25 gives "L25".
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

/** 사용자 튜닝 스냅샷(공통). */
fun EffectSettings.effectSnapshot(): Map<String, Any?> = linkedMapOf(
    "eqEnabled" to eqEnabled, "eqGains" to eqGains.map { it.toDouble() },
    "vsEnabled" to vsEnabled, "vsAzimuth" to vsAzimuth, "vsMix" to vsMix,
    "cfEnabled" to cfEnabled, "cfFeed" to cfFeed, "cfCutoff" to cfCutoff,
    "swEnabled" to swEnabled, "swWidth" to swWidth,
    "vbEnabled" to vbEnabled, "vbAmount" to vbAmount, "vbCut" to vbCut,
    "rvEnabled" to rvEnabled, "rvSize" to rvSize, "rvDamp" to rvDamp, "rvWet" to rvWet, "rvWidth" to rvWidth,
    "ldEnabled" to ldEnabled, "ldStrength" to ldStrength,
    "hpEnabled" to hpEnabled, "hpProfileID" to hpProfileID,
    "spkEnabled" to spkEnabled, "spkProfileID" to spkProfileID,
    "limLookahead" to limLookahead,
    "exEnabled" to exEnabled, "exAmount" to exAmount,
    "trEnabled" to trEnabled, "trAmount" to trAmount,
    "dlEnabled" to dlEnabled, "dlAmount" to dlAmount, "dlKaraoke" to dlKaraoke,
    "cpEnabled" to cpEnabled, "cpAmount" to cpAmount,
    "toneBass" to toneBass, "toneTreble" to toneTreble,
    "balance" to balance, "monoMix" to monoMix, "swapLR" to swapLR,
    "taEnabled" to taEnabled, "taStrength" to taStrength, "taSpacing" to taSpacing,
    "taDistance" to taDistance, "taOffset" to taOffset, "taHeight" to taHeight,
    "taHeadRadius" to taHeadRadius, "taYaw" to taYaw, "taMaxBoost" to taMaxBoost
)

/**
 * Writes a snapshot back into the settings. A key that is missing or holds the wrong type leaves
 * its field unchanged, so a partial map updates only what it contains.
 */
fun EffectSettings.applyEffectSnapshot(s: Map<String, Any?>) {
    // b and f return the stored value when its type fits, and otherwise the current field value
    // passed as the default; f accepts any Number, so Int or Double values become Float.
    fun b(k: String, d: Boolean) = s[k] as? Boolean ?: d
    fun f(k: String, d: Float) = (s[k] as? Number)?.toFloat() ?: d
    eqEnabled = b("eqEnabled", eqEnabled)
    (s["eqGains"] as? List<*>)?.takeIf { it.size == Equalizer.bandCount }?.let { eqGains = it.map { v -> (v as Number).toFloat() } }
    // vsAzimuth is truncated to Int, e.g. 45.9 becomes 45.
    vsEnabled = b("vsEnabled", vsEnabled); vsAzimuth = (s["vsAzimuth"] as? Number)?.toInt() ?: vsAzimuth; vsMix = f("vsMix", vsMix)
    cfEnabled = b("cfEnabled", cfEnabled); cfFeed = f("cfFeed", cfFeed); cfCutoff = f("cfCutoff", cfCutoff)
    swEnabled = b("swEnabled", swEnabled); swWidth = f("swWidth", swWidth)
    vbEnabled = b("vbEnabled", vbEnabled); vbAmount = f("vbAmount", vbAmount); vbCut = b("vbCut", vbCut)
    rvEnabled = b("rvEnabled", rvEnabled); rvSize = f("rvSize", rvSize); rvDamp = f("rvDamp", rvDamp)
    rvWet = f("rvWet", rvWet); rvWidth = f("rvWidth", rvWidth)
    ldEnabled = b("ldEnabled", ldEnabled); ldStrength = f("ldStrength", ldStrength)
    hpEnabled = b("hpEnabled", hpEnabled); hpProfileID = s["hpProfileID"] as? String ?: hpProfileID
    spkEnabled = b("spkEnabled", spkEnabled); spkProfileID = s["spkProfileID"] as? String ?: spkProfileID
    limLookahead = f("limLookahead", limLookahead)
    exEnabled = b("exEnabled", exEnabled); exAmount = f("exAmount", exAmount)
    trEnabled = b("trEnabled", trEnabled); trAmount = f("trAmount", trAmount)
    dlEnabled = b("dlEnabled", dlEnabled); dlAmount = f("dlAmount", dlAmount); dlKaraoke = b("dlKaraoke", dlKaraoke)
    cpEnabled = b("cpEnabled", cpEnabled); cpAmount = f("cpAmount", cpAmount)
    toneBass = f("toneBass", toneBass); toneTreble = f("toneTreble", toneTreble)
    balance = f("balance", balance); monoMix = b("monoMix", monoMix); swapLR = b("swapLR", swapLR)
    taEnabled = b("taEnabled", taEnabled); taStrength = f("taStrength", taStrength); taSpacing = f("taSpacing", taSpacing)
    taDistance = f("taDistance", taDistance); taOffset = f("taOffset", taOffset); taHeight = f("taHeight", taHeight)
    taHeadRadius = f("taHeadRadius", taHeadRadius); taYaw = f("taYaw", taYaw)
    taMaxBoost = f("taMaxBoost", taMaxBoost)
}

/** 잔향 프리셋 값을 적용하고, 꺼져 있으면 잔향을 켠다. */
fun EffectSettings.applyReverbPreset(p: Reverb.Preset) {
    rvSize = p.size; rvDamp = p.damp; rvWet = p.wet; rvWidth = p.width
    if (!rvEnabled) rvEnabled = true
}

/**
 * Rebuilds the effect setup in fixed stages: it clears the flags, then applies rules for the
 * output, the content and genre, the EQ preset and space, and ends with the talk override. Later
 * stages overwrite earlier ones.
 */
fun EffectSettings.applyEffectRules(
    out: OutputClass, content: ContentKind, genre: String, space: SpaceKind,
    headphoneEQAvailable: Boolean, speakerEQAvailable: Boolean
) {
    // Every enable flag except eqEnabled, monoMix and swapLR is cleared, so no effect from an
    // earlier call stays on; amounts, tone, balance and ta placement values keep their values.
    cfEnabled = false; vsEnabled = false; swEnabled = false; vbEnabled = false; rvEnabled = false
    exEnabled = false; trEnabled = false; dlEnabled = false; cpEnabled = false; taEnabled = false
    ldEnabled = false; hpEnabled = false; spkEnabled = false; dlKaraoke = false

    // 출력
    when (out) {
        // Built-in speakers start with virtual bass at 0.5 with the low cut, and loudness at 0.7;
        // the content rules below may raise vbAmount.
        OutputClass.BUILT_IN_SPEAKERS -> { vbEnabled = true; vbAmount = 0.5f; vbCut = true; ldEnabled = true; ldStrength = 0.7f }
        // Headphone and speaker correction turn on only when the caller reports that a matching EQ
        // profile exists.
        OutputClass.HEADPHONES -> hpEnabled = headphoneEQAvailable
        OutputClass.EXTERNAL_SPEAKERS -> { ldEnabled = true; ldStrength = 0.5f; spkEnabled = speakerEQAvailable }
    }
    // 콘텐츠 (장르별 EQ 프리셋 + 필터)
    var preset = "플랫"
    when (content) {
        ContentKind.MUSIC -> {
            // A music genre missing from this map uses the flat preset; K-POP maps to the dance
            // preset.
            preset = mapOf("팝" to "팝", "K-POP" to "댄스", "록" to "록", "메탈" to "메탈",
                "힙합" to "힙합", "R&B" to "R&B", "일렉트로닉" to "일렉트로닉", "재즈" to "재즈",
                "클래식" to "클래식", "어쿠스틱" to "어쿠스틱")[genre] ?: "플랫"
            if (listOf("힙합", "일렉트로닉", "K-POP", "록", "메탈").contains(genre)) { trEnabled = true; trAmount = 0.4f }
            if (listOf("재즈", "클래식", "어쿠스틱").contains(genre)) { exEnabled = true; exAmount = 0.3f }
            // Example: K-POP on built-in speakers ends with the dance preset, transients at 0.4,
            // and virtual bass raised from 0.5 to 0.7.
            if (out == OutputClass.BUILT_IN_SPEAKERS && listOf("힙합", "일렉트로닉", "K-POP", "R&B").contains(genre)) vbAmount = 0.7f
        }
        ContentKind.VIDEO -> {
            // A video genre not listed here keeps the flat preset and gets no content effect.
            when (genre) {
                "드라마" -> { dlEnabled = true; dlAmount = 0.5f }
                "다큐 · 뉴스" -> { dlEnabled = true; dlAmount = 0.6f; preset = "팟캐스트/대화" }
                "애니메이션" -> { dlEnabled = true; dlAmount = 0.3f; preset = "팝" }
                "액션 · 블록버스터" -> { trEnabled = true; trAmount = 0.5f; dlEnabled = true; dlAmount = 0.3f; if (out == OutputClass.BUILT_IN_SPEAKERS) vbAmount = 0.7f }
                "콘서트 영상" -> { preset = "록"; exEnabled = true; exAmount = 0.2f }
            }
        }
        ContentKind.TALK -> {
            preset = "팟캐스트/대화"
            dlEnabled = true; dlAmount = 0.7f
            // Talk always gets the podcast preset, dialogue at 0.7 and the compressor, which is
            // stronger for the meeting/call genre (0.5) than for other genres (0.35).
            cpEnabled = true; cpAmount = if (genre == "회의 · 통화") 0.5f else 0.35f
        }
        ContentKind.GAME -> {
            preset = "플랫"
            // FPS and RPG keep the flat EQ and add transients and dialogue; every other game genre
            // uses the pop preset.
            if (genre == "FPS · 슈팅") { trEnabled = true; trAmount = 0.6f; dlEnabled = true; dlAmount = 0.3f }
            else if (genre == "RPG · 어드벤처") { trEnabled = true; trAmount = 0.3f; dlEnabled = true; dlAmount = 0.3f }
            else preset = "팝"
        }
    }
    // When the preset name is found, its gains are loaded and the EQ is on for every preset except
    // flat; when it is not found, the earlier EQ state stays.
    Equalizer.presets.firstOrNull { it.name == preset }?.let { eqGains = it.gains; eqEnabled = preset != "플랫" }
    // 공간감은 명시 선택일 때만
    if (space != SpaceKind.NONE) {
        // Each output maps the space choice to effects in its own way; CINEMA and HALL add a room
        // reverb whose wet level differs by output.
        if (out == OutputClass.HEADPHONES) {
            // 이어폰: 크로스피드 또는 가상 서라운드(+잔향)
            when (space) {
                SpaceKind.NATURAL -> { cfEnabled = true; cfFeed = 4.5f; cfCutoff = 700f }
                SpaceKind.WIDE -> { vsEnabled = true; vsAzimuth = 30; vsMix = 1f }
                // Example: headphones with CINEMA give virtual speakers at 60° plus
                // Reverb.presets[2], with wet set to 0.12.
                SpaceKind.CINEMA -> { vsEnabled = true; vsAzimuth = 60; vsMix = 1f; applyRoomPreset(this, 2, 0.12f) }
                SpaceKind.HALL -> { vsEnabled = true; vsAzimuth = 45; vsMix = 1f; applyRoomPreset(this, 3, 0.20f) }
                else -> {}
            }
        } else if (out == OutputClass.BUILT_IN_SPEAKERS) {
            // 내장 스피커: 소프트웨어 3D(ta) + 가상 서라운드(+잔향)
            when (space) {
                // Built-in speakers use ta for every space choice; only CINEMA and HALL add
                // virtual speakers and reverb.
                SpaceKind.NATURAL -> { taEnabled = true; taStrength = 0.7f }
                SpaceKind.WIDE -> { taEnabled = true; taStrength = 1.0f }
                SpaceKind.CINEMA -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 60; vsMix = 1f; applyRoomPreset(this, 2, 0.08f) }
                SpaceKind.HALL -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 45; vsMix = 1f; applyRoomPreset(this, 3, 0.15f) }
                SpaceKind.NONE -> {}
            }
        } else {
            // 외장 스피커: 스테레오 확장 또는 3D + 가상 서라운드(+잔향)
            when (space) {
                // External speakers use stereo width 1.15 instead of ta for NATURAL.
                SpaceKind.NATURAL -> { swEnabled = true; swWidth = 1.15f }
                SpaceKind.WIDE -> { taEnabled = true; taStrength = 1.0f }
                SpaceKind.CINEMA -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 60; vsMix = 1f; applyRoomPreset(this, 2, 0.10f) }
                SpaceKind.HALL -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 45; vsMix = 1f; applyRoomPreset(this, 3, 0.18f) }
                SpaceKind.NONE -> {}
            }
        }
    }
    // Runs last, so talk content never keeps reverb, and virtual speakers narrow to 30° whatever
    // the space step set; e.g. TALK with CINEMA on headphones ends at 30° with reverb off.
    if (content == ContentKind.TALK) { rvEnabled = false; if (vsEnabled) vsAzimuth = 30 }
}

/**
 * Loads Reverb.presets[i], which also turns reverb on, then overrides that preset's wet level with
 * wet, so only size, damp and width come from the preset.
 */
private fun applyRoomPreset(settings: EffectSettings, i: Int, wet: Float) {
    settings.rvEnabled = true
    settings.applyReverbPreset(Reverb.presets[i])
    settings.rvWet = wet
}

/**
 * Each flavor maps to exactly one enable flag.
 */
fun EffectSettings.flavorOn(f: Flavor): Boolean = when (f) {
    Flavor.BASS -> vbEnabled; Flavor.VOCAL -> dlEnabled; Flavor.CRISP -> exEnabled
    Flavor.PUNCH -> trEnabled; Flavor.LOUD -> ldEnabled; Flavor.COMP -> cpEnabled
}

/**
 * Flips the flavor's flag. When turning it on, an amount below 0.1 is raised to a default, e.g.
 * vbAmount 0.05 becomes 0.5; turning it off leaves the amount unchanged.
 */
fun EffectSettings.toggleFlavor(f: Flavor) {
    when (f) {
        Flavor.BASS -> { vbEnabled = !vbEnabled; if (vbEnabled && vbAmount < 0.1f) vbAmount = 0.5f }
        Flavor.VOCAL -> { dlEnabled = !dlEnabled; if (dlEnabled && dlAmount < 0.1f) dlAmount = 0.5f }
        Flavor.CRISP -> { exEnabled = !exEnabled; if (exEnabled && exAmount < 0.1f) exAmount = 0.4f }
        Flavor.PUNCH -> { trEnabled = !trEnabled; if (trEnabled && trAmount < 0.1f) trAmount = 0.4f }
        Flavor.LOUD -> { ldEnabled = !ldEnabled; if (ldEnabled && ldStrength < 0.1f) ldStrength = 0.7f }
        Flavor.COMP -> { cpEnabled = !cpEnabled; if (cpEnabled && cpAmount < 0.1f) cpAmount = 0.4f }
    }
}
