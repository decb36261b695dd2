package kr.prinevia.keenhear.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 베타 만료 가드. 만료 WARN_DAYS 일 전부터 경고(warning).
 */
object Beta {
    /** 베타 만료 시각 (epoch ms) */
    val expiresAt: Long = 1801459681588L
    const val DOWNLOAD_URL = "https://app-downloads.example/download"
    const val WARN_DAYS = 14

    /** 만료 여부 — Compose 상태. */
    var expired by mutableStateOf(false); private set
    /** 만료까지 남은 일수. */
    var daysLeft by mutableStateOf(Int.MAX_VALUE); private set

    private const val DAY_MS = 24L * 3600 * 1000
    private var ctx: Context? = null

    fun init(context: Context) {
        ctx = context.applicationContext
        refresh()
    }

    /** 지금까지 본 가장 늦은 시각(maxSeen)을 기준으로 만료를 판정한다. */
    fun refresh(): Boolean {
        // Before init there is no context, so the last computed state is returned unchanged.
        val c = ctx ?: return expired
        val p = c.getSharedPreferences("beta", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Judging by the latest time ever seen means moving the device clock back cannot undo
        // expiry.
        val maxSeen = maxOf(now, p.getLong("maxSeen", 0L))
        if (now > p.getLong("maxSeen", 0L)) p.edit().putLong("maxSeen", now).apply()
        val wasExpired = expired
        expired = maxSeen > expiresAt
        // Ceiling division: 1 ms left gives 1 day and 86,400,001 ms gives 2. Once past expiry, the
        // value is clamped to 0.
        daysLeft = (((expiresAt - maxSeen) + DAY_MS - 1) / DAY_MS).toInt().coerceAtLeast(0)
        // Logs only on the transition to expired, not on every refresh.
        if (expired && !wasExpired) Log.p("beta build expired (${expiresText})")
        return expired
    }

    /** 만료 14일 전부터 경고. */
    val warning: Boolean get() = !expired && daysLeft <= WARN_DAYS

    val expiresText: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiresAt))
}
