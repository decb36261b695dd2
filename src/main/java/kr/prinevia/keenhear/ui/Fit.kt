package kr.prinevia.keenhear.ui

/**
 * Both values are fixed at construction and never change.
 */
private class Fit(val scale: Float, val baselineY: Float)
