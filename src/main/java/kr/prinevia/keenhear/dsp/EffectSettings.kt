/*
 * Declares the effect chain's parameters as one flat set of mutable properties, grouped by effect
 * with an enable flag followed by its amounts. The snapshot, rule and flavor functions read and
 * write them directly.
 */
package kr.prinevia.keenhear.dsp

/**
 * 이펙트 체인 파라미터 계약.
 */
interface EffectSettings {
    var balance: Float
    /**
     * On restore, eqGains is replaced only by a list with Equalizer.bandCount entries.
     */
    var eqEnabled: Boolean; var eqGains: List<Float>
    var toneBass: Float; var toneTreble: Float
    var exEnabled: Boolean; var exAmount: Float
    var trEnabled: Boolean; var trAmount: Float
    var dlEnabled: Boolean; var dlAmount: Float; var dlKaraoke: Boolean
    var cpEnabled: Boolean; var cpAmount: Float
    var ldEnabled: Boolean; var ldStrength: Float
    var vbEnabled: Boolean; var vbAmount: Float; var vbCut: Boolean
    var cfEnabled: Boolean; var cfFeed: Float; var cfCutoff: Float
    /**
     * vsAzimuth is the only Int parameter; snapshot restore truncates any Number to fit it.
     */
    var vsEnabled: Boolean; var vsAzimuth: Int; var vsMix: Float
    var swEnabled: Boolean; var swWidth: Float
    var rvEnabled: Boolean; var rvSize: Float; var rvDamp: Float; var rvWet: Float; var rvWidth: Float
    var taEnabled: Boolean; var taStrength: Float
    var taSpacing: Float; var taDistance: Float; var taOffset: Float
    var taHeight: Float; var taYaw: Float; var taHeadRadius: Float; var taMaxBoost: Float
    var hpEnabled: Boolean; var hpProfileID: String
    var spkEnabled: Boolean; var spkProfileID: String
    var monoMix: Boolean; var swapLR: Boolean
    var limLookahead: Float
}
