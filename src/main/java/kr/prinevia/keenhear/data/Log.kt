/*
 * Sends each message to logcat and, once init has set a file, also appends it to that file with a
 * timestamp; before init, only logcat gets it.
 */
package kr.prinevia.keenhear.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 파일 로깅 + logcat 동시.
 */
object Log {
    private var logFile: File? = null
    private const val maxBytes = 2_000_000L
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(ctx: Context) { logFile = File(ctx.filesDir, "Keenhear.log") }

    @Synchronized
    fun p(msg: String) {
        android.util.Log.i("Keenhear", msg)
        val f = logFile ?: return
        try {
            // Past 2,000,000 bytes, the file is rewritten to its last 500,000 characters before
            // the append, and any file error is swallowed.
            if (f.length() > maxBytes) {
                val tail = f.readText().takeLast(500_000)
                f.writeText(tail)
            }
            f.appendText("${fmt.format(Date())} $msg\n")
        } catch (_: Exception) {}
    }

    val file: File? get() = logFile

    /** 로그 파일의 마지막 chars 글자. */
    fun tail(chars: Int = 6000): String =
        try { logFile?.readText()?.takeLast(chars) ?: "" } catch (_: Exception) { "" }
}
