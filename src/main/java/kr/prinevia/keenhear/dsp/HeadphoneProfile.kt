/*
 * Models a headphone correction profile as a preamp plus parametric filters, and converts it to
 * and from JSON. `biquads` is recomputed on each read: LSC maps to a low shelf, HSC to a high
 * shelf, and any other type code to a peaking filter. `from` reads one object with defaults, and
 * `list` parses a JSON array of them.
 */
package kr.prinevia.keenhear.dsp

import org.json.JSONArray
import org.json.JSONObject

/**
 * 이어폰 주파수 응답 프로파일 — AutoEq 결과 모델.
 * 파라메트릭 필터를 biquad 체인으로 변환해 보정에 사용.
 */
class HeadphoneProfile(
    val id: String,          // "manufacturer/model"
    val name: String,        // 표시용
    val kind: String,        // in-ear, over-ear …
    val source: String,      // 측정 출처
    val preamp: Float,       // dB
    val filters: List<Filter>,
) {
    /**
     * `t` is the type code, `f` the frequency in Hz, `g` the gain in dB and `q` the Q value.
     */
    class Filter(val t: String, val f: Float, val g: Float, val q: Float) {
        fun toJSON(): JSONObject = JSONObject().put("t", t).put("f", f.toDouble())
            .put("g", g.toDouble()).put("q", q.toDouble())
    }

    /** 파라메트릭 필터 → biquad 체인. */
    val biquads: List<BiquadType> get() = filters.map { fl ->
        when (fl.t) {
            "LSC" -> BiquadType.LowShelf(fl.f, fl.g, fl.q)
            "HSC" -> BiquadType.HighShelf(fl.f, fl.g, fl.q)
            else  -> BiquadType.Peaking(fl.f, fl.q, fl.g) // PK
        }
    }

    fun toJSON(): JSONObject {
        val arr = JSONArray()
        filters.forEach { arr.put(it.toJSON()) }
        return JSONObject().put("id", id).put("name", name).put("kind", kind)
            .put("source", source).put("preamp", preamp.toDouble()).put("filters", arr)
    }
    /**
     * Equality and hashing use only the id, so profiles with the same id but different filters
     * count as duplicates in sets and maps.
     */
    override fun equals(other: Any?): Boolean = other is HeadphoneProfile && other.id == id
    override fun hashCode(): Int = id.hashCode()

    companion object {
        fun from(o: JSONObject): HeadphoneProfile? {
            // A missing or empty id rejects the entry, and `list` then drops it.
            val id = o.optString("id", ""); if (id.isEmpty()) return null
            // A missing filters array gives a profile with no filters, unlike `HeadphoneDB.parse`,
            // which rejects that case.
            val fa = o.optJSONArray("filters") ?: JSONArray()
            val filters = (0 until fa.length()).map { i ->
                val f = fa.getJSONObject(i)
                // Defaults are PK, 1000 Hz, 0 dB and Q 0.707, so a filter missing its gain has no
                // effect.
                Filter(f.optString("t", "PK"), f.optDouble("f", 1000.0).toFloat(),
                       f.optDouble("g", 0.0).toFloat(), f.optDouble("q", 0.707).toFloat())
            }
            return HeadphoneProfile(
                id, o.optString("name", id), o.optString("kind", ""),
                o.optString("source", ""), o.optDouble("preamp", 0.0).toFloat(), filters
            )
        }
        fun list(json: String): List<HeadphoneProfile> {
            // Malformed JSON, or an element that is not an object, makes org.json throw
            // JSONException.
            val a = JSONArray(json)
            return (0 until a.length()).mapNotNull { from(a.getJSONObject(it)) }
        }
    }
}
