/*
 * Groups transaural settings with defaults: geometry, boost cap in dB, regularisation, strength
 * and a 200–7000 Hz band.
 */
package kr.prinevia.keenhear.dsp

data class TransauralParams(
    val geometry: TransauralGeometry = TransauralGeometry(),
    val maxBoostDB: Float = 7.0f,
    val regularisation: Regularisation = Regularisation.FIXED,
    val strength: Float = 1.0f,
    val lowHz: Float = 200.0f,
    val highHz: Float = 7000.0f,
)
