/*
 * Loads pairs of 512-float impulse responses per azimuth from a packed asset once, on first access
 * of all, and exposes them as a list. Any failure yields an empty list, and because lazy caches
 * that result, the asset is not read again in this process.
 */
package kr.prinevia.keenhear.dsp

import kr.prinevia.keenhear.KeenhearApp
import kr.prinevia.keenhear.data.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * HRTF 측정값 — MIT KEMAR HRTF, Gardner & Martin, MIT Media Lab 1994.
 *
 * Asset `hrtf_kemar.bin`: MIT KEMAR normal pinna, elevation 0, 44.1 kHz. Raw little-endian
 * float32; for each azimuth 10..90 step 5 (ascending), 512 ipsi floats then 512 contra floats.
 */
object HRTFData {
    private const val taps = 512
    /**
     * 17 azimuths (10, 15, …, 90); this list fixes both the expected file size and the read order.
     */
    private val azimuthList = (10..90 step 5).toList()

    class Measurement(val azimuth: Int, val ipsi: FloatArray, val contra: FloatArray)

    /** 첫 사용 시 로드. 파일이 없거나 읽을 수 없으면 빈 목록. */
    val all: List<Measurement> by lazy { load() }

    val azimuths: List<Int> by lazy { all.map { it.azimuth } }

    private fun load(): List<Measurement> = try {
        val bytes = KeenhearApp.instance.assets.open("hrtf_kemar.bin").use { it.readBytes() }
        // 17 × 512 floats × 2 ears × 4 bytes = 69,632 bytes; any other size throws, which lands in
        // the catch below.
        require(bytes.size == azimuthList.size * taps * 2 * 4) { "size ${bytes.size}" }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        azimuthList.map { az ->
            val ipsi = FloatArray(taps).also { buf.get(it) }
            val contra = FloatArray(taps).also { buf.get(it) }
            Measurement(az, ipsi, contra)
        }
    } catch (e: Exception) {
        // lateinit instance 미초기화(UninitializedPropertyAccessException) 포함
        Log.p("hrtf_kemar.bin missing or unreadable: $e")
        emptyList()
    }
}
