/*
 * Pixel filters that each read a Bitmap's ARGB pixels into an IntArray, compute a new array and
 * return a new ARGB_8888 bitmap without writing to the source. They share a small set of helpers:
 * gray turns pixels into luma, sobel turns luma into edge strength from 0 to 255, dilate thickens
 * those edges, and mix and rgb blend and pack colors into clamped, fully opaque values.
 * solidBackdrop also reads face landmark positions stored as interleaved x,y pairs. The caller
 * owns both the input and the returned bitmap.
 */
package com.renvaza

import android.graphics.Bitmap
import kotlin.math.abs

object Effects {
    /**
     * Posterizes each channel and darkens it toward black by edge strength, with edges dilated
     * over a 3x3 window so the lines widen by one pixel on each side.
     */
    fun comicInk(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = source.pixels()
        val gray = gray(pixels)
        val edges = dilate(sobel(gray, w, h), w, h, radius = 1)
        val result = IntArray(pixels.size)
        for (i in pixels.indices) {
            val color = pixels[i]
            val r = posterize((color shr 16) and 0xFF)
            val g = posterize((color shr 8) and 0xFF)
            val b = posterize(color and 0xFF)
            // Ink rises linearly from 0 at edge strength 10 to full strength at 38; for example,
            // strength 24 gives 0.5, which halves each posterized channel.
            val ink = ((edges[i] - 10) / 28f).coerceIn(0f, 1f)
            result[i] = rgb((r * (1f - ink)).toInt(), (g * (1f - ink)).toInt(), (b * (1f - ink)).toInt())
        }
        return result.bitmap(w, h)
    }

    /**
     * Builds a pencil look from two darkness terms: shading from gray values below 243, and
     * outlines from undilated Sobel edges.
     */
    fun sketch(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = source.pixels()
        val gray = gray(pixels)
        val edges = sobel(gray, w, h)
        val result = IntArray(pixels.size)
        for (i in pixels.indices) {
            val lines = ((243 - gray[i]) * 1.55f).coerceIn(0f, 255f)
            val outline = (edges[i] * 1.35f).coerceIn(0f, 255f)
            // Darkness is clamped to 0..255 and scaled by 0.96, so v stays between 1 and 246; a
            // flat pale pixel (gray 243, no edge) gives v 246 and the color (246, 241, 231).
            val v = (246 - (lines * 0.82f + outline * 0.95f).coerceIn(0f, 255f) * 0.96f).toInt()
            result[i] = rgb(v, (v * 0.98f).toInt(), (v * 0.94f).toInt())
        }
        return result.bitmap(w, h)
    }

    /**
     * Blends the fixed outline color over the source wherever edges, dilated over a 5x5 window,
     * are strong.
     */
    fun heavyOutline(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = source.pixels()
        val edges = dilate(sobel(gray(pixels), w, h), w, h, radius = 2)
        val result = IntArray(pixels.size)
        for (i in pixels.indices) {
            // The blend weight runs from 0 at edge strength 24 to 1 at strength 94; strength 59
            // mixes the pixel halfway.
            val outline = ((edges[i] - 24) / 70f).coerceIn(0f, 1f)
            result[i] = mix(pixels[i], 0xFF141414.toInt(), outline)
        }
        return result.bitmap(w, h)
    }

    /**
     * Works in two passes: first it sums the channels of each 14-pixel cell, then it draws one dot
     * per cell whose size grows with the cell's darkness.
     */
    fun halftone(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = source.pixels()
        val cell = 14
        val result = IntArray(pixels.size)
        // Ceiling division gives a partial last column or row its own cell; a width of 100 gives 8
        // cells, the last one 2 pixels wide.
        val cellsX = (w + cell - 1) / cell
        val cellsY = (h + cell - 1) / cell
        val sums = IntArray(cellsX * cellsY * 3)
        val counts = IntArray(cellsX * cellsY)
        for (y in 0 until h) {
            val cy = y / cell
            for (x in 0 until w) {
                val cx = x / cell
                val k = cy * cellsX + cx
                val color = pixels[y * w + x]
                sums[k * 3] += (color shr 16) and 0xFF
                sums[k * 3 + 1] += (color shr 8) and 0xFF
                sums[k * 3 + 2] += color and 0xFF
                counts[k]++
            }
        }
        for (y in 0 until h) {
            val cy = y / cell
            for (x in 0 until w) {
                val cx = x / cell
                val k = cy * cellsX + cx
                // Each cell reached here already holds a count of at least one, and the floor
                // keeps the division defined in any case.
                val n = counts[k].coerceAtLeast(1)
                val average = rgb(sums[k * 3] / n, sums[k * 3 + 1] / n, sums[k * 3 + 2] / n)
                // This is the offset of the pixel center from the center of a full cell, ranging
                // from -6.5 to 6.5, so dots in partial edge cells are clipped rather than
                // re-centered.
                val lx = x % cell + 0.5f - cell / 2f
                val ly = y % cell + 0.5f - cell / 2f
                // The radius is 0.42 of the cell width, scaled between 0.18 and 1 by darkness:
                // luma 0 gives about 5.88 pixels and luma 255 about 1.06.
                val radius = ((1f - luma(average) / 255f) * 0.82f + 0.18f) * cell * 0.42f
                // Pixels inside the dot take the ink color; the rest take the cell average pulled
                // 62% toward the fixed paper color.
                result[y * w + x] = if (lx * lx + ly * ly <= radius * radius) 0xFF141414.toInt() else mix(average, 0xFFFFF6EA.toInt(), 0.62f)
            }
        }
        return result.bitmap(w, h)
    }

    /**
     * Keeps pixels inside the face outline, enlarged by 3% about its centroid, and fills all other
     * pixels with a color sampled from the image corner farthest from that centroid. The pipeline
     * passes the warped landmarks, which must hold an x,y pair for every index listed in
     * FaceRegions.faceOval.
     */
    fun solidBackdrop(source: Bitmap, landmarks: FloatArray): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = source.pixels()
        val polygonX = FloatArray(FaceRegions.faceOval.size)
        val polygonY = FloatArray(FaceRegions.faceOval.size)
        var centerX = 0f
        var centerY = 0f
        for (i in FaceRegions.faceOval.indices) {
            val index = FaceRegions.faceOval[i]
            polygonX[i] = landmarks[index * 2]
            polygonY[i] = landmarks[index * 2 + 1]
            centerX += polygonX[i]
            centerY += polygonY[i]
        }
        centerX /= FaceRegions.faceOval.size
        centerY /= FaceRegions.faceOval.size
        for (i in polygonX.indices) {
            // Scaling about the centroid by 1.03 moves each point outward by 3% of its distance,
            // which leaves a thin margin beyond the outline.
            polygonX[i] = centerX + (polygonX[i] - centerX) * 1.03f
            polygonY[i] = centerY + (polygonY[i] - centerY) * 1.03f
        }
        val bg = farthestCornerColor(pixels, w, h, centerX, centerY)
        val result = IntArray(pixels.size)
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            // Testing at the pixel center (x + 0.5, y + 0.5) treats each pixel as a unit square.
            result[i] = if (pointInPolygon(x + 0.5f, y + 0.5f, polygonX, polygonY)) pixels[i] else bg
        }
        return result.bitmap(w, h)
    }

    /**
     * WARM raises red and green and lowers blue, while the other branch lowers red and raises
     * blue. rgb clamps the results; for example, WARM turns red 200 into 228 and blue 20 into 9.
     */
    fun grade(source: Bitmap, grade: ColorGrade): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = source.pixels()
        val result = IntArray(pixels.size)
        for (i in pixels.indices) {
            val r = (pixels[i] shr 16) and 0xFF; val g = (pixels[i] shr 8) and 0xFF; val b = pixels[i] and 0xFF
            result[i] = if (grade == ColorGrade.WARM) rgb((r * 1.07f + 14).toInt(), (g * 1.02f + 4).toInt(), (b * .88f - 8).toInt())
            else rgb((r * .88f - 4).toInt(), (g * .98f + 2).toInt(), (b * 1.08f + 16).toInt())
        }
        return result.bitmap(w, h)
    }

    /**
     * Averages a square block of up to 16x16 pixels taken from the corner whose block center is
     * farthest from the face center; in a 10x300 image the block shrinks to 10x10 so it still
     * fits.
     */
    private fun farthestCornerColor(pixels: IntArray, w: Int, h: Int, faceX: Float, faceY: Float): Int {
        val sample = 16.coerceAtMost(minOf(w, h)).coerceAtLeast(1)
        val corners = listOf(0 to 0, w - sample to 0, 0 to h - sample, w - sample to h - sample)
        val corner = corners.maxBy { Math.hypot((it.first + sample / 2f - faceX).toDouble(), (it.second + sample / 2f - faceY).toDouble()) }
        var r = 0; var g = 0; var b = 0; var n = 0
        for (y in corner.second until corner.second + sample) for (x in corner.first until corner.first + sample) {
            val c = pixels[y * w + x]
            r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
        }
        return rgb(r / n, g / n, b / n)
    }

    private fun pointInPolygon(x: Float, y: Float, polyX: FloatArray, polyY: FloatArray): Boolean {
        var inside = false
        var j = polyX.lastIndex
        for (i in polyX.indices) {
            // Uses even-odd ray casting: an edge counts when it straddles row y and crosses it to
            // the right of x. The straddle test guarantees that polyY[j] differs from polyY[i], so
            // the division is never by zero.
            if (polyY[i] > y != polyY[j] > y && x < (polyX[j] - polyX[i]) * (y - polyY[i]) / (polyY[j] - polyY[i]) + polyX[i]) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Applies a max filter over a square window of side 2*radius+1, clipped at the borders; radius
     * 1 means a 3x3 window.
     */
    private fun dilate(src: IntArray, w: Int, h: Int, radius: Int): IntArray {
        val out = IntArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var max = 0
            for (oy in -radius..radius) {
                val yy = y + oy
                if (yy !in 0 until h) continue
                for (ox in -radius..radius) {
                    val xx = x + ox
                    if (xx in 0 until w) max = maxOf(max, src[yy * w + xx])
                }
            }
            out[y * w + x] = max
        }
        return out
    }

    private fun sobel(gray: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(gray.size)
        // The one-pixel border stays 0 because the 3x3 kernel needs every neighbor.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val gx = -gray[i - w - 1] + gray[i - w + 1] - 2 * gray[i - 1] + 2 * gray[i + 1] - gray[i + w - 1] + gray[i + w + 1]
            val gy = -gray[i - w - 1] - 2 * gray[i - w] - gray[i - w + 1] + gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1]
            // The sum |gx|+|gy| is capped at 1020 and divided by 4 so it fits in 0..255.
            out[i] = ((abs(gx) + abs(gy)).coerceAtMost(1020)) / 4
        }
        return out
    }

    private fun gray(pixels: IntArray): IntArray = IntArray(pixels.size) { luma(pixels[it]) }
    /**
     * Computes integer luma with weights that add up to 256, so the shift by 8 keeps white at 255.
     */
    private fun luma(color: Int): Int = (((color shr 16) and 255) * 77 + ((color shr 8) and 255) * 150 + (color and 255) * 29) shr 8
    /**
     * Quantizes a channel to five levels (0, 63, 127, 191, 255); for example, 50 maps to 63 and
     * 200 maps to 191.
     */
    private fun posterize(c: Int): Int = ((c * 4 + 96) / 255) * 255 / 4
    /**
     * Blends linearly per channel: t of 0 returns a and t of 1 returns b.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val i = 1f - t
        return rgb((((a shr 16) and 255) * i + ((b shr 16) and 255) * t).toInt(), (((a shr 8) and 255) * i + ((b shr 8) and 255) * t).toInt(), ((a and 255) * i + (b and 255) * t).toInt())
    }
    /**
     * Clamps each channel to 0..255 and sets alpha to 255, so every output pixel is opaque.
     */
    private fun rgb(r: Int, g: Int, b: Int): Int = (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    /**
     * Reads the rows into a new array using a stride equal to the width.
     */
    private fun Bitmap.pixels(): IntArray = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    private fun IntArray.bitmap(w: Int, h: Int): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(this, 0, w, 0, 0, w, h) }
}
