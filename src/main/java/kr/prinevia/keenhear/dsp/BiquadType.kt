package kr.prinevia.keenhear.dsp

/**
 * 설계되는 바이쿼드 필터 종류.
 *  - [LowPass]/[HighPass]: 차단 주파수 + (선택) Q
 *  - [Peaking]: 주파수/Q/dB 이득
 *  - [LowShelf]/[HighShelf]: 주파수/dB 이득 + (선택) Q
 *  - [BandPass]: 주파수/Q
 */
sealed class BiquadType {
    /**
     * f is in Hz. The default Q of 0.707 gives a Butterworth, maximally flat, response when no Q
     * is given.
     */
    data class LowPass(val f: Float, val q: Float = 0.707f) : BiquadType()
    data class HighPass(val f: Float, val q: Float = 0.707f) : BiquadType()
    data class Peaking(val f: Float, val q: Float, val db: Float) : BiquadType()
    data class LowShelf(val f: Float, val db: Float, val q: Float = 0.707f) : BiquadType()
    data class HighShelf(val f: Float, val db: Float, val q: Float = 0.707f) : BiquadType()
    data class BandPass(val f: Float, val q: Float) : BiquadType()
}
