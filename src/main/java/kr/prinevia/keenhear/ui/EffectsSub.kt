/*
 * Enumerates three exclusive choices, EQ, ADVANCED and HEADPHONES, in that order.
 */
package kr.prinevia.keenhear.ui

enum class EffectsSub { EQ, ADVANCED, HEADPHONES }
