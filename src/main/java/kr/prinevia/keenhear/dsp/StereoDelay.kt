package kr.prinevia.keenhear.dsp

/** interleaved 스테레오 버퍼를 [samples] 프레임만큼 지연시키는 링버퍼.
 *  samples==0 이면 process 는 아무것도 하지 않는다. 버퍼는 생성자에서 1회
 *  할당하며, process/reset 은 힙 할당 없음. */
class StereoDelay(
    /** 지연 길이(프레임). 0이면 process 전체 no-op. */
    val samples: Int,
) {
    /**
     * At least one frame, so samples == 0 still allocates a valid array.
     */
    private val ring = FloatArray(samples.coerceAtLeast(1) * 2)
    private var idx = 0

    /** L/R 두 채널을 samples 프레임만큼 지연해 돌려준다. 힙 할당 없음. */
    fun process(buf: FloatArray, frames: Int) {
        if (samples == 0) return
        for (n in 0 until frames) {
            val i = n * 2
            val dl = buf[i]; val dr = buf[i + 1]
            // The oldest frame is read before its slot is overwritten, so output lags input by
            // exactly samples frames. The first samples frames after reset are silence.
            buf[i] = ring[idx * 2]; buf[i + 1] = ring[idx * 2 + 1]
            ring[idx * 2] = dl; ring[idx * 2 + 1] = dr
            if (++idx == samples) idx = 0
        }
    }

    /** 링버퍼를 무음으로 비우고 위치를 처음으로 되돌린다. */
    fun reset() { ring.fill(0f); idx = 0 }
}
