/*
 * Holds a named, ordered list of track identifiers and round-trips it through JSON with toJSON and
 * from.
 */
package kr.prinevia.keenhear.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 사용자 플레이리스트 — trackIDs 는 트랙 식별자 목록.
 */
data class Playlist(
    val id: UUID,
    val name: String,
    val trackIDs: List<String>,
    val createdAt: Long,
) {
    fun toJSON(): JSONObject = JSONObject()
        .put("id", id.toString())
        .put("name", name)
        .put("trackIDs", JSONArray(trackIDs))
        .put("createdAt", createdAt)

    companion object {
        // Returns null when id is missing or not a valid UUID; otherwise a missing name becomes
        // "재생목록", missing trackIDs an empty list, and a missing createdAt 0.
        fun from(o: JSONObject): Playlist? {
            val id = runCatching { UUID.fromString(o.getString("id")) }.getOrNull() ?: return null
            val arr = o.optJSONArray("trackIDs") ?: JSONArray()
            return Playlist(
                id = id,
                name = o.optString("name", "재생목록"),
                trackIDs = (0 until arr.length()).map(arr::getString),
                createdAt = o.optLong("createdAt"),
            )
        }
    }
}
