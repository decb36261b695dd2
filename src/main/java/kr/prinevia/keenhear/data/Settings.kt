/*
 * Holds every sound-effect setting as Compose-observable state, pushes it into the shared DSP
 * chain and stores it in SharedPreferences. Assigning a different value to a Prop-backed setting
 * runs applyEffects, which configures the chain stages, writes the values to prefs and then saves
 * a snapshot to either the current track's entry or the current route's profile; batch holds that
 * back until the outermost block ends. Route changes reported by OutputRouter classify the output,
 * then load a track's own setup, the route's saved profile, or a fresh default built from the
 * simple-menu selection through the effect rules. The loadingProfile flag marks these loads so
 * that restoring a snapshot does not immediately save it again. User presets are a separate JSON
 * list, saved and restored by id.
 */
package kr.prinevia.keenhear.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import kr.prinevia.keenhear.audio.OutputRouter
import kr.prinevia.keenhear.audio.Posture
import kr.prinevia.keenhear.audio.PostureMonitor
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.dsp.ContentKind
import kr.prinevia.keenhear.dsp.EffectRules
import kr.prinevia.keenhear.dsp.EffectSettings
import kr.prinevia.keenhear.dsp.Equalizer
import kr.prinevia.keenhear.dsp.Flavor
import kr.prinevia.keenhear.dsp.HeadphoneDB
import kr.prinevia.keenhear.dsp.HeadphoneEQ
import kr.prinevia.keenhear.dsp.MusicStyle
import kr.prinevia.keenhear.dsp.OutputClass
import kr.prinevia.keenhear.dsp.OutputDetection
import kr.prinevia.keenhear.dsp.Regularisation
import kr.prinevia.keenhear.dsp.SettingChange
import kr.prinevia.keenhear.dsp.Snapshot
import kr.prinevia.keenhear.dsp.SpaceKind
import kr.prinevia.keenhear.dsp.TransauralGeometry
import kr.prinevia.keenhear.dsp.TransauralParams
import kr.prinevia.keenhear.dsp.UserPreset
import kr.prinevia.keenhear.dsp.VirtualSpeaker
import kr.prinevia.keenhear.dsp.applyEffectRules
import kr.prinevia.keenhear.dsp.applyEffectSnapshot
import kr.prinevia.keenhear.dsp.effectSnapshot
import kr.prinevia.keenhear.dsp.flavorOn
import kr.prinevia.keenhear.dsp.toggleFlavor
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max
import kotlin.math.pow
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * App-wide mutable settings + persistence to SharedPreferences.
 */
class Settings private constructor(ctx: Context) : EffectSettings {
    companion object {
        /**
         * Set only through init; reading it before init has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var shared: Settings
        /**
         * Calling init again does nothing, and the instance keeps the application context rather
         * than the caller's context.
         */
        fun init(ctx: Context) { if (!::shared.isInitialized) shared = Settings(ctx.applicationContext) }

        /**
         * Estimates the speaker spacing from the screen's longer side in metres
         * (plus a small margin), clamped to 0.1–0.25 m.
         */
        fun detectLayout(ctx: Context): PhoneSpeakerLayout {
            // Reads the system display metrics, so the estimate describes the physical screen
            // whatever context is passed.
            val dm = Resources.getSystem().displayMetrics
            // Converts the longer side from inches to metres and adds 4 mm, e.g. 2400 px at 400
            // dpi gives 6 in, then 0.1524 m + 0.004 = 0.1564 m.
            val d = maxOf(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi) * 0.0254f + 0.004f
            // Clamps the estimate to 0.1–0.25 m, e.g. a 10.5 in side gives 0.271 m, which becomes
            // 0.25, and a very small screen is raised to 0.1.
            val spacing = minOf(0.25f, maxOf(0.1f, d))
            // The device label is the manufacturer with its first letter in upper case, followed
            // by the model.
            val name = (Build.MANUFACTURER.replaceFirstChar { it.uppercase() }) + " " + Build.MODEL
            return PhoneSpeakerLayout(name, spacing, 180f, "화면 크기 추정")
        }
    }

    /**
     * Every key read or written below lives in this single private preferences file.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences("keenhear", Context.MODE_PRIVATE)
    /**
     * Once attach has run, route changes reported here drive refreshOutputDetection and the
     * per-route profile loading.
     */
    private val router = OutputRouter(ctx)
    private val postureMonitor = PostureMonitor(ctx)
    /**
     * Detected once at construction; it seeds the default for taSpacing and the built-in branch of
     * resetTransauralGeometry and transauralParams.
     */
    val speakerLayout: PhoneSpeakerLayout = detectLayout(ctx)

    // Batching: while suspendDepth > 0, changes only mark the state dirty
    private var suspendDepth = 0
    /**
     * Set by a Prop setter while batching; the outermost batch clears it and runs applyEffects
     * exactly once.
     */
    private var dirty = false

    /**
     * Each helper returns the stored value, or the given default when the key is absent.
     */
    private fun floatPref(k: String, v: Float) = prefs.getFloat(k, v)
    private fun boolPref(k: String, v: Boolean = false) = prefs.getBoolean(k, v)

    // --- EQ ---
    override var eqEnabled by Prop(boolPref("eq.enabled", false))
    /**
     * Each Prop-backed override starts from its stored value. Assigning a different value calls
     * applyEffects, or only marks dirty inside batch. These initialisers run in declaration order,
     * so prefs must be declared above them.
     */
    override var eqGains by Prop(loadEqGains())
    // --- 회전음상 ---
    override var vsEnabled by Prop(boolPref("vs.enabled", false))
    /**
     * placeVirtualImage later snaps this to the nearest value in VirtualSpeaker.azimuths.
     */
    override var vsAzimuth by Prop(prefs.getInt("vs.azimuth", 30))
    override var vsMix by Prop(floatPref("vs.mix", 1f))
    // --- 크로스피드 ---
    override var cfEnabled by Prop(boolPref("cf.enabled", false))
    override var cfFeed by Prop(floatPref("cf.feed", 4.5f))
    override var cfCutoff by Prop(floatPref("cf.cutoff", 700f))
    // --- 스테레오 폭 ---
    override var swEnabled by Prop(boolPref("sw.enabled", false))
    override var swWidth by Prop(floatPref("sw.width", 1.3f))
    // --- 베이스 ---
    override var vbEnabled by Prop(boolPref("vb.enabled", false))
    override var vbAmount by Prop(floatPref("vb.amount", 0.5f))
    override var vbCut by Prop(boolPref("vb.cut", false))
    // --- 룸 잔향 ---
    override var rvEnabled by Prop(boolPref("rv.enabled", false))
    override var rvSize by Prop(floatPref("rv.size", 0.5f))
    override var rvDamp by Prop(floatPref("rv.damp", 0.5f))
    override var rvWet by Prop(floatPref("rv.wet", 0.15f))
    override var rvWidth by Prop(floatPref("rv.width", 1f))
    // --- 라우드니스 보정 ---
    override var ldEnabled by Prop(boolPref("ld.enabled", false))
    override var ldStrength by Prop(floatPref("ld.strength", 0.7f))
    // --- 헤드폰/스피커 보정 ---
    override var hpEnabled by Prop(boolPref("hp.enabled", false))
    /**
     * An empty id is the default; applyEffects resolves the id through HeadphoneDB.profile.
     */
    override var hpProfileID by Prop(prefs.getString("hp.profile", "") ?: "")
    override var spkEnabled by Prop(boolPref("spk.enabled", false))
    /**
     * These two values are stored and restored, but applyEffects configures the speaker EQ stage
     * with no profile and disabled regardless of them.
     */
    override var spkProfileID by Prop(prefs.getString("spk.profile", "") ?: "")
    // --- 마무리 ---
    override var limLookahead by Prop(floatPref("lim.lookahead", 1.5f))
    override var exEnabled by Prop(boolPref("ex.enabled", false))
    override var exAmount by Prop(floatPref("ex.amount", 0.4f))
    override var trEnabled by Prop(boolPref("tr.enabled", false))
    override var trAmount by Prop(floatPref("tr.amount", 0.5f))
    override var dlEnabled by Prop(boolPref("dl.enabled", false))
    override var dlAmount by Prop(floatPref("dl.amount", 0.5f))
    override var dlKaraoke by Prop(boolPref("dl.karaoke", false))
    override var cpEnabled by Prop(boolPref("cp.enabled", false))
    override var cpAmount by Prop(floatPref("cp.amount", 0.5f))
    // --- 출력 + 톤 ---
    override var toneBass by Prop(floatPref("tone.bass", 0f))
    override var toneTreble by Prop(floatPref("tone.treble", 0f))
    override var balance by Prop(floatPref("tone.balance", 0f))
    override var monoMix by Prop(boolPref("tone.mono", false))
    override var swapLR by Prop(boolPref("tone.swap", false))
    // --- 트랜스오럴 (크로스토크 제거) ---
    override var taEnabled by Prop(boolPref("ta.enabled", false))
    override var taStrength by Prop(floatPref("ta.strength", 1f))
    /**
     * The first-run spacing comes from the detected screen size, so the stage geometry starts near
     * this device's speaker spacing.
     */
    override var taSpacing by Prop(floatPref("ta.spacing", speakerLayout.spacing))
    override var taDistance by Prop(floatPref("ta.distance", 0.35f))
    override var taOffset by Prop(floatPref("ta.offset", 0f))
    override var taHeight by Prop(floatPref("ta.height", 0.05f))
    override var taHeadRadius by Prop(floatPref("ta.head", 0.0875f))
    override var taYaw by Prop(floatPref("ta.yaw", 0f))
    override var taMaxBoost by Prop(floatPref("ta.boost", 8f))   // 정규화 상한
    /**
     * Plain Compose state rather than Prop, so assigning it never triggers applyEffects;
     * updateTaAuto stores it and re-applies.
     */
    var taAuto by mutableStateOf(prefs.getBoolean("ta.auto", true)); private set
    var taPatentFree by mutableStateOf(prefs.getBoolean("ta.patentFree", true)); private set
    /** 출력 학습: 켜져 있으면 라우트 설정을 스스로 기억한다. */
    var autoLearn by mutableStateOf(prefs.getBoolean("route.autoLearn", true)); private set
    /**
     * Not stored; it starts UNKNOWN and changes only through the posture monitor callback
     * installed in attach.
     */
    var posture by mutableStateOf(Posture.UNKNOWN); private set

    // --- 이펙트 ON/OFF 스위치 + 프리게인 ---
    var effectsEnabled by mutableStateOf(prefs.getBoolean("fx.enabled", true)); private set
    /**
     * Stored in decibels; updatePreGainDB and attach convert it to a linear chain gain.
     */
    var preGainDB by mutableStateOf(floatPref("pregain", 0f)); private set

    /**
     * A placeholder until attach calls routeChanged, which replaces it through
     * refreshOutputDetection.
     */
    var outputDetection by mutableStateOf(OutputDetection(OutputClass.HEADPHONES, false, "-", "-")); private set
    var simpleContent by mutableStateOf(ContentKind.MUSIC); private set
    var simpleGenre by mutableStateOf("팝"); private set
    /**
     * Remembers the last genre chosen for each content kind, so switching kinds and back restores
     * it; it is stored per route as "genre.<kind>" keys.
     */
    private val simpleGenreMemory = HashMap<ContentKind, String>()
    var simpleSpace by mutableStateOf(SpaceKind.NATURAL); private set
    var musicStyle by mutableStateOf(MusicStyle.NATURAL); private set
    /**
     * Holds the diff from EffectRules.describe between the settings before and after the last
     * simple-setup or preset change; trackChanged clears it.
     */
    var lastChanges by mutableStateOf<List<SettingChange>>(emptyList()); private set

    // --- 곡별 설정 ---
    var currentTrackID by mutableStateOf<String?>(null); private set
    /**
     * True once the current track has an entry in the per-track map; saveTrackSettings sets it and
     * loads or clears reset it.
     */
    var trackHasOwnSettings by mutableStateOf(false); private set
    // 내 설정 프리셋 목록. 출력경로별 자동기억과 별개로 사용자가 직접 저장·복원.
    var userPresets by mutableStateOf<List<UserPreset>>(emptyList()); private set
    /**
     * Stored alongside the preset list; activePresetModified compares the live state with this
     * preset.
     */
    var activePresetID by mutableStateOf<UUID?>(null); private set

    // --- 가상음상 ---
    var vsDistanceRatio by mutableStateOf(floatPref("vs.distRatio", 1f)); private set
    /**
     * Empty until the first refreshOutputDetection; saveRouteProfile writes nothing while it is
     * empty.
     */
    var currentRouteKey by mutableStateOf(""); private set

    /**
     * Runs after all property initialisers above, so the preset list and active id load last.
     */
    init {
        loadUserPresets()
        Log.p("device: ${speakerLayout.name} spacing=${speakerLayout.spacing} m (${speakerLayout.source})")
    }

    /**
     * Parses the stored JSON array of gains. Malformed JSON, or an array whose length differs from
     * Equalizer.bandCount, falls back to a flat curve of zeros.
     */
    private fun loadEqGains(): List<Float> {
        val s = prefs.getString("eq.gains", null)
        if (s != null) {
            val arr = runCatching {
                val a = JSONArray(s); List(a.length()) { a.getDouble(it).toFloat() }
            }.getOrNull()
            // A null arr fails this size comparison too, so a parse failure also falls through to
            // the flat default.
            if (arr?.size == Equalizer.bandCount) return arr
        }
        return List(Equalizer.bandCount) { 0f }
    }

    /** Batches property changes and applies them once at the end. */
    fun batch(block: () -> Unit) {
        // A depth counter instead of a flag, so nested batch calls apply only when the outermost
        // one finishes.
        suspendDepth += 1
        // The finally block restores the depth even when block throws, then still applies any
        // changes made before the failure.
        try { block() } finally {
            suspendDepth -= 1
            // E.g. batch { vbEnabled = false; cpAmount = 0.3f } marks dirty twice and runs
            // applyEffects once; a batch in which nothing changes applies nothing.
            if (suspendDepth == 0 && dirty) { dirty = false; applyEffects() }
        }
    }

    /**
     * Re-applies so transauralHeldOff is recomputed, without writing a track or route snapshot.
     */
    fun updateTaAuto(v: Boolean) { taAuto = v; prefs.edit().putBoolean("ta.auto", v).apply(); applyEffectsWithoutSaving() }
    /**
     * Only stored; it takes effect the next time saveRouteProfile runs.
     */
    fun updateAutoLearn(v: Boolean) { autoLearn = v; prefs.edit().putBoolean("route.autoLearn", v).apply() }
    /**
     * Re-applies because transauralParams picks FIXED or PER_BIN regularisation from this flag.
     */
    fun updateTaPatentFree(v: Boolean) { taPatentFree = v; prefs.edit().putBoolean("ta.patentFree", v).apply(); applyEffectsWithoutSaving() }

    /**
     * Toggles the chain's bypass instead of reconfiguring the stages, clears the chain's
     * processing state when turned back on, and stores the flag.
     */
    fun updateEffectsEnabled(v: Boolean) {
        effectsEnabled = v
        chain.bypassed = !v
        if (v) chain.resetStates() // reset DSP state on resume
        prefs.edit().putBoolean("fx.enabled", v).apply()
    }
    fun updatePreGainDB(v: Float) {
        preGainDB = v
        // Decibels to linear amplitude, 10^(dB/20): -6 dB gives about 0.501, 0 dB gives 1, +6 dB
        // gives about 1.995.
        chain.preGainTarget = 10.0.pow((v / 20).toDouble()).toFloat()
        prefs.edit().putFloat("pregain", v).apply()
    }

    /**
     * Reads Transport.chain on every access, so the settings always act on whichever chain
     * Transport currently holds.
     */
    private val chain get() = Transport.chain

    /** Wires the chain to route, track and posture changes. */
    fun attach() {
        // The bypass and pre-gain are pushed here because applyEffects does not set either of
        // them.
        chain.bypassed = !effectsEnabled
        chain.preGainTarget = 10.0.pow((preGainDB / 20).toDouble()).toFloat()
        // Runs detection and loads the matching profile for the current output before any
        // callbacks are installed.
        routeChanged()
        router.onChange = { routeChanged() }
        router.start()
        // Each new track from Transport loads its own setup or falls back to the route default.
        Transport.onTrackChange = { trackChanged(it.id) }
        // Re-apply when the posture changes. Gated on an actual change so a
        // steady phone does not rebuild the chain on every callback.
        postureMonitor.onChange = { p ->
            if (p != posture) {
                // Assigned before re-applying, so transauralPostureOK and transauralHeldOff see
                // the new posture.
                posture = p
                if (outputDetection.kind == OutputClass.BUILT_IN_SPEAKERS && taEnabled) {
                    Log.p("posture ${p.label}: 스피커 공간감 ${if (transauralPostureOK) "켜짐" else "대기"}")
                }
                // Posture affects only the held-off decision, not any stored setting, so nothing
                // is saved.
                applyEffectsWithoutSaving()
            }
        }
        // Started last, after the chain and the route state are set up.
        postureMonitor.start()
    }

    // ---- Transaural routing policy ----
    val transauralPostureOK: Boolean get() =
        !(outputDetection.kind == OutputClass.BUILT_IN_SPEAKERS && taAuto &&
            (posture == Posture.PORTRAIT || posture == Posture.FLAT))
    /**
     * Posture blocks transaural only for built-in speakers with taAuto on when the phone is
     * portrait or flat; landscape and UNKNOWN allow it. Any multi-speaker route is always held
     * off.
     */
    val transauralRouteOK: Boolean get() = !outputDetection.multiSpeaker
    /** 효과가 요구됐지만 포즈/라우트 때문에 이번엔 꺼진 경우 */
    val transauralHeldOff: Boolean get() = effectsEnabled && taEnabled && (!transauralPostureOK || !transauralRouteOK)
    /**
     * The multi-speaker case is tested first, so it wins over the posture messages; the result is
     * null when there is nothing to show, including an UNKNOWN posture.
     */
    val postureNote: String? get() = when {
        outputDetection.multiSpeaker && taEnabled ->
            "차량·다중 스피커 · 크로스토크 제거는 쉽니다 (스피커 배치를 알 수 없음). 음상·룸·EQ는 그대로 적용"
        outputDetection.kind == OutputClass.BUILT_IN_SPEAKERS && taEnabled && taAuto -> when (posture) {
            Posture.PORTRAIT -> "세로 · 스피커가 위아래라 공간감 대기 중 (가로로 돌리면 켜짐)"
            Posture.FLAT -> "눕힘 · 공간감 대기 중 (세워서 가로로 보면 켜짐)"
            Posture.LANDSCAPE -> "가로 · 스피커 공간감 켜짐"
            Posture.UNKNOWN -> null
        }
        else -> null
    }

    /**
     * Pushes every stored value into the chain stages, then writes all of them to prefs, then
     * saves a snapshot unless loadingProfile is set. Prop setters call this directly outside
     * batch.
     */
    fun applyEffects() {
        val c = chain
        c.eq.configure(gains = eqGains, enabled = eqEnabled)
        c.vs.configure(azimuth = vsAzimuth, mix = vsMix, enabled = vsEnabled)
        c.crossfeed.configure(feedDB = cfFeed, cutoffHz = cfCutoff, enabled = cfEnabled)
        // Transaural held off (posture/route): strength 0, with width and bass as a fallback.
        val off = transauralHeldOff
        // While transaural is held off, width is forced on with at least 1.3 (1.1 becomes 1.3, 1.6
        // stays 1.6); the stored swWidth and swEnabled are left unchanged.
        c.width.configure(width = if (off) max(swWidth, 1.3f) else swWidth, enabled = swEnabled || off)
        // The same fallback for bass: vbAmount 0.2 runs at 0.5 while held off, and vbEnabled keeps
        // its stored value.
        c.vbass.configure(amount = if (off) max(vbAmount, 0.5f) else vbAmount, cutSubBass = vbCut, enabled = vbEnabled || off)
        c.reverb.configure(size = rvSize, damp = rvDamp, wet = rvWet, width = rvWidth, enabled = rvEnabled)
        c.loudness.configure(masterGain = 1f, strength = ldStrength, enabled = ldEnabled)
        // HeadphoneDB.profile can return null for an id it does not know (applySimpleSetup tests
        // for that), and the Holder wraps whatever it returns.
        c.hpEQ.configure(profile = HeadphoneEQ.Holder(HeadphoneDB.profile(hpProfileID)), enabled = hpEnabled)
        c.spkEQ.configure(profile = HeadphoneEQ.Holder(null), enabled = false) // speaker calibration off
        c.limiter.configure(lookaheadMs = limLookahead)
        c.exciter.configure(amount = exAmount, enabled = exEnabled)
        c.transient.configure(amount = trAmount, enabled = trEnabled)
        c.dialogue.configure(amount = dlAmount, karaoke = dlKaraoke, enabled = dlEnabled)
        c.compressor.configure(amount = cpAmount, enabled = cpEnabled)
        c.tone.configure(bassDB = toneBass, trebleDB = toneTreble, balance = balance, mono = monoMix, swap = swapLR)
        val p = transauralParams
        // When held off, the transaural stage keeps its enabled flag and geometry but runs at
        // strength 0, so it can resume without a full reconfigure.
        c.transaural.configure(enabled = taEnabled, params = if (off) p.copy(strength = 0f) else p)
        // Writes the flat keys first; saveCurrentSettings then writes the snapshot map.
        persist()
        saveCurrentSettings()
    }

    /** Save to its own track profile while a song is active, otherwise the route default. */
    private fun saveCurrentSettings() {
        if (loadingProfile) return
        // With a current track, every change not made under loadingProfile creates or overwrites
        // that track's own entry, so even a track that was following the route default gets its
        // own setup.
        currentTrackID?.let { saveTrackSettings(it) } ?: saveRouteProfile()
    }

    private fun persist() {
        // The KTX edit block commits with apply(), so the write is asynchronous.
        prefs.edit {
            // EQ gains are stored as a JSON array of doubles, the format loadEqGains parses.
            putBoolean("eq.enabled", eqEnabled); putString("eq.gains", JSONArray(eqGains.map { it.toDouble() }).toString())
            putBoolean("vs.enabled", vsEnabled); putInt("vs.azimuth", vsAzimuth); putFloat("vs.mix", vsMix)
            putBoolean("cf.enabled", cfEnabled); putFloat("cf.feed", cfFeed); putFloat("cf.cutoff", cfCutoff)
            putBoolean("sw.enabled", swEnabled); putFloat("sw.width", swWidth)
            putBoolean("vb.enabled", vbEnabled); putFloat("vb.amount", vbAmount); putBoolean("vb.cut", vbCut)
            putBoolean("rv.enabled", rvEnabled); putFloat("rv.size", rvSize); putFloat("rv.damp", rvDamp); putFloat("rv.wet", rvWet); putFloat("rv.width", rvWidth)
            putBoolean("ld.enabled", ldEnabled); putFloat("ld.strength", ldStrength)
            putBoolean("hp.enabled", hpEnabled); putString("hp.profile", hpProfileID)
            putBoolean("spk.enabled", spkEnabled); putString("spk.profile", spkProfileID)
            putFloat("lim.lookahead", limLookahead)
            putBoolean("ex.enabled", exEnabled); putFloat("ex.amount", exAmount)
            putBoolean("tr.enabled", trEnabled); putFloat("tr.amount", trAmount)
            putBoolean("dl.enabled", dlEnabled); putFloat("dl.amount", dlAmount); putBoolean("dl.karaoke", dlKaraoke)
            putBoolean("cp.enabled", cpEnabled); putFloat("cp.amount", cpAmount)
            putFloat("tone.bass", toneBass); putFloat("tone.treble", toneTreble); putFloat("tone.balance", balance)
            putBoolean("tone.mono", monoMix); putBoolean("tone.swap", swapLR)
            putBoolean("ta.enabled", taEnabled); putFloat("ta.strength", taStrength)
            putFloat("ta.spacing", taSpacing); putFloat("ta.distance", taDistance)
            putFloat("ta.offset", taOffset); putFloat("ta.height", taHeight)
            putFloat("ta.head", taHeadRadius); putFloat("ta.yaw", taYaw); putFloat("ta.boost", taMaxBoost)
        }
    }

    /**
     * Rebuilt on every read from the current values. lowHz example: a layout low cutoff of 150 Hz
     * gives 180 Hz, 60 Hz gives 72 and is raised to 100, and external speakers use 80 Hz; highHz
     * is always 7000.
     */
    val transauralParams: TransauralParams get() = TransauralParams(
        TransauralGeometry(taSpacing, taDistance, taOffset, taHeight, taHeadRadius, taYaw),
        maxBoostDB = taMaxBoost,
        regularisation = if (taPatentFree) Regularisation.FIXED else Regularisation.PER_BIN,
        strength = taStrength,
        // External speakers cross over at 80 Hz; built-in speakers above their
        // layout's low cutoff (with margin), at least 100 Hz.
        lowHz = if (outputDetection.kind == OutputClass.EXTERNAL_SPEAKERS) 80f
            else maxOf(100f, speakerLayout.lowCutoffHz * 1.2f),
        highHz = 7000f,
    )

    /** Reset the stage back to the current output's defaults. */
    fun resetTransauralGeometry() = batch {
        // Runs inside batch, so the seven assignments trigger a single applyEffects.
        if (outputDetection.kind == OutputClass.EXTERNAL_SPEAKERS) {
            // Wider baseline and farther distance for an external pair.
            taSpacing = 1.2f; taDistance = 1.5f; taOffset = 0f; taHeight = 0.0f
            taHeadRadius = 0.0875f; taYaw = 0f; taMaxBoost = 8f
        } else {
            // Built-in speakers: spacing from the detected layout, close listening distance.
            taSpacing = speakerLayout.spacing; taDistance = 0.35f; taOffset = 0f; taHeight = 0.05f
            taHeadRadius = 0.0875f; taYaw = 0f; taMaxBoost = 8f
        }
    }

    // MARK: - Route persistence

    fun refreshOutputDetection() {
        val route = router.current()
        // This key indexes every per-route store: the output kind, the route profiles and the
        // simple selections.
        currentRouteKey = route.key
        // Built-in, car, HDMI and dock routes are classified with certainty, which setOutputKind
        // cannot override.
        val cls = when {
            route.builtIn -> OutputClass.BUILT_IN_SPEAKERS
            route.car -> OutputClass.EXTERNAL_SPEAKERS
            // HDMI and dock outputs are treated as speaker systems.
            route.transport == "HDMI" || route.transport == "독" -> OutputClass.EXTERNAL_SPEAKERS
            else -> null
        }
        if (cls != null) {
            outputDetection = OutputDetection(cls, true, route.transport, route.name, route.car)
            return
        }
        // For uncertain routes, the user's stored choice for this key comes first; otherwise the
        // knownSpeaker flag picks external speakers or headphones.
        val saved = OutputClass.from(prefs.getString("output.kind.$currentRouteKey", null))
        outputDetection = if (saved != null)
            OutputDetection(saved, false, route.transport, route.name)
        else OutputDetection(
            if (route.knownSpeaker) OutputClass.EXTERNAL_SPEAKERS else OutputClass.HEADPHONES,
            false, route.transport, route.name)
    }

    fun setOutputKind(k: OutputClass) {
        // A certain detection cannot be overridden by the user.
        if (outputDetection.certain) return
        // The choice is stored per route key, and applySimpleSetup re-derives the effects for the
        // new output kind.
        prefs.edit().putString("output.kind.$currentRouteKey", k.rawValue).apply()
        outputDetection = outputDetection.copy(kind = k)
        applySimpleSetup()
    }

    /**
     * Re-detects the output, then loads either the current track's own setup or the route
     * defaults.
     */
    fun routeChanged() {
        refreshOutputDetection()
        Log.p("route: ${outputDetection.deviceName} [${outputDetection.transport}] → ${outputDetection.kind.label}" +
            if (outputDetection.multiSpeaker) " (다중 스피커, XTC 쉼)" else "")
        // A track with its own saved setup keeps it across route changes —
        // re-apply the track profile; no route default touched.
        val tid = currentTrackID
        // trackSettings parses the stored JSON map on every call.
        if (tid != null && trackSettings().has(tid)) {
            trackChanged(tid)
            return
        }
        loadRouteDefaults()
    }

    /** A track without its own setup takes the route default (state from a previous
        track must not bleed across), or — the first time a route is seen — a
        fresh starting default. */
    private fun loadRouteDefaults() {
        // The route's simple selection is restored first, so the fresh-default path below builds
        // from it.
        loadSimpleSelection()
        val profile = routeProfiles().optJSONObject(currentRouteKey)
        if (profile != null) {
            // The flag stops the apply at the end of batch from saving the profile that is being
            // loaded.
            loadingProfile = true
            batch { applyEffectSnapshot(Snapshot.fromJSON(profile)) }
            loadingProfile = false
            // batch applies only if some value actually changed; this explicit call reconfigures
            // the chain either way, still without saving.
            applyEffectsWithoutSaving()
            Log.p("route profile loaded for ${outputDetection.deviceName} ($currentRouteKey)")
            return
        }
        // Fresh default for a new route: keep the current selection and apply it.
        // Only the multi-speaker context changes bass, compression and dialogue.
        val savedTid = currentTrackID
        // Clearing the track id sends the saves made by applySimpleSetup to the route profile and
        // route selection, not to a track entry; it is restored below.
        currentTrackID = null
        applySimpleSetup()
        // Multi-speaker routes get bass off, compression at 0.3 and dialogue at 0.3; with no track
        // id set, this also saves into the route profile.
        if (outputDetection.multiSpeaker) batch {
            vbEnabled = false
            cpEnabled = true; cpAmount = 0.3f
            dlEnabled = true; dlAmount = 0.3f
        }
        currentTrackID = savedTid
    }

    /**
     * While true, saveCurrentSettings writes nothing and saveSimpleSelection skips track writes.
     */
    private var loadingProfile = false
    /**
     * Reconfigures the chain from the current values without writing a track or route snapshot;
     * the flat prefs are still written by persist.
     */
    private fun applyEffectsWithoutSaving() { loadingProfile = true; applyEffects(); loadingProfile = false }

    // --- Per-track settings: stored as a JSON map keyed by track id ---
    private fun trackSettings(): JSONObject =
        runCatching { JSONObject(prefs.getString("track.settings", null) ?: "{}") }.getOrDefault(JSONObject())
    /**
     * The whole map is rewritten on every save.
     */
    private fun saveTrackSettingsAll(o: JSONObject) { prefs.edit().putString("track.settings", o.toString()).apply() }
    fun hasOwnSettings(trackID: String) = trackSettings().has(trackID)
    fun getOwnSettingsCount() = trackSettings().length()

    /** "이 곡으로 바꾸기". A track with its own saved setup gets it; otherwise it rides
        the current route default. */
    fun trackChanged(id: String) {
        // Set first, so the loadRouteDefaults path still knows the current track.
        currentTrackID = id
        val entry = trackSettings().optJSONObject(id)
        val snap = entry?.optJSONObject("snapshot")
        // An entry without a snapshot is treated as no setup at all.
        if (entry == null || snap == null) {
            trackHasOwnSettings = false
            loadRouteDefaults(); return
        }
        // Missing or unrecognised content, genre and style values leave the current selection
        // unchanged.
        ContentKind.from(entry.optString("content"))?.let { simpleContent = it }
        entry.optString("genre", "").takeIf { it.isNotEmpty() }?.let { simpleGenre = it; simpleGenreMemory[simpleContent] = it }
        MusicStyle.from(entry.optString("style"))?.let {
            musicStyle = it; simpleSpace = it.base
        }
        // A missing ratio restores the default of 1.
        vsDistanceRatio = entry.optDouble("ratio", 1.0).toFloat()
        // The same load pattern as loadRouteDefaults: apply the snapshot without saving, then
        // reconfigure the chain explicitly.
        loadingProfile = true
        batch { applyEffectSnapshot(Snapshot.fromJSON(snap)) }
        loadingProfile = false
        applyEffectsWithoutSaving()
        trackHasOwnSettings = true
        lastChanges = emptyList()
    }

    /** Save the current sound settings, with the simple selection, for the given track. */
    private fun saveTrackSettings(id: String) {
        // Read-modify-write of the whole map; savedAt is in epoch milliseconds.
        val o = trackSettings()
        o.put(id, JSONObject()
            .put("snapshot", Snapshot.toJSON(effectSnapshot()))
            .put("content", simpleContent.rawValue)
            .put("genre", simpleGenre)
            .put("style", musicStyle.rawValue)
            .put("ratio", vsDistanceRatio.toDouble())
            .put("savedAt", System.currentTimeMillis()))
        saveTrackSettingsAll(o)
        trackHasOwnSettings = true
    }

    /** Drop a saved per-track setup: the song becomes a follower again. */
    fun clearTrackSettings() { currentTrackID?.let { clearTrackSettings(it) } }

    /**
     * Forget ONE track's saved setup. If it is the current track, the route
     * default is loaded again.
     */
    fun clearTrackSettings(trackID: String) {
        // Removes the entry and writes the map back; a missing id just rewrites the map unchanged.
        val o = trackSettings(); o.remove(trackID); saveTrackSettingsAll(o)
        // Only the current track reloads the route default; clearing another track changes nothing
        // that is live.
        if (trackID == currentTrackID) { trackHasOwnSettings = false; loadRouteDefaults() }
    }

    /**
     * 현재 설정을 이 출력경로의 기본값으로 등록한다. 다음부터 그 기기를 연결할 때
     * 자동으로 이 설정이 불러와진다. 현재 곡의 개별 설정은 지운다.
     */
    fun saveCurrentAsRouteDefault() {
        // Unlike saveRouteProfile, this writes whether or not autoLearn is on.
        val o = routeProfiles()
        o.put(currentRouteKey, Snapshot.toJSON(effectSnapshot()))
        saveRouteProfiles(o)
        saveSimpleSelectionToRoute() // the 종류/장르 to restore on this route
        // Removes the current track's own entry so that it follows the new route default.
        currentTrackID?.let { id ->
            val map = trackSettings(); map.remove(id); saveTrackSettingsAll(map)
        }
        trackHasOwnSettings = false
    }

    private fun routeProfiles(): JSONObject =
        runCatching { JSONObject(prefs.getString("route.profiles", null) ?: "{}") }.getOrDefault(JSONObject())

    private fun saveRouteProfiles(o: JSONObject) { prefs.edit().putString("route.profiles", o.toString()).apply() }

    /**
     * Writes the current snapshot under the current route key, overwriting any earlier one.
     */
    private fun saveRouteProfile() {
        // Nothing is saved before a route key is known, nor while output learning is off.
        if (loadingProfile || !autoLearn || currentRouteKey.isEmpty()) return
        val o = routeProfiles(); o.put(currentRouteKey, Snapshot.toJSON(effectSnapshot())); saveRouteProfiles(o)
    }

    /**
     * 모든 기기의 기억을 비운다. 출력경로마다 저장된 기본 설정과, 그 경로별 종류·장르
     * 선택까지 모두 지운다.
     */
    fun clearRouteMemory() {
        // Per-track setups are kept; routeChanged then reloads, which for a route without a track
        // setup takes the fresh-default path.
        prefs.edit().remove("route.profiles").remove("simple.setups").apply()
        routeChanged()
    }

    // --- 간편 메뉴: 출력경로별 선택 영속 ---
    private fun simpleSetups(): JSONObject =
        runCatching { JSONObject(prefs.getString("simple.setups", null) ?: "{}") }.getOrDefault(JSONObject())

    /**
     * With no entry for this route, the current selection is left as it is.
     */
    private fun loadSimpleSelection() {
        val entry = simpleSetups().optJSONObject(currentRouteKey) ?: return
        ContentKind.from(entry.optString("content"))?.let { simpleContent = it }
        // A remembered genre is restored only if it is still in that content kind's genre list.
        ContentKind.entries.forEach { kind ->
            entry.optString("genre.${kind.rawValue}", "")
                .takeIf { it.isNotEmpty() && kind.genres.contains(it) }?.let { simpleGenreMemory[kind] = it }
        }
        // The stored genre is used if it is valid for the restored content; otherwise the
        // remembered genre for that kind; otherwise simpleGenre stays unchanged.
        entry.optString("genre", "").takeIf { it.isNotEmpty() && simpleContent.genres.contains(it) }
            ?.let { simpleGenre = it; simpleGenreMemory[simpleContent] = it }
            ?: simpleGenreMemory[simpleContent]?.let { simpleGenre = it }
        // A saved style wins; otherwise fall back to the saved base space.
        MusicStyle.from(entry.optString("style"))?.let { musicStyle = it; simpleSpace = it.base; return }
        // Without a stored style, the stored space picks the first style with that base, or
        // NATURAL if none has it.
        SpaceKind.from(entry.optString("space"))?.let { simpleSpace = it
            musicStyle = MusicStyle.entries.firstOrNull { st -> st.base == it } ?: MusicStyle.NATURAL }
    }

    private fun saveSimpleSelection() {
        // With a current track, the whole track entry is rewritten (unless loading), and the route
        // selection is left untouched.
        currentTrackID?.let { id -> // a tracked song owns its own sound setup
            if (!loadingProfile) saveTrackSettings(id)
            return
        }
        saveSimpleSelectionToRoute()
    }

    private fun saveSimpleSelectionToRoute() {
        val o = simpleSetups()
        val entry = JSONObject().put("content", simpleContent.rawValue).put("genre", simpleGenre)
            .put("space", simpleSpace.rawValue).put("style", musicStyle.rawValue)
        // The per-kind genre memory is stored next to the current selection, so
        // loadSimpleSelection can restore it.
        simpleGenreMemory.forEach { (k, g) -> entry.put("genre.${k.rawValue}", g) }
        o.put(currentRouteKey, entry)
        prefs.edit().putString("simple.setups", o.toString()).apply()
    }

    /** 간편 선택: 종류가 바뀌면 기억된(없으면 첫) 장르로 → 적용 → 저장 */
    fun selectSimple(content: ContentKind? = null, genre: String? = null,
                     space: SpaceKind? = null, style: MusicStyle? = null) {
        // Choosing a different content kind switches to its remembered genre, or its first genre;
        // choosing the same kind keeps the genre.
        content?.let { if (it != simpleContent) {
            simpleContent = it; simpleGenre = simpleGenreMemory[it] ?: it.genres[0] } }
        genre?.let { simpleGenre = it }
        // Updated even when only the genre changed, so the choice is remembered for this kind.
        simpleGenreMemory[simpleContent] = simpleGenre
        // A style wins when both are given; a space alone selects the first style with that base,
        // or keeps the current style.
        when {
            style != null -> { musicStyle = style; simpleSpace = style.base }
            space != null -> {
                simpleSpace = space
                musicStyle = MusicStyle.entries.firstOrNull { it.base == space } ?: musicStyle
            }
        }
        applySimpleSetup()
    }

    /** 빠른 스위치: 효과 켜짐 여부 확인과 토글. */
    fun isOn(f: Flavor) = flavorOn(f)
    fun toggle(f: Flavor) = toggleFlavor(f)

    /** applySimpleSetup: apply the simple-menu selection through the effect rules,
        gated by the output kind, then save it. */
    fun applySimpleSetup() {
        // Captured before the rules run, so lastChanges shows what this selection changed.
        val before = effectSnapshot()
        // The batch end must not save the half-applied state; the explicit applyEffects after it
        // saves once and always reconfigures, even if nothing changed.
        loadingProfile = true
        batch {
            // Inside also, this is still the Settings instance, so the style's extras are applied
            // on top of the rule results.
            applyEffectRules(outputDetection.kind, simpleContent, simpleGenre, musicStyle.base,
                HeadphoneDB.profile(hpProfileID) != null, false).also { musicStyle.applyExtras(this) }
            // Talk content never gets reverb.
            if (simpleContent == ContentKind.TALK) rvEnabled = false
        }
        loadingProfile = false
        applyEffects()
        // Stores the selection either in the route's simple setups or in the current track's
        // entry.
        saveSimpleSelection()
        lastChanges = EffectRules.describe(before, effectSnapshot())
    }

    fun currentSettingsTable(): List<SettingChange> {
        // The same snapshot is passed as both before and after to list the current values.
        val snap = effectSnapshot(); return EffectRules.describe(snap, snap)
    }

    // --- 가상음상: 방위각과 거리 비율로 음상을 배치한다.

    fun placeVirtualImage(azimuth: Int, distanceRatio: Float) = batch {
        // Snaps to the nearest allowed azimuth; 30 is used only if the list is empty.
        vsAzimuth = VirtualSpeaker.azimuths.minByOrNull { kotlin.math.abs(it - azimuth) } ?: 30 // snap to nearest
        // Clamped to 0.6–2.5; this ratio is plain state, so its change alone does not trigger
        // applyEffects.
        val r = distanceRatio.coerceIn(0.6f, 2.5f)
        vsDistanceRatio = r
        prefs.edit().putFloat("vs.distRatio", r).apply()
        // Enabling from off sets the mix to 1; an image that is already on keeps its mix.
        if (!vsEnabled) { vsEnabled = true; vsMix = 1f }
        // Single speaker outputs also get crosstalk cancellation at full strength; headphones and
        // multi-speaker routes do not.
        if (outputDetection.kind != OutputClass.HEADPHONES && !outputDetection.multiSpeaker && !taEnabled) {
            taEnabled = true; taStrength = 1f // speakers: enable crosstalk cancellation
        }
        // 거리 → 리버브 양
        val wet = (0.25f * (r - 1f)).coerceIn(0f, 0.3f)
        // Distance drives the reverb: r = 1.8 gives wet 0.2 and size 0.72; r = 2.5 gives wet 0.3
        // and size 0.9 (both clamped); r at or below about 1.08 leaves wet at or below 0.02, so
        // reverb is turned off.
        if (wet > 0.02f) {
            rvWet = wet; rvSize = (0.4f + 0.4f * (r - 1f)).coerceIn(0.35f, 0.9f)
            rvDamp = 0.4f; rvWidth = 1f
            if (!rvEnabled) rvEnabled = true
        }
        else if (rvEnabled) rvEnabled = false
    }

    /**
     * Only vsEnabled and rvEnabled are Prop-backed here, so they drive the single apply at the end
     * of batch.
     */
    fun clearVirtualImage() = batch {
        vsEnabled = false
        rvEnabled = false
        vsDistanceRatio = 1f
        prefs.edit().putFloat("vs.distRatio", 1f).apply()
    }

    /** 무대 배치를 초기화하고 현재 간편 선택을 다시 적용한다. */
    fun resetStageToPreset() { resetTransauralGeometry(); vsDistanceRatio = 1f
        prefs.edit().putFloat("vs.distRatio", 1f).apply(); applySimpleSetup() }

    // MARK: - User presets — 자유 명칭 전체-설정 스냅샷 저장/복원.

    private fun loadUserPresets() {
        // Corrupt JSON yields an empty list, and entries that UserPreset.from rejects are dropped.
        val arr = runCatching { JSONArray(prefs.getString("user.presets", null) ?: "[]") }
            .getOrDefault(JSONArray())
        userPresets = (0 until arr.length()).mapNotNull { UserPreset.from(arr.getJSONObject(it)) }
        // An unparseable stored id leaves no active preset.
        prefs.getString("user.presets.active", null)?.let { activePresetID = runCatching { UUID.fromString(it) }.getOrNull() }
    }

    private fun persistUserPresets() {
        prefs.edit {
            putString("user.presets", JSONArray().apply { userPresets.forEach { put(it.toJSON()) } }.toString())
            // Putting null removes the key, so clearing the active preset also clears it in prefs.
            putString("user.presets.active", activePresetID?.toString())
        }
    }

    /** 마스터 상태 + 음악 스타일 (effectSnapshot 은 스타일을 포함하지 않으므로 덧붙인다). */
    private fun snapshotWithStyle(): Map<String, Any?> =
        effectSnapshot() + ("musicStyle" to musicStyle.rawValue)

    /** "현재 설정을 저장" — 이름 중복은 허용(디폴트 이름은 번호 부여). 적용된 프리셋으로 표시한다. */
    fun saveCurrentAsPreset(name: String): UserPreset {
        // A blank name gets a numbered default from the list size, e.g. with two presets it
        // becomes "#3".
        val n = name.trim()
        val preset = UserPreset(
            id = UUID.randomUUID(),
            name = n.ifEmpty { "내 설정 #${userPresets.size + 1}" },
            content = simpleContent,
            genre = simpleGenre,
            space = simpleSpace,
            snapshot = snapshotWithStyle(),
            vsDistanceRatio = vsDistanceRatio,
            savedAt = System.currentTimeMillis(),
        )
        // A new list is assigned, so Compose observers of userPresets see the change.
        userPresets = userPresets + preset
        activePresetID = preset.id
        persistUserPresets()
        return preset
    }

    /** 적용된 프리셋을 현재 설정으로 덮어쓴다. */
    fun updatePreset(id: UUID) {
        // An unknown id leaves the list unchanged but still marks that id as active.
        userPresets = userPresets.map {
            if (it.id == id) it.copy(content = simpleContent, genre = simpleGenre, space = simpleSpace,
                snapshot = snapshotWithStyle(), vsDistanceRatio = vsDistanceRatio,
                savedAt = System.currentTimeMillis()) else it
        }
        activePresetID = id
        persistUserPresets()
    }

    fun renamePreset(id: UUID, name: String) {
        // Blank names are ignored.
        val n = name.trim(); if (n.isEmpty()) return
        userPresets = userPresets.map { if (it.id == id) it.copy(name = n) else it }
        persistUserPresets()
    }

    fun deletePreset(id: UUID) {
        userPresets = userPresets.filterNot { it.id == id }
        // Deleting the active preset also clears the active marker.
        if (activePresetID == id) activePresetID = null
        persistUserPresets()
    }

    /** 프리셋 적용: 종류·스타일 + 마스터 상태 복원 → applyEffects → 영속. */
    fun applyPreset(id: UUID) {
        // An unknown id does nothing.
        val p = userPresets.firstOrNull { it.id == id } ?: return
        val before = effectSnapshot()
        simpleContent = p.content
        simpleGenre = p.genre
        simpleSpace = p.space
        // The style comes from the snapshot, then from the first style whose base matches the
        // space, then stays as it was.
        musicStyle = MusicStyle.from(p.snapshot["musicStyle"] as? String)
            ?: MusicStyle.entries.firstOrNull { it.base == p.space }
            ?: musicStyle
        simpleGenreMemory[p.content] = p.genre
        // Load without saving, then the ratio is restored, and applyEffects saves the restored
        // state to the current track or route.
        loadingProfile = true
        batch { applyEffectSnapshot(p.snapshot) }
        loadingProfile = false
        vsDistanceRatio = p.vsDistanceRatio
        prefs.edit().putFloat("vs.distRatio", p.vsDistanceRatio).apply()
        applyEffects()
        // Stores the restored selection in the route or track entry before marking the preset
        // active.
        saveSimpleSelection() // 복원된 간편 선택 저장
        activePresetID = id
        persistUserPresets()
        lastChanges = EffectRules.describe(before, effectSnapshot())
    }

    /** 적용한 프리셋에서 설정이 바뀌었으면 true → 펼친 패널에서 [되돌리기]/[수정] 노출. */
    val activePresetModified: Boolean get() {
        // With no active preset, or an active id that no longer exists, the state counts as
        // unmodified.
        val p = activePresetID?.let { aid -> userPresets.firstOrNull { it.id == aid } } ?: return false
        if (p.content != simpleContent || p.genre != simpleGenre || p.space != simpleSpace) return true
        // Ratios within 0.001 count as equal, so float round-off does not flag a change.
        if (kotlin.math.abs(p.vsDistanceRatio - vsDistanceRatio) > 1e-3f) return true
        return EffectRules.describe(p.snapshot, effectSnapshot()).any { it.changed }
    }

    /** AutoEq(ParametricEQ.txt) 프로파일을 가져와 헤드폰 보정 프로파일로 등록하고 켠다. */
    fun importAutoEq(text: String, name: String): Boolean {
        // Parse failure returns false and leaves the settings unchanged.
        val profile = HeadphoneDB.parse(text, name) ?: return false
        // The imported profile goes first and replaces any earlier custom profile with the same
        // id.
        HeadphoneDB.custom = listOf(profile) + HeadphoneDB.custom.filterNot { it.id == profile.id }
        // Batched, so selecting the profile and enabling correction apply once.
        batch { hpProfileID = profile.id; if (!hpEnabled) hpEnabled = true }
        return true
    }

    /** didSet-style property: a change applies immediately unless batching. */
    private inner class Prop<T>(initial: T) : ReadWriteProperty<Any?, T> {
        /**
         * Each delegated property owns its own Compose state, so the UI can observe each setting
         * separately.
         */
        private val state = mutableStateOf(initial)
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Assigning an equal value does nothing, so no apply and no save; lists such as
            // eqGains compare by content.
            if (state.value == value) return
            state.value = value
            // Outside batch, each change reconfigures the chain, writes prefs and saves a snapshot
            // immediately.
            if (suspendDepth > 0) dirty = true else applyEffects()
        }
    }
}
