/*
 * Converts 16-bit mono or stereo PCM to interleaved float stereo, runs it through the effect chain
 * in blocks, and writes 16-bit stereo back. onConfigure records the channel count and sample rate
 * and configures the chain, and queueInput relies on those values for every buffer. onFlush resets
 * the chain's filter states.
 */
package kr.prinevia.keenhear.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kr.prinevia.keenhear.dsp.EffectChain

/**
 * 미디어3 오디오 파이프라인에 꽂히는 실시간 DSP 프로세서.
 * 16비트 PCM ↔ float 변환, 스테레오 인터리브 처리.
 */
@androidx.media3.common.util.UnstableApi
class DspAudioProcessor : BaseAudioProcessor() {

    val chain = EffectChain()

    /**
     * Caps each block so that scratch, holding two floats per frame, is never overrun whatever the
     * input buffer size.
     */
    private val maxFrames = 4096
    private val scratch = FloatArray(maxFrames * 2)
    private var inChannels = 2
    private var sampleRate = 48000

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        if (inputAudioFormat.channelCount != 1 && inputAudioFormat.channelCount != 2) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        inChannels = inputAudioFormat.channelCount
        sampleRate = inputAudioFormat.sampleRate
        chain.configure(sampleRate.toDouble())
        // The output is always stereo, so mono input is copied to both channels in queueInput.
        return AudioProcessor.AudioFormat(sampleRate, 2, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // Each sample takes two bytes, so 4000 bytes of stereo input give 1000 frames; the output
        // is sized for two channels of two bytes each.
        val inFrames = inputBuffer.remaining() / (inChannels * 2)
        if (inFrames == 0) return
        val outBuf: ByteBuffer = replaceOutputBuffer(inFrames * 2 * 2)

        var consumed = 0
        while (consumed < inFrames) {
            // For example, 10000 frames are processed as 4096, 4096 and 1808.
            val chunk = minOf(maxFrames, inFrames - consumed)
            if (inChannels == 2) {
                for (i in 0 until chunk) {
                    scratch[i * 2] = inputBuffer.short / 32768f
                    scratch[i * 2 + 1] = inputBuffer.short / 32768f
                }
            } else {
                for (i in 0 until chunk) {
                    val s = inputBuffer.short / 32768f
                    scratch[i * 2] = s
                    scratch[i * 2 + 1] = s
                }
            }
            chain.process(scratch, chunk)
            var i = 0
            while (i < chunk * 2) {
                // Scaling by 32767 and clamping keeps samples beyond ±1.0 from wrapping when cast
                // to Short.
                val s = scratch[i] * 32767f
                outBuf.putShort(when {
                    s > 32767f -> 32767
                    s < -32768f -> -32768
                    else -> s.toInt()
                }.toShort())
                i++
            }
            consumed += chunk
        }
        // flip makes the bytes just written readable by the next stage of the pipeline.
        outBuf.flip()
    }

    override fun onFlush() {
        chain.resetStates()
    }

    override fun isActive(): Boolean = true
}
