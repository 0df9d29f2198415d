package com.renvaza

import android.graphics.Bitmap
import kotlin.math.abs

/** Pictures drawn pixel by pixel, so they come out the same in every graphics mode. */
object TestPhotos {
    const val SKIN = 0xFFE0AC8C.toInt()
    const val BACKGROUND = 0xFF3050A0.toInt()
    private const val DARK = 0xFF202020.toInt()
    private const val LIPS = 0xFF902030.toInt()

    /**
     * A skin-toned oval with dark eyes and lips where MediaPipe's canonical face has them, on a
     * plain background, the oval's box at [left], [top] and [faceWidth] x [faceHeight].
     */
    fun face(
        width: Int = 240, height: Int = 300,
        left: Int = 40, top: Int = 40, faceWidth: Int = 160, faceHeight: Int = 210,
    ): Bitmap {
        fun inOval(x: Int, y: Int, cx: Float, cy: Float, rx: Float, ry: Float): Boolean {
            val dx = (x - left - cx * faceWidth) / (rx * faceWidth)
            val dy = (y - top - cy * faceHeight) / (ry * faceHeight)
            return dx * dx + dy * dy <= 1f
        }
        val pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            when {
                !inOval(x, y, 0.5f, 0.5f, 0.5f, 0.5f) -> BACKGROUND
                inOval(x, y, 0.296f, 0.318f, 0.07f, 0.035f) || inOval(x, y, 0.704f, 0.318f, 0.07f, 0.035f) -> DARK
                inOval(x, y, 0.5f, 0.71f, 0.16f, 0.035f) -> LIPS
                else -> SKIN
            }
        }
        return bitmap(width, height, pixels)
    }

    fun plain(width: Int, height: Int, color: Int): Bitmap = bitmap(width, height, IntArray(width * height) { color })

    fun bitmap(width: Int, height: Int, pixels: IntArray): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { it.setPixels(pixels, 0, width, 0, 0, width, height) }

    fun pixels(bitmap: Bitmap): IntArray =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    /** The share of pixels whose colour differs by more than rounding in some channel. */
    fun changedShare(a: IntArray, b: IntArray): Float {
        val changed = a.indices.count { i -> (0..16 step 8).any { abs((a[i] shr it and 0xFF) - (b[i] shr it and 0xFF)) > 12 } }
        return changed.toFloat() / a.size
    }
}
