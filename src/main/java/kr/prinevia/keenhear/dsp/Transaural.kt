/*
 * Builds and runs a stereo crosstalk canceller. configure clamps the parameters and decides when a
 * new filter design is needed. It then runs a Design, inline or on a single background thread. The
 * Design inverts a modelled speaker-to-ear plant per frequency bin, turns the result into four
 * windowed FIRs, writes them into a non-active convolver slot, and then makes that slot active.
 * Generation numbers stop superseded designs from being published. process filters interleaved
 * stereo in place, and does nothing until the active slot reports ready.
 */
package kr.prinevia.keenhear.dsp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.*

/**
 * 트랜스오럴 크로스토크 소거(XTC).
 * 스피커·청취자 기하와 구형 머리 모델로 2x2 플랜트를 만들고, 규제 역행렬로 4개의 FIR을 설계해
 * [StereoMatrixConvolver]의 3슬롯 중 비어 있는 슬롯에 올린 뒤 활성 슬롯을 교체한다.
 */
class Transaural(private val maxBlock: Int = 4096) {

    // Replaced whenever the sample rate changes. It is volatile because the audio thread, the
    // caller of configure and the design thread all read it.
    @Volatile private var conv: StereoMatrixConvolver? = null
    private var designGeneration = 0
    // Set true only by a design job whose generation still matches. It is cleared by allocate and
    // by any parameter change.
    private var designed = false   // 현재 컨볼버에 설계가 발행됐는지
    @Volatile var isEnabled = false; private set
    /** true면 설계를 백그라운드 스레드 대신 [configure] 호출 스레드에서 바로 실행. */
    var synchronousDesign = false
    // Bumped on parameter change, on reallocation and on each design request. A job compares its
    // own number against this before and after it runs.
    @Volatile private var wantedGeneration = 0   // 최신 설계 요청 번호; 낡은 설계 결과는 버린다
    var sampleRate = 48_000.0; private set
    var taps = 1024; private set
    var params = TransauralParams(); private set

    data class DesignReport(
        val xtcAt300DB: Float = 0f, val xtcAt1kDB: Float = 0f, val xtcAt3kDB: Float = 0f,
        val monoRippleDB: Float = 0f, val hardPanDipDB: Float = 0f,
        val maxChannelGainDB: Float = 0f, val peakGainDB: Float = 0f, val spanDegrees: Float = 0f,
        val itdMicros: Float = 0f
    )

    @Volatile var report = DesignReport(); private set

    // Design delays every filter by taps/2 samples, so at 48 kHz with 1024 taps this is 512 plus
    // the convolver's own latency.
    val latencySamples: Int get() = taps / 2 + (conv?.latency ?: 0) // 대칭 링잉 선행 지연 보상

    // 백그라운드 설계 스레드
    private val designer: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "xtc-design").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 } }

    // Kotlin runs initialisers in declaration order, so taps is already set here. allocate touches
    // only fields declared above this line.
    init { allocate() }

    // Holds up to maxBlock interleaved stereo frames, which is two floats per frame.
    private val chunk = FloatArray(maxBlock * 2)
    // -1 means no spare slot has been handed out yet.
    private var lastSpare = -1

    // A null argument keeps the current value. Only changes that affect the filters trigger a
    // redesign.
    fun configure(sampleRate: Double? = null, enabled: Boolean? = null, params: TransauralParams? = null) {
        val sr = sampleRate ?: this.sampleRate
        val en = enabled ?: isEnabled
        val base = params ?: this.params
        val strength = base.strength.coerceIn(0f, 1f)
        // Clamps maxBoostDB to [0, 20], strength to [0, 1], and lowHz to at least 20 Hz.
        var p = base.copy(maxBoostDB = base.maxBoostDB.coerceIn(0f, 20f), strength = strength, lowHz = base.lowHz.coerceAtLeast(20f))
        // For example, lowHz 200 with highHz 250 raises highHz to 300.
        p = p.copy(highHz = max(p.lowHz * 1.5f, p.highHz)) // [low, high] 대역 불변식
        val sameRate = sr == this.sampleRate
        if (!sameRate) {
            this.sampleRate = sr
            // For example, 96 kHz gets 2048 taps, while 44.1 or 48 kHz gets 1024.
            taps = if (sr > 50_000.0) 2048 else 1024
            // The new convolver starts with empty slots, so a redesign is forced below.
            allocate()
        }
        isEnabled = en
        // New params are kept even while disabled; the next enable then designs from them.
        if (p != this.params) { this.params = p; designed = false; wantedGeneration++ }
        if (en && (!sameRate || !designed)) {
            // This makes any job still queued or running drop its result.
            wantedGeneration++
            val gen = wantedGeneration
            val c = conv ?: return
            // Writing into a non-active slot lets audio keep running on the current filters while
            // the new design is computed.
            val slot = spareSlot(c)
            // The design captures the parameters, rate and tap count at request time, so later
            // configure calls don't affect it.
            val design = Design(p, this.sampleRate, taps)
            val job = Runnable {
                // The first check skips work superseded before it starts. The second check stops a
                // job superseded mid-run from publishing its report or switching slots.
                if (gen == wantedGeneration) {
                    val r = design.run(c, slot)
                    if (gen == wantedGeneration) {
                        report = r
                        designed = true
                        c.activeSlot = slot
                    }
                }
            }
            // When synchronous, the slot switch has already happened by the time configure
            // returns.
            if (synchronousDesign) job.run() else designer.execute(job)
        }
    }

    fun resetState() {
        conv?.reset()
    }

    fun process(buf: FloatArray, frames: Int, channels: Int) {
        // The buffer is interleaved stereo, filtered in place. Any other channel count passes
        // through untouched.
        if (!isEnabled || channels != 2) return
        val c = conv ?: return; if (!c.isReady(c.activeSlot)) return
        var off = 0
        while (off < frames) {
            val n = (frames - off).coerceAtMost(maxBlock)
            // For example, with maxBlock 4096, 10000 frames go through chunk as 4096, 4096 and
            // 1808. A buffer that fits in one block is processed directly.
            if (off == 0 && n == frames) { c.process(buf, n) }
            else { System.arraycopy(buf, off * 2, chunk, 0, n * 2); c.process(chunk, n); System.arraycopy(chunk, 0, buf, off * 2, n * 2) }
            off += n
        }
    }

    // Bumping the generation discards a design still running for the previous convolver.
    private fun allocate() { conv = StereoMatrixConvolver(taps, 256, 3); designed = false; wantedGeneration++ }

    // Picks the first slot that is neither active nor the previous spare. For example, with 3
    // slots, active 0 and lastSpare 1, it returns 2. The modulo fallback applies only when no such
    // slot exists.
    private fun spareSlot(c: StereoMatrixConvolver): Int {
        val active = c.activeSlot
        val spare = (0 until c.slots).firstOrNull { it != active && it != lastSpare } ?: ((active + 1) % c.slots)
        lastSpare = spare; return spare   // 연속 두 번의 갱신이 같은 슬롯을 쓰지 않게
    }

    private class Complex(val re: Double, val im: Double) {
        operator fun plus(o: Complex) = Complex(re + o.re, im + o.im)
        operator fun minus(o: Complex) = Complex(re - o.re, im - o.im)
        operator fun times(o: Complex) = Complex(re * o.re - im * o.im, re * o.im + im * o.re)
        operator fun times(x: Double) = Complex(re * x, im * x)
        val conj get() = Complex(re, -im)
        val abs2 get() = re * re + im * im
        companion object { val zero = Complex(0.0, 0.0); val one = Complex(1.0, 0.0); fun expj(t: Double) = Complex(cos(t), sin(t)) }
    }

    private class Design(val p: TransauralParams, val sampleRate: Double, val n: Int) {

        /**
         * Evaluates the filter matrix on the half+1 non-negative bins of a 2n-point grid,
         * inverse-transforms it to n taps, loads the slot and measures the result.
         */
        fun run(conv: StereoMatrixConvolver, slot: Int): DesignReport {
            val fftN = n * 2
            val half = fftN / 2
            // Converts the boost limit to linear, so 20 dB gives 10.
            val gamma = 10.0.pow(p.maxBoostDB / 20.0)
            val geo = solveGeometry(p.geometry)
            val a = p.geometry.headRadius.toDouble()
            val strength = p.strength.toDouble()
            val delaySamples = (n / 2).toDouble()   // 선형위상 지연(n/2 샘플)
            val perBin = p.regularisation == Regularisation.PER_BIN
            val re = Array(4) { DoubleArray(half + 1) }
            val im = Array(4) { DoubleArray(half + 1) }
            var peakChannel = 0.0
            var peakGain = 0.0
            for (k in 0..half) {
                // For example, at 48 kHz with n = 1024, bins are 48000/2048 ≈ 23.4 Hz apart.
                val f = sampleRate * k / fftN
                val w = 2 * PI * f
                val plant = plant(geo, a, w)
                val inv = regularisedInverse(plant, gamma, perBin)
                val wt = bandWeight(f, p.lowHz.toDouble(), p.highHz.toDouble()) * strength
                val mk = makeup(plant)
                // A linear-phase ramp centres the impulse response in the n-tap window, so its
                // pre-ringing is kept rather than wrapped.
                val ramp = Complex.expj(-w * delaySamples / sampleRate)
                for (i in 0 until 2) {
                    for (j in 0 until 2) {
                        val id = if (i == j) Complex.one else Complex.zero
                        // With a weight of 1 the filter is the full inverse with makeup gain. With
                        // 0 it is pass-through. strength scales the weight everywhere.
                        val h = inv[i][j] * (mk * wt) + id * (1 - wt)   // 대역 밖은 항등으로 블렌드
                        val hd = h * ramp
                        re[i * 2 + j][k] = hd.re
                        im[i * 2 + j][k] = hd.im
                        // Tracks the largest squared magnitude of any single matrix element,
                        // excluding the delay ramp.
                        peakGain = max(peakGain, h.abs2)
                    }
                }
                // 가중된 역행렬의 최대 특이값 제곱
                val wt2 = wt * wt
                // These are the entries of the Hermitian matrix inv^H inv scaled by wt². Its
                // largest eigenvalue is tr/2 + sqrt(tr²/4 − det).
                val g11 = (inv[0][0].abs2 + inv[1][0].abs2) * wt2
                val g22 = (inv[0][1].abs2 + inv[1][1].abs2) * wt2
                val g12 = (inv[0][0].conj * inv[0][1] + inv[1][0].conj * inv[1][1]) * wt2
                val tr = g11 + g22
                peakChannel = max(peakChannel, tr / 2 + sqrt(max(0.0, tr * tr / 4 - (g11 * g22 - g12.abs2))))
            }

            // Cosine and sine tables for every multiple of 2π/fftN, indexed by k·t mod fftN.
            val cosT = DoubleArray(fftN) { cos(2 * PI * it / fftN) }
            val sinT = DoubleArray(fftN) { sin(2 * PI * it / fftN) }

            // 양끝 n/8 구간 raised-cosine 페이드
            val fade = n / 8
            // For n = 1024 the fade spans 128 samples at each end.
            val win = DoubleArray(n) { 1.0 }
            for (t in 0 until fade) {
                val v = 0.5 - cos(t * PI / fade) * 0.5
                win[t] = v
                win[n - 1 - t] = v
            }

            // 켤레대칭 스펙트럼의 실수 역 DFT
            val fir = Array(4) { FloatArray(n) }
            for (ch in 0 until 4) {
                val hr = re[ch]; val hi = im[ch]; val out = fir[ch]
                for (t in 0 until n) {
                    // The DC and Nyquist bins appear once, and their imaginary parts are ignored.
                    // The Nyquist term alternates sign because cos(πt) = (−1)^t.
                    var acc = hr[0] + if ((t and 1) == 0) hr[half] else -hr[half]
                    var idx = 0
                    for (k in 1 until half) {
                        // Accumulating t each step keeps idx equal to k·t mod fftN without
                        // multiplying.
                        idx += t
                        if (idx >= fftN) idx -= fftN
                        acc += 2 * (hr[k] * cosT[idx] - hi[k] * sinT[idx])
                    }
                    // Only the first n of the fftN time samples are kept, scaled by 1/fftN and
                    // windowed.
                    out[t] = (win[t] * (acc / fftN)).toFloat()
                }
            }

            var ripple = 0.0
            // This only fills the slot. The caller decides whether to activate it.
            conv.setSlot(slot, fir[0], fir[1], fir[2], fir[3])

            // Half-angle of the speakers seen from the listener, with distance floored at 0.05.
            // For example, spacing 0.5 at distance 1 gives atan(0.25) ≈ 14°.
            val span = (atan(p.geometry.speakerSpacing.toDouble() / 2.0 / max(0.05, p.geometry.distance.toDouble())) * 180 / PI).toFloat()
            val itd = abs(geo.theta[0][0] - geo.theta[1][0])
            val itdMicros = if (itd > 0.0) {
                (abs(headShadow(geo.theta[0][0], a, 1000.0).second - headShadow(geo.theta[1][0], a, 1000.0).second) * 1e6).toFloat()
            } else 0f

            /** 설계된 FIR을 플랜트에 통과시킨 귀 응답: (좌귀 레벨, 좌/우귀 분리도, 모노 레벨) dB. */
            fun earResponse(f: Double): Triple<Double, Double, Double> {
                val w = 2.0 * PI * f
                val h = Array(2) { Array(2) { Complex.zero } }
                for (spk in 0 until 4) {
                    val h2 = fir[spk]
                    var re = 0.0; var im = 0.0
                    // Direct DTFT of each FIR at a single frequency, costing O(n) per filter.
                    for (q in 0 until n) { val ang = -w * q / sampleRate; re += h2[q] * cos(ang); im += h2[q] * sin(ang) }
                    h[spk / 2][spk % 2] = Complex(re, im)
                }
                val plant = plant(geo, a, w)
                val e1 = plant.c[0][0] * h[0][0] + plant.c[0][1] * h[1][0]   // L입력 → 좌귀
                val eN = plant.c[1][0] * h[0][0] + plant.c[1][1] * h[1][0]   // L입력 → 우귀(누설)
                val mono = plant.c[0][0] * (h[0][0] + h[0][1]) + plant.c[0][1] * (h[1][0] + h[1][1])
                // Squaring the makeup factor makes the reported levels relative to the gain the
                // filters applied.
                val norm = makeup(plant).let { it * it }
                // The 1e-20 floor caps each level at −200 dB instead of taking log10(0).
                return Triple(10 * log10(max(e1.abs2 / norm, 1e-20)),
                              10 * log10(max(e1.abs2, 1e-20)) - 10 * log10(max(eN.abs2, 1e-20)),
                              10 * log10(max(mono.abs2 / norm, 1e-20)))
            }

            val at300 = earResponse(300.0)
            val at1k = earResponse(1000.0)
            val at3k = earResponse(3000.0)
            // The sweep runs from 1.2·lowHz to highHz/1.2 in 100 Hz steps. Because highHz ≥
            // 1.5·lowHz, it evaluates at least one frequency. For example, low 200 and high 6000
            // covers 240 to 5000 Hz.
            var f = p.lowHz * 1.2
            var dip = 0.0
            while (f <= p.highHz / 1.2) {
                val r = earResponse(f)
                ripple = max(ripple, abs(r.third))
                // dip starts at 0, so only levels below 0 dB register.
                dip = min(dip, r.first)
                f += 100.0
            }
            return DesignReport(
                at300.second.toFloat(), at1k.second.toFloat(), at3k.second.toFloat(),
                ripple.toFloat(), dip.toFloat(),
                (10 * log10(max(peakChannel, 1e-12))).toFloat(), (10 * log10(max(peakGain, 1e-12))).toFloat(),
                span, itdMicros
            )
        }

        companion object {
            const val speedOfSound = 343.0

            /** 직접 경로 대비 (직접+교차) 경로 크기 비로 전체 레벨 보정. */
            fun makeup(p: Plant): Double {
                val c = p.c
                // For example, direct magnitudes 1 + 1 and cross magnitudes 0.5 + 0.5 give 3/2 =
                // 1.5. Zero direct paths fall back to 2.
                val direct = sqrt(c[0][0].abs2) + sqrt(c[1][1].abs2)
                val cross = sqrt(c[0][1].abs2) + sqrt(c[1][0].abs2)
                return if (direct > 0.0) (cross + direct) / direct else 2.0
            }

            /** 구형 머리 모델: 입사각 θ에 따른 1차 셸프 헤드섀도 필터와 추가 지연(초). */
            fun headShadow(theta: Double, a: Double, w: Double): Pair<Complex, Double> {
                val alphaMin = 0.1
                // The angle is rescaled so 150° maps to π. At θ = 0 the factor is 2, a
                // high-frequency boost, and at 150° it is alphaMin, a shadowing cut.
                val aw = (1 + alphaMin / 2 + (1 - alphaMin / 2) * cos(180 * theta / PI / 150.0 * PI)) * w
                // For example, a radius of 0.0875 m gives w0 ≈ 7840 rad/s.
                val w0 = 2 * (speedOfSound / a)
                val num = Complex(1.0, aw / w0)
                val den = Complex(1.0, w / w0)
                val d2 = den.abs2
                // Complex division num/den, computed as num·conj(den)/|den|².
                val h = Complex((num.re * den.re + num.im * den.im) / d2, (num.im * den.re - num.re * den.im) / d2)
                var delay = a / speedOfSound
                val x: Double
                // Ears facing the source get a negative delay of −(a/c)cosθ. Beyond 90° the delay
                // grows as (a/c)(θ − π/2). Both branches give 0 at θ = π/2.
                if (theta < PI / 2) {
                    delay = -delay
                    x = cos(theta)
                } else {
                    x = theta - PI / 2
                }
                return Pair(h, delay * x)
            }

            /** 스피커 S0=L, S1=R을 x축 위에, 청취자를 (offset, distance, height)에 두고
             *  각 귀(0, 1)에서 본 스피커 입사각과 거리를 구한다. */
            fun solveGeometry(g: TransauralGeometry): GeometrySolve {
                val sp = g.speakerSpacing.toDouble(); val dist = g.distance.toDouble()
                val offsetX = g.offset.toDouble(); val offsetY = g.height.toDouble()
                // Speakers sit at ±spacing/2 on the x axis. The listener sits at y = distance,
                // with offset on x and height on z.
                val S = arrayOf(doubleArrayOf(-sp / 2, 0.0, 0.0), doubleArrayOf(+sp / 2, 0.0, 0.0))
                val E = doubleArrayOf(offsetX, dist, offsetY)
                val yaw = g.yawDegrees * PI / 180
                val fwd = doubleArrayOf(cos(yaw), -sin(yaw), 0.0)   // 귀 축 방향
                val geom = GeometrySolve()
                var refR = 0.0
                for (s in 0..1) {
                    val v = doubleArrayOf(S[s][0] - E[0], S[s][1] - E[1], S[s][2] - E[2])
                    val rr = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
                    refR += rr
                    for (side in 0..1) {
                        val sign = if (side == 0) -1.0 else 1.0
                        // The sign flip makes ear 0 look along −fwd and ear 1 along +fwd, so θ is
                        // measured from each ear's outward axis.
                        val proj = (v[0] * fwd[0] + v[1] * fwd[1] + v[2] * fwd[2]) * sign
                        geom.theta[side][s] = acos((proj / rr).coerceIn(-1.0, 1.0))
                        // Distance is measured to the head centre, so both ears get the same r for
                        // a speaker.
                        geom.r[side][s] = rr
                    }
                }
                geom.refDist = refR / 2
                geom.refDelay = geom.refDist / speedOfSound
                return geom
            }

            /** 각주파수 w에서 스피커→귀 2x2 전달행렬(평균 거리 기준 감쇠·지연). */
            fun plant(geo: GeometrySolve, headRadius: Double, w: Double): Plant {
                val c = Array(2) { Array(2) { Complex.zero } }
                for (side in 0..1) for (s in 0..1) {
                    val r = geo.r[side][s]
                    val (sh, extraDelay) = headShadow(geo.theta[side][s], headRadius, w)
                    // Gain and delay are relative to the mean distance. Equal distances therefore
                    // give unit amplitude and no path delay.
                    val amp = geo.refDist / r
                    val delay = r / speedOfSound - geo.refDelay + extraDelay
                    c[side][s] = sh * Complex.expj(-w * delay) * amp
                }
                return Plant(c)
            }

            /** 규제 역행렬: (C^H C + yI)^{-1} C^H. per-bin이면 최대 게인이 γ 이하가 되는 y를 이분 탐색. */
            fun regularisedInverse(p: Plant, gamma: Double, perBin: Boolean): Array<Array<Complex>> {
                val c = p.c
                val m11 = c[0][0].abs2 + c[1][0].abs2                // M = C^H C
                val m22 = c[0][1].abs2 + c[1][1].abs2
                val m12 = c[0][0].conj * c[0][1] + c[1][0].conj * c[1][1]
                val tr = m11 + m22; val det = m11 * m22 - m12.abs2
                val disc = sqrt(max(0.0, tr * tr / 4 - det))
                // Singular values of C, taken from the eigenvalues of M = C^H C.
                val s1 = sqrt(max(0.0, tr / 2 + disc)); val s2 = sqrt(max(0.0, tr / 2 - disc))
                // Each singular mode of the regularised inverse has gain s/(s² + y), which peaks
                // at 1/(2√y) when s = √y.
                fun gain(y: Double) = max(s1 / (s1 * s1 + y), s2 / (s2 * s2 + y))
                // This y makes that peak equal γ, bounding the gain for any s. For example, γ = 10
                // gives y = 0.0025.
                var y = 1.0 / (4.0 * gamma * gamma)
                if (perBin) {
                    // 규제 없이도 게인이 γ 이하면 규제하지 않는다
                    if (!(gain(0.0) > gamma) && s2 != 0.0) { y = 0.0 } else {
                        // The 0.1% margin keeps the upper bound's gain at or below γ. Forty
                        // halvings then narrow the bracket toward the smallest y that meets the
                        // limit.
                        y *= 1.001
                        var lo = 0.0
                        repeat(40) { val mid = (lo + y) / 2; if (gain(mid) > gamma) lo = mid else y = mid }
                    }
                }
                // A = M + yI is inverted as a 2x2 Hermitian matrix through its adjugate over its
                // determinant.
                val a11 = m11 + y; val a22 = m22 + y
                val detA = a11 * a22 - m12.abs2
                val i11 = Complex(a22 / detA, 0.0); val i22 = Complex(a11 / detA, 0.0)
                val i12 = m12 * (-1.0 / detA); val i21 = m12.conj * (-1.0 / detA)
                // The result is A⁻¹ multiplied by C^H.
                val ct = arrayOf(arrayOf(c[0][0].conj, c[1][0].conj), arrayOf(c[0][1].conj, c[1][1].conj))  // C^H
                val out = Array(2) { Array(2) { Complex.zero } }
                out[0][0] = i11 * ct[0][0] + i12 * ct[1][0]
                out[0][1] = i11 * ct[0][1] + i12 * ct[1][1]
                out[1][0] = i21 * ct[0][0] + i22 * ct[1][0]
                out[1][1] = i21 * ct[0][1] + i22 * ct[1][1]
                return out
            }

            /** [lo, hi] 대역 가중: 양쪽 1/3옥타브 구간에서 로그 주파수 코사인 램프. */
            fun bandWeight(f: Double, lo: Double, hi: Double): Double {
                // A cosine ramp in log frequency: 0 at from, 1 at to, and 0.5 at their geometric
                // midpoint.
                fun rise(x: Double, from: Double, to: Double): Double =
                    if (x <= from) 0.0 else if (x >= to) 1.0 else 0.5 - cos((ln(x) - ln(from)) / (ln(to) - ln(from)) * PI) * 0.5
                // ratio ≈ 1.26, so lo = 200 ramps in from about 158.7 Hz.
                val ratio = 2.0.pow(1.0 / 3)
                return rise(f, lo / ratio, lo) * (1 - rise(f, hi, hi * ratio))
            }
        }
    }

    // Both arrays are indexed [ear][speaker].
    private class GeometrySolve {
        val r = Array(2) { DoubleArray(2) }
        val theta = Array(2) { DoubleArray(2) }
        var refDist = 0.0
        var refDelay = 0.0
    }

    // c[ear][speaker] is the transfer from a speaker to an ear.
    private class Plant(val c: Array<Array<Complex>>)
}
