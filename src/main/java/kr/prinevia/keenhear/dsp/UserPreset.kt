/*
 * Holds a saved user preset and converts it to and from JSON. toJSON writes the enum fields by
 * rawValue and hands the snapshot map to Snapshot. from reverses this, returning null instead of
 * throwing when a required field cannot be rebuilt.
 */
package kr.prinevia.keenhear.dsp

import java.util.UUID

import org.json.JSONObject

data class UserPreset(
    val id: UUID,
    var name: String,
    var content: ContentKind,
    var genre: String,
    var space: SpaceKind,
    var snapshot: Map<String, Any?>,
    var vsDistanceRatio: Float,
    var savedAt: Long,
) {
    /**
     * Joins the raw values of content and space and the genre with a middle dot.
     */
    val subtitle: String get() = "${content.rawValue} · $genre · ${space.rawValue}"

    fun toJSON(): JSONObject = JSONObject()
        .put("id", id.toString())
        .put("name", name)
        .put("content", content.rawValue)
        .put("genre", genre)
        .put("space", space.rawValue)
        .put("snapshot", Snapshot.toJSON(snapshot))
        .put("vsDistanceRatio", vsDistanceRatio.toDouble())
        .put("savedAt", savedAt)

    companion object {
        fun from(o: JSONObject): UserPreset? {
            // id, content, space and snapshot are required; if any is missing or unparseable, the
            // whole preset is rejected.
            val id = runCatching { UUID.fromString(o.optString("id")) }.getOrNull() ?: return null
            val content = ContentKind.from(o.optString("content")) ?: return null
            val space = SpaceKind.from(o.optString("space")) ?: return null
            val snap = o.optJSONObject("snapshot") ?: return null
            return UserPreset(
                id = id,
                name = o.optString("name", "내 설정"),
                content = content,
                genre = o.optString("genre", content.genres[0]),
                space = space,
                snapshot = Snapshot.fromJSON(snap),
                vsDistanceRatio = o.optDouble("vsDistanceRatio", 1.0).toFloat(),
                savedAt = o.optLong("savedAt", 0),
            )
        }
    }
}
