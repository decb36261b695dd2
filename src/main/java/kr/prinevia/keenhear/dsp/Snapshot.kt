package kr.prinevia.keenhear.dsp

import org.json.JSONArray
import org.json.JSONObject

// MARK: - 스냅샷 변환 (타입 태그 없는 깔끔한 JSON)

object Snapshot {
    // 설정 맵을 JSON으로 변환. 리스트는 double 배열로, Float는 double로 기록.
    fun toJSON(m: Map<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((k, v) in m) when (v) {
            is List<*> -> {
                val array = JSONArray()
                // Every element must be a Number, otherwise the cast throws.
                for (e in v) array.put((e as Number).toDouble())
                o.put(k, array)
            }
            is Float -> o.put(k, v.toDouble())
            else -> o.put(k, v)
        }
        return o
    }

    fun fromJSON(o: JSONObject): Map<String, Any> {
        val m = HashMap<String, Any>()
        for (k in o.keys()) {
            // Lists always come back as List<Double>, and a Float written by toJSON is not read
            // back as Float.
            when (val v = o.get(k)) {
                is JSONArray -> m[k] = (0 until v.length()).map { v.getDouble(it) }
                else -> m[k] = v
            }
        }
        return m
    }
}
