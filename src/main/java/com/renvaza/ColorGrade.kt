/*
 * Color grade choices; OFF makes the pipeline skip the grade filter.
 */
package com.renvaza

enum class ColorGrade { OFF, WARM, COOL }
