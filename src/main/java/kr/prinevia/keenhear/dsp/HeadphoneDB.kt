/*
 * Keeps the built-in and user-added headphone profiles in one process-wide object, finds them by
 * id, and builds custom profiles from AutoEq parametric text. Assigning `custom` stores the list
 * and then calls `onCustomChanged` with it. `all` puts custom entries first, so a custom profile
 * shadows a built-in one with the same id.
 */
package kr.prinevia.keenhear.dsp

/** 내장 + 사용자 추가 프로파일 목록. */
object HeadphoneDB {
    @Volatile var builtin: List<HeadphoneProfile> = emptyList()
    @Volatile var custom: List<HeadphoneProfile> = emptyList()
        set(value) {
            field = value
            // Runs on the assigning thread after the field is written; nothing happens if no
            // listener is set.
            onCustomChanged?.invoke(value)
        }
    var onCustomChanged: ((List<HeadphoneProfile>) -> Unit)? = null

    val all: List<HeadphoneProfile> get() = custom + builtin

    /**
     * An empty id always yields null without searching.
     */
    fun profile(id: String): HeadphoneProfile? =
        if (id.isEmpty()) null else all.firstOrNull { it.id == id }

    // "Filter 1: ON PK Fc 20 Hz Gain -2.3 dB Q 1.00"
    private val filterRe = Regex("""Filter\s+\d+:\s+ON\s+(PK|LSC|HSC|LS|HS)\s+Fc\s+([\d.]+)\s+Hz\s+Gain\s+([-+]?[\d.]+)\s+dB(?:\s+Q\s+([\d.]+))?""")
    private val preRe = Regex("""Preamp:\s*(-?[\d.]+)\s*dB""")

    /** AutoEq ParametricEQ.txt 텍스트 → 커스텀 프로파일 (이름 = name). */
    fun parse(autoEqText: String, name: String): HeadphoneProfile? {
        // With no Preamp line the preamp is 0 dB.
        val pre = preRe.find(autoEqText)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
        // For example, "Filter 2: ON LS Fc 105 Hz Gain 5.5 dB" becomes LSC, 105, 5.5 with the
        // default Q of 0.707. A number like "1.2.3" fails `toFloatOrNull` and becomes 0 (or 0.707
        // for Q).
        val filters = filterRe.findAll(autoEqText).map { m ->
            val t = when (m.groupValues[1]) {
                "LS" -> "LSC"; "HS" -> "HSC"; else -> m.groupValues[1]
            }
            HeadphoneProfile.Filter(
                t = t,
                f = m.groupValues[2].toFloatOrNull() ?: 0f,
                g = m.groupValues[3].toFloatOrNull() ?: 0f,
                q = m.groupValues[4].toFloatOrNull() ?: 0.707f,
            )
        }.toList()
        // Text with no matching filter line gives null rather than an empty profile.
        if (filters.isEmpty()) return null
        // The id is "custom/" plus the name, so importing the same name twice gives profiles that
        // compare equal.
        return HeadphoneProfile("custom/$name", name, "custom", "import", pre, filters)
    }
}
