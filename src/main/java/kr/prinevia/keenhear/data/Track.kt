/*
 * Holds the metadata of one stored media item and round-trips it through a JSONObject. toJSON
 * writes all nine fields, storing a missing bitrate as JSONObject.NULL, and from reads them back,
 * requiring id and fileName while defaulting the rest; durationText renders duration through hms.
 */
package kr.prinevia.keenhear.data

import java.util.Locale
import org.json.JSONObject

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val duration: Double,
    val fileName: String,
    val addedAt: Long,
    val sizeBytes: Long,
    val bitrateKbps: Int?,
    val isVideo: Boolean
) {
    fun toJSON(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("artist", artist)
            .put("duration", duration)
            .put("fileName", fileName)
            .put("addedAt", addedAt)
            .put("sizeBytes", sizeBytes)
            .put("bitrateKbps", bitrateKbps ?: JSONObject.NULL)
            .put("isVideo", isVideo)

    val durationText: String get() = hms(duration)

    companion object {
        // getString throws JSONException when id or fileName is absent; isNull is true for both a
        // missing key and a JSON null, so either one yields a null bitrate.
        fun from(o: JSONObject): Track = Track(
            id = o.getString("id"),
            title = o.optString("title", ""),
            artist = o.optString("artist", ""),
            duration = o.optDouble("duration", 0.0),
            fileName = o.getString("fileName"),
            addedAt = o.optLong("addedAt", 0L),
            sizeBytes = o.optLong("sizeBytes", 0L),
            bitrateKbps = if (o.isNull("bitrateKbps")) null else o.optInt("bitrateKbps"),
            isVideo = o.optBoolean("isVideo", false)
        )

        /** 초 단위 길이를 시:분:초(또는 분:초) 문자열로 포맷. */
        fun hms(s: Double): String {
            if (s.isNaN() || s.isInfinite() || s < 0) return "-:--"
            // Rounds before splitting: 3725.4 s becomes 3725, giving h=1, m=2, sec=5 and
            // "1:02:05"; 59.6 s rounds to 60 and prints "1:00".
            val t = Math.round(s).toInt()
            val h = t / 3600
            val m = (t % 3600) / 60
            val sec = t % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
            else String.format(Locale.US, "%d:%02d", m, sec)
        }
    }
}
