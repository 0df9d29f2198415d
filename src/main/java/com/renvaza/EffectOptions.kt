/*
 * Switches for the optional post-effects, all off by default and read by the caricature pipeline.
 */
package com.renvaza

data class EffectOptions(
    val heavyOutline: Boolean = false,
    val halftone: Boolean = false,
    val solidBackdrop: Boolean = false,
    val grade: ColorGrade = ColorGrade.OFF
)
