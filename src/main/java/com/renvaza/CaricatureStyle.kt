/*
 * Caricature looks to choose from; COMIC_INK and SKETCH also run a post-process filter.
 */
package com.renvaza

enum class CaricatureStyle { CLASSIC, BIG_NOSE, GOOFY_GRIN, CHIBI, COMIC_INK, SKETCH }
