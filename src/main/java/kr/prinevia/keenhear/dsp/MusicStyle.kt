/*
 * Lists the player's music styles, each pairing a base SpaceKind with its own effect recipe.
 * applyExtras writes that recipe into a given EffectSettings. It resets tone bass and treble
 * first, then sets only the fields the style uses, so other fields keep their earlier values. from
 * maps a stored rawValue back to a style.
 */
package kr.prinevia.keenhear.dsp

/**
 * 플레이어 음악 스타일 = 공간감(base) + 그 스타일 "고유의" 음색/이펙트 처방.
 */
enum class MusicStyle(val rawValue: String, val note: String, val base: SpaceKind) {
    PURE("원음", "공간 효과 없이 EQ와 음량만.", SpaceKind.NONE),
    NATURAL("자연스럽게", "크로스피드. 머리 안에 갇힌 느낌만 풀어줘 오래 듣기 편함.", SpaceKind.NATURAL),
    WIDE("넓게", "±30° 가상 스피커(HRTF). 스테레오가 이어폰 밖으로.", SpaceKind.WIDE),
    STAGE("스테이지", "±45° 가상 스피커 + 스튜디오 울림. 앞자리에서 듣는 느낌.", SpaceKind.WIDE),
    LIVE("라이브 홀", "±45° + 홀 잔향. 라이브·클래식.", SpaceKind.HALL),
    CLUB("클럽", "가상 스피커 + 베이스 보강 + 폭 + 약간의 컴프. 댄스·힙합.", SpaceKind.WIDE),
    LOUNGE("라운지", "크로스피드 + 라운지 EQ + 거실 울림. 배경 음악.", SpaceKind.NATURAL),
    WARM("따뜻하게", "저음 +2 dB, 고음 −1.5 dB + 크로스피드. 아날로그 느낌.", SpaceKind.NATURAL),
    VOCAL("보컬 포커스", "보컬 명료도 + 보컬 강조 EQ.", SpaceKind.NATURAL),
    BASS("베이스 헤드", "가상 베이스 최대 + 베이스 EQ + 컴프. 저음 위주.", SpaceKind.WIDE),
    CRISP("선명하게", "익사이터 + 트랜지언트. 또렷하고 펀치 있게.", SpaceKind.WIDE),
    NIGHT("심야", "라우드니스 보정 + 강한 컴프. 작은 볼륨에서도 꽉 차게.", SpaceKind.NATURAL);

    /** 스타일 고유의 음색/이펙트 처방을 설정. 톤 보정은 먼저 0으로 되돌림. */
    fun applyExtras(s: EffectSettings) {
        // Tone is reset on every call so that a previous WARM tilt never carries over into another
        // style.
        s.toneBass = 0f
        s.toneTreble = 0f
        // Finds an EQ preset by name; when no preset matches, eqGains and eqEnabled stay
        // untouched.
        fun eq(name: String) { Equalizer.presets.find { it.name == name }?.let { s.eqGains = it.gains; s.eqEnabled = true } }
        when (this) {
            PURE, NATURAL, WIDE, LIVE -> {}
            // rvWet is assigned after applyReverbPreset, so this value overrides whatever the
            // preset sets.
            STAGE -> { s.vsEnabled = true; s.vsAzimuth = 45; s.vsMix = 1f; s.applyReverbPreset(Reverb.presets[1]); s.rvWet = 0.1f }
            // maxOf only raises vbAmount: 0.8 stays 0.8, while 0.3 becomes 0.6.
            CLUB -> { s.vbEnabled = true; s.vbAmount = maxOf(s.vbAmount, 0.6f); s.vbCut = false; s.swEnabled = true; s.swWidth = 1.25f; s.applyReverbPreset(Reverb.presets[0]); s.rvWet = 0.08f; s.cpEnabled = true; s.cpAmount = 0.25f }
            LOUNGE -> { eq("라운지"); s.applyReverbPreset(Reverb.presets[2]); s.rvWet = 0.1f }
            WARM -> { s.toneBass = 2f; s.toneTreble = -1.5f }
            VOCAL -> { eq("보컬 강조"); s.dlEnabled = true; s.dlAmount = maxOf(s.dlAmount, 0.5f) }
            BASS -> { eq("베이스 부스트"); s.vbEnabled = true; s.vbAmount = 0.8f; s.vbCut = false; s.cpEnabled = true; s.cpAmount = 0.3f }
            CRISP -> { s.exEnabled = true; s.exAmount = 0.5f; s.trEnabled = true; s.trAmount = 0.4f }
            NIGHT -> { s.ldEnabled = true; s.ldStrength = 0.9f; s.cpEnabled = true; s.cpAmount = 0.6f }
        }
    }

    companion object {
        /**
         * Null or unknown input gives null.
         */
        fun from(raw: String?): MusicStyle? = entries.find { it.rawValue == raw }
    }
}
