package kr.prinevia.keenhear.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 다중 파일 import 큐. 등록된 파일들을 단일 워커로 하나씩 처리하고,
 * 파일별 실패를 보존한다. 공유 싱글톤으로 쓴다.
 */
class ImportManager private constructor() {
    companion object { val shared = ImportManager() }

    data class Job(val id: UUID, val name: String, val error: String?)

    /** 진행·실패 중인 작업 목록 (Compose 상태). */
    var active by mutableStateOf(listOf<Job>()); private set
    /** 마지막 가져오기 오류 (성공 시 초기화). */
    var lastError by mutableStateOf<String?>(null); private set

    private val executor = Executors.newSingleThreadExecutor()  // 단일 워커 = 직렬 처리
    private val main = Handler(Looper.getMainLooper())
    /** 처리 중인 Uri — 완료 전 동일 Uri 재등록 중복 방지. */
    private val inFlight = HashSet<String>()

    fun enqueue(ctx: Context, uris: List<Uri>) {
        val app = ctx.applicationContext
        for (uri in uris) {
            val key = uri.toString()
            // Skips a Uri that is already queued or running. It becomes accepted again once its
            // run finishes.
            if (!inFlight.add(key)) continue
            val job = Job(UUID.randomUUID(),
                uri.lastPathSegment?.substringAfterLast('/') ?: key, null)
            active = active + job
            executor.execute {
                try {
                    Library.shared.importUri(app, uri)
                    // On success the job leaves the list and any earlier error is cleared.
                    main.post { active = active.filterNot { it.id == job.id }; lastError = null }
                } catch (e: Exception) {
                    Log.p("import failed ${job.name}: $e")
                    // A failed job stays listed with its message until dismiss removes it.
                    val msg = e.localizedMessage ?: e.toString()
                    main.post { active = active.map { if (it.id == job.id) it.copy(error = msg) else it }; lastError = msg }
                } finally {
                    // Runs on success and failure alike, and on the main looper like the state
                    // updates.
                    main.post { inFlight.remove(key) }
                }
            }
        }
    }

    fun dismiss(id: UUID) { active = active.filterNot { it.id == id } }
}
