package kr.prinevia.keenhear.dsp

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
 * A key that is missing or holds the wrong type keeps the current value, so partial or older
 * snapshots apply cleanly.
 */
fun EffectSettings.applyEffectSnapshot(s: Map<String, Any?>) {
    fun b(k: String, d: Boolean) = s[k] as? Boolean ?: d
    // Any Number type is accepted, so the Doubles written by effectSnapshot, or Ints from a
    // parser, read back as Float.
    fun f(k: String, d: Float) = (s[k] as? Number)?.toFloat() ?: d
    eqEnabled = b("eqEnabled", eqEnabled)
    (s["eqGains"] as? List<*>)?.takeIf { it.size == Equalizer.bandCount }?.let { eqGains = it.map { v -> (v as Number).toFloat() } }
    // The azimuth is truncated to Int, so 30.7 becomes 30.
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
    // A preset never turns reverb off. It only turns it on.
    if (!rvEnabled) rvEnabled = true
}

fun EffectSettings.applyEffectRules(
    out: OutputClass, content: ContentKind, genre: String, space: SpaceKind,
    headphoneEQAvailable: Boolean, speakerEQAvailable: Boolean
) {
    // Only the enable flags are reset here, so every rule below starts from all effects off.
    // Amounts, gains and profile IDs keep their earlier values unless a branch overwrites them.
    cfEnabled = false; vsEnabled = false; swEnabled = false; vbEnabled = false; rvEnabled = false
    exEnabled = false; trEnabled = false; dlEnabled = false; cpEnabled = false; taEnabled = false
    ldEnabled = false; hpEnabled = false; spkEnabled = false; dlKaraoke = false

    // 출력
    when (out) {
        OutputClass.BUILT_IN_SPEAKERS -> { vbEnabled = true; vbAmount = 0.5f; vbCut = true; ldEnabled = true; ldStrength = 0.7f }
        // The headphone profile is turned on only when a matching EQ is available.
        OutputClass.HEADPHONES -> hpEnabled = headphoneEQAvailable
        OutputClass.EXTERNAL_SPEAKERS -> { ldEnabled = true; ldStrength = 0.5f; spkEnabled = speakerEQAvailable }
    }
    // 콘텐츠 (장르별 EQ 프리셋 + 필터)
    var preset = "플랫"
    when (content) {
        ContentKind.MUSIC -> {
            // An unlisted genre falls back to "플랫". "K-POP" uses the "댄스" preset.
            preset = mapOf("팝" to "팝", "K-POP" to "댄스", "록" to "록", "메탈" to "메탈",
                "힙합" to "힙합", "R&B" to "R&B", "일렉트로닉" to "일렉트로닉", "재즈" to "재즈",
                "클래식" to "클래식", "어쿠스틱" to "어쿠스틱")[genre] ?: "플랫"
            if (listOf("힙합", "일렉트로닉", "K-POP", "록", "메탈").contains(genre)) { trEnabled = true; trAmount = 0.4f }
            if (listOf("재즈", "클래식", "어쿠스틱").contains(genre)) { exEnabled = true; exAmount = 0.3f }
            // This relies on the output block having already set vbAmount to 0.5 and enabled bass
            // for built-in speakers. Otherwise the value is stored but bass stays off.
            if (out == OutputClass.BUILT_IN_SPEAKERS && listOf("힙합", "일렉트로닉", "K-POP", "R&B").contains(genre)) vbAmount = 0.7f
        }
        ContentKind.VIDEO -> {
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
            cpEnabled = true; cpAmount = if (genre == "회의 · 통화") 0.5f else 0.35f
        }
        ContentKind.GAME -> {
            preset = "플랫"
            // Any other game genre, including an unknown one, gets "팝" with no transient or
            // dialogue boost.
            if (genre == "FPS · 슈팅") { trEnabled = true; trAmount = 0.6f; dlEnabled = true; dlAmount = 0.3f }
            else if (genre == "RPG · 어드벤처") { trEnabled = true; trAmount = 0.3f; dlEnabled = true; dlAmount = 0.3f }
            else preset = "팝"
        }
    }
    // If no preset has this name, eqGains and eqEnabled keep their previous values, because
    // eqEnabled is not reset above. "플랫" loads its gains but leaves the EQ off.
    Equalizer.presets.firstOrNull { it.name == preset }?.let { eqGains = it.gains; eqEnabled = preset != "플랫" }
    // 공간감은 명시 선택일 때만
    if (space != SpaceKind.NONE) {
        if (out == OutputClass.HEADPHONES) {
            // 이어폰: 크로스피드 또는 가상 서라운드(+잔향)
            when (space) {
                SpaceKind.NATURAL -> { cfEnabled = true; cfFeed = 4.5f; cfCutoff = 700f }
                SpaceKind.WIDE -> { vsEnabled = true; vsAzimuth = 30; vsMix = 1f }
                SpaceKind.CINEMA -> { vsEnabled = true; vsAzimuth = 60; vsMix = 1f; applyRoomPreset(this, 2, 0.12f) }
                SpaceKind.HALL -> { vsEnabled = true; vsAzimuth = 45; vsMix = 1f; applyRoomPreset(this, 3, 0.20f) }
                else -> {}
            }
        } else if (out == OutputClass.BUILT_IN_SPEAKERS) {
            // 내장 스피커: 소프트웨어 3D(ta) + 가상 서라운드(+잔향)
            when (space) {
                SpaceKind.NATURAL -> { taEnabled = true; taStrength = 0.7f }
                SpaceKind.WIDE -> { taEnabled = true; taStrength = 1.0f }
                SpaceKind.CINEMA -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 60; vsMix = 1f; applyRoomPreset(this, 2, 0.08f) }
                SpaceKind.HALL -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 45; vsMix = 1f; applyRoomPreset(this, 3, 0.15f) }
                SpaceKind.NONE -> {}
            }
        } else {
            // 외장 스피커: 스테레오 확장 또는 3D + 가상 서라운드(+잔향)
            when (space) {
                SpaceKind.NATURAL -> { swEnabled = true; swWidth = 1.15f }
                SpaceKind.WIDE -> { taEnabled = true; taStrength = 1.0f }
                SpaceKind.CINEMA -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 60; vsMix = 1f; applyRoomPreset(this, 2, 0.10f) }
                SpaceKind.HALL -> { taEnabled = true; taStrength = 1.0f; vsEnabled = true; vsAzimuth = 45; vsMix = 1f; applyRoomPreset(this, 3, 0.18f) }
                SpaceKind.NONE -> {}
            }
        }
    }
    // This runs last so that talk content drops any reverb added by a space choice and narrows
    // virtual surround to 30, whatever output was chosen.
    if (content == ContentKind.TALK) { rvEnabled = false; if (vsEnabled) vsAzimuth = 30 }
}

/**
 * Reverb.presets must have at least four entries for indexes 2 and 3. The preset's wet level is
 * then overridden, so each output and space pair sets its own mix.
 */
private fun applyRoomPreset(settings: EffectSettings, i: Int, wet: Float) {
    settings.rvEnabled = true
    settings.applyReverbPreset(Reverb.presets[i])
    settings.rvWet = wet
}

fun EffectSettings.flavorOn(f: Flavor): Boolean = when (f) {
    Flavor.BASS -> vbEnabled; Flavor.VOCAL -> dlEnabled; Flavor.CRISP -> exEnabled
    Flavor.PUNCH -> trEnabled; Flavor.LOUD -> ldEnabled; Flavor.COMP -> cpEnabled
}

fun EffectSettings.toggleFlavor(f: Flavor) {
    when (f) {
        // When an effect is switched on with an amount below 0.1, a default is restored so the
        // change can be heard. Switching it off keeps the amount.
        Flavor.BASS -> { vbEnabled = !vbEnabled; if (vbEnabled && vbAmount < 0.1f) vbAmount = 0.5f }
        Flavor.VOCAL -> { dlEnabled = !dlEnabled; if (dlEnabled && dlAmount < 0.1f) dlAmount = 0.5f }
        Flavor.CRISP -> { exEnabled = !exEnabled; if (exEnabled && exAmount < 0.1f) exAmount = 0.4f }
        Flavor.PUNCH -> { trEnabled = !trEnabled; if (trEnabled && trAmount < 0.1f) trAmount = 0.4f }
        Flavor.LOUD -> { ldEnabled = !ldEnabled; if (ldEnabled && ldStrength < 0.1f) ldStrength = 0.7f }
        Flavor.COMP -> { cpEnabled = !cpEnabled; if (cpEnabled && cpAmount < 0.1f) cpAmount = 0.4f }
    }
}
