/*
 * Convolves interleaved stereo audio with a 2x2 matrix of impulse responses, so each output
 * channel sums both inputs through its own filter, using uniformly partitioned overlap-save FFT
 * convolution. process gathers samples into fixed blocks. Each time a block fills, renderBlock
 * transforms the newest input into a ring of spectra, accumulate multiplies that history by a
 * slot's filter partitions, and the inverse transform's second half becomes the next output.
 * Filters live in several slots prepared by setSlot, and changing activeSlot crossfades the old
 * and new outputs over one block.
 */
package kr.prinevia.keenhear.dsp

// 4채널 (LL/LR/RL/RR) 파티션 FFT 컨볼루션.
class StereoMatrixConvolver(val taps: Int, val block: Int = 256, val slots: Int = 3) {
    private val fftN = block * 2
    private val fft = FFT(fftN)
    /**
     * Number of block-sized filter partitions, rounded up: taps 1000 with block 256 gives 4.
     */
    private val parts = (taps + block - 1) / block

    /**
     * Filter spectra indexed [slot][matrix entry][partition]. The entry is outCh * 2 + inCh, so in
     * the setSlot order LL, LR, RL, RR the first letter is the output channel and the second is
     * the input.
     */
    private val hRe = Array(slots) { Array(4) { Array(parts) { FloatArray(fftN) } } }
    private val hIm = Array(slots) { Array(4) { Array(parts) { FloatArray(fftN) } } }
    private val slotReady = BooleanArray(slots)

    /**
     * Ring of past input spectra per channel, with head marking the newest.
     */
    private val xRe = Array(2) { Array(parts) { FloatArray(fftN) } }
    private val xIm = Array(2) { Array(parts) { FloatArray(fftN) } }
    private var head = 0; private var pos = 0
    private val prevIn = Array(2) { FloatArray(block) }
    private val inBlock = Array(2) { FloatArray(block) }
    private val outBlock = Array(2) { FloatArray(block) }

    @Volatile var activeSlot = 0
    private var lastSlot = 0

    private val accRe = Array(2) { FloatArray(fftN) }; private val accIm = Array(2) { FloatArray(fftN) }
    private val xfRe = Array(2) { FloatArray(fftN) }; private val xfIm = Array(2) { FloatArray(fftN) }
    private val tmpRe = FloatArray(fftN); private val tmpIm = FloatArray(fftN)

    val latency get() = block

    fun setSlot(slot: Int, hLL: FloatArray, hLR: FloatArray, hRL: FloatArray, hRR: FloatArray) {
        val hs = arrayOf(hLL, hLR, hRL, hRR)
        val re = FloatArray(fftN); val im = FloatArray(fftN); val f = FFT(fftN)
        for (c in 0 until 4) {
            val h = hs[c]
            for (p in 0 until parts) {
                re.fill(0f); im.fill(0f)
                // Taps beyond parts * block are ignored. A short response leaves later partitions
                // zero, and each partition is zero-padded to fftN.
                val off = p * block; val m = minOf(block, h.size - off)
                if (m > 0) System.arraycopy(h, off, re, 0, m)
                f.forward(re, im)
                System.arraycopy(re, 0, hRe[slot][c][p], 0, fftN)
                System.arraycopy(im, 0, hIm[slot][c][p], 0, fftN)
            }
        }
        slotReady[slot] = true
    }

    fun isReady(slot: Int) = slotReady[slot]

    fun reset() {
        for (c in 0 until 2) {
            for (p in 0 until parts) { xRe[c][p].fill(0f); xIm[c][p].fill(0f) }
            prevIn[c].fill(0f); inBlock[c].fill(0f); outBlock[c].fill(0f)
        }
        // Syncing lastSlot means the first block after a reset does not crossfade.
        pos = 0; head = 0; lastSlot = activeSlot
    }

    /**
     * Works in place on interleaved stereo. Each input sample is stored and replaced by output
     * rendered from the previous block at the same position, which gives exactly block samples of
     * delay; pos carries partial blocks between calls.
     */
    fun process(buf: FloatArray, frames: Int) {
        var i = 0
        while (i < frames) {
            val m = minOf(block - pos, frames - i)
            for (k in 0 until m) {
                val base = (i + k) * 2
                inBlock[0][pos + k] = buf[base]
                inBlock[1][pos + k] = buf[base + 1]
                buf[base] = outBlock[0][pos + k]
                buf[base + 1] = outBlock[1][pos + k]
            }
            pos += m; i += m
            if (pos == block) { renderBlock(); pos = 0 }
        }
    }

    private fun renderBlock() {
        // Advancing before writing makes head the newest spectrum, which accumulate pairs with
        // partition 0.
        head = (head + 1) % parts
        for (c in 0 until 2) {
            val re = xRe[c][head]; val im = xIm[c][head]
            // Overlap-save input is the previous block followed by the current one, so the wrapped
            // half of the circular result can be discarded.
            System.arraycopy(prevIn[c], 0, re, 0, block)
            System.arraycopy(inBlock[c], 0, re, block, block)
            im.fill(0f); fft.forward(re, im)
            System.arraycopy(inBlock[c], 0, prevIn[c], 0, block)
        }
        val slot = activeSlot
        // Outputs silence while the chosen slot has no filters. lastSlot keeps its value, so the
        // switch crossfades once both slots are ready.
        if (!slotReady[slot]) { outBlock[0].fill(0f); outBlock[1].fill(0f); return }
        accumulate(slot, accRe, accIm)
        if (slot != lastSlot && slotReady[lastSlot]) {
            accumulate(lastSlot, xfRe, xfIm)
            for (c in 0 until 2) {
                fft.inverse(accRe[c], accIm[c]); fft.inverse(xfRe[c], xfIm[c])
                val o = outBlock[c]; val a = accRe[c]; val b = xfRe[c]
                for (j in 0 until block) {
                    // Linear ramp from old to new: with block 256, t is 1/256 at j = 0 and exactly
                    // 1 at the last sample.
                    val t = (j + 1f) / block
                    o[j] = b[block + j] + (a[block + j] - b[block + j]) * t
                }
            }
        } else {
            // Only the second half of the inverse is a valid linear convolution.
            for (c in 0 until 2) { fft.inverse(accRe[c], accIm[c]); System.arraycopy(accRe[c], block, outBlock[c], 0, block) }
        }
        lastSlot = slot
    }

    private fun accumulate(s: Int, outRe: Array<FloatArray>, outIm: Array<FloatArray>) {
        for (outCh in 0 until 2) {
            val yr = outRe[outCh]; val yi = outIm[outCh]
            yr.fill(0f); yi.fill(0f)
            for (inCh in 0 until 2) {
                val hIdx = outCh * 2 + inCh
                for (p in 0 until parts) {
                    // The double modulo keeps the index non-negative: with parts 4, head 1 and p
                    // 3, the first remainder is -2, which becomes 2.
                    val xp = ((head - p) % parts + parts) % parts
                    val xr = xRe[inCh][xp]; val xi = xIm[inCh][xp]
                    val hr = hRe[s][hIdx][p]; val hi = hIm[s][hIdx][p]
                    for (k in 0 until fftN) {
                        yr[k] += xr[k] * hr[k] - xi[k] * hi[k]
                        yi[k] += xr[k] * hi[k] + xi[k] * hr[k]
                    }
                }
            }
        }
    }
}
