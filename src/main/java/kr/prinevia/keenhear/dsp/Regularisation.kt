/*
 * Declares two regularisation modes, FIXED and PER_BIN, carrying no data or behaviour.
 */
package kr.prinevia.keenhear.dsp

enum class Regularisation { FIXED, PER_BIN }
