package com.renvaza

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Moves the picture with its landmarks. The destination points and points on the image's border
 * are triangulated (Delaunay); each destination triangle is filled from the matching source
 * triangle through the affine map between the two.
 */
object MeshWarp {

    /** Returns a new bitmap in which the pixel at landmarks[i] has moved to dest[i] (x,y pairs). */
    fun warp(source: Bitmap, landmarks: FloatArray, dest: FloatArray): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h).also { source.getPixels(it, 0, w, 0, 0, w, h) }
        val right = (w - 1).toFloat()
        val bottom = (h - 1).toFloat()
        // Border points map to themselves, so the picture's edges stay put.
        val border = floatArrayOf(
            0f, 0f, right / 2, 0f, right, 0f, right, bottom / 2,
            right, bottom, right / 2, bottom, 0f, bottom, 0f, bottom / 2,
        )
        val from = landmarks + border
        val to = dest.copyOf(landmarks.size) + border
        // Pixels outside every triangle (none, unless the mesh degenerates) keep the source's.
        val result = pixels.copyOf()
        val triangles = triangulate(to)
        for (t in triangles.indices step 3) {
            fill(result, pixels, w, h, from, to, triangles[t], triangles[t + 1], triangles[t + 2])
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(result, 0, w, 0, 0, w, h) }
    }

    private fun fill(result: IntArray, pixels: IntArray, w: Int, h: Int, from: FloatArray, to: FloatArray, a: Int, b: Int, c: Int) {
        val x0 = to[a * 2].toDouble(); val y0 = to[a * 2 + 1].toDouble()
        val x1 = to[b * 2].toDouble(); val y1 = to[b * 2 + 1].toDouble()
        val x2 = to[c * 2].toDouble(); val y2 = to[c * 2 + 1].toDouble()
        val det = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2)
        if (abs(det) < 1e-9) return
        val minX = floor(minOf(x0, x1, x2)).toInt().coerceAtLeast(0)
        val maxX = ceil(maxOf(x0, x1, x2)).toInt().coerceAtMost(w - 1)
        val minY = floor(minOf(y0, y1, y2)).toInt().coerceAtLeast(0)
        val maxY = ceil(maxOf(y0, y1, y2)).toInt().coerceAtMost(h - 1)
        for (y in minY..maxY) for (x in minX..maxX) {
            // Barycentric weights of the pixel in the destination triangle; the same weights on the
            // source triangle give the point it comes from.
            val l0 = ((y1 - y2) * (x - x2) + (x2 - x1) * (y - y2)) / det
            val l1 = ((y2 - y0) * (x - x2) + (x0 - x2) * (y - y2)) / det
            val l2 = 1 - l0 - l1
            if (l0 < -EDGE || l1 < -EDGE || l2 < -EDGE) continue
            val u = l0 * from[a * 2] + l1 * from[b * 2] + l2 * from[c * 2]
            val v = l0 * from[a * 2 + 1] + l1 * from[b * 2 + 1] + l2 * from[c * 2 + 1]
            result[y * w + x] = sample(pixels, w, h, u, v)
        }
    }

    /** Bilinear sample at (x, y), clamped to the picture. */
    private fun sample(pixels: IntArray, w: Int, h: Int, x: Double, y: Double): Int {
        val cx = x.coerceIn(0.0, w - 1.0)
        val cy = y.coerceIn(0.0, h - 1.0)
        val left = cx.toInt()
        val top = cy.toInt()
        val fx = cx - left
        val fy = cy - top
        val rightX = minOf(left + 1, w - 1)
        val lowerY = minOf(top + 1, h - 1)
        val p00 = pixels[top * w + left]
        val p10 = pixels[top * w + rightX]
        val p01 = pixels[lowerY * w + left]
        val p11 = pixels[lowerY * w + rightX]
        var color = 0
        for (shift in 0..24 step 8) {
            val value = ((p00 ushr shift) and 0xFF) * (1 - fx) * (1 - fy) + ((p10 ushr shift) and 0xFF) * fx * (1 - fy) +
                ((p01 ushr shift) and 0xFF) * (1 - fx) * fy + ((p11 ushr shift) and 0xFF) * fx * fy
            color = color or ((value + 0.5).toInt().coerceIn(0, 255) shl shift)
        }
        return color
    }

    /**
     * Bowyer-Watson Delaunay triangulation of x,y pairs, as vertex index triples. A point that
     * repeats an earlier one is left out.
     */
    private fun triangulate(points: FloatArray): IntArray {
        val n = points.size / 2
        val xs = DoubleArray(n + 3) { if (it < n) points[it * 2].toDouble() else 0.0 }
        val ys = DoubleArray(n + 3) { if (it < n) points[it * 2 + 1].toDouble() else 0.0 }
        val minX = xs.take(n).min(); val maxX = xs.take(n).max()
        val minY = ys.take(n).min(); val maxY = ys.take(n).max()
        // A triangle far larger than the points holds them all; it is dropped at the end.
        val span = maxOf(maxX - minX, maxY - minY, 1.0) * 100
        val midX = (minX + maxX) / 2
        val midY = (minY + maxY) / 2
        xs[n] = midX - 2 * span; ys[n] = midY - span
        xs[n + 1] = midX + 2 * span; ys[n + 1] = midY - span
        xs[n + 2] = midX; ys[n + 2] = midY + 2 * span
        var triangles = mutableListOf(Triangle(n, n + 1, n + 2, xs, ys))
        val seen = HashSet<Pair<Double, Double>>()
        for (p in 0 until n) {
            if (!seen.add(xs[p] to ys[p])) continue
            val (bad, good) = triangles.partition { it.encloses(xs[p], ys[p]) }
            // The hole's rim: edges of exactly one removed triangle.
            val rim = LinkedHashMap<Pair<Int, Int>, Pair<Int, Int>>()
            for (t in bad) for ((i, j) in listOf(t.a to t.b, t.b to t.c, t.c to t.a)) {
                val key = minOf(i, j) to maxOf(i, j)
                if (rim.remove(key) == null) rim[key] = i to j
            }
            triangles = good.toMutableList()
            rim.values.forEach { (i, j) -> triangles.add(Triangle(i, j, p, xs, ys)) }
        }
        return triangles.filter { it.a < n && it.b < n && it.c < n }.flatMap { listOf(it.a, it.b, it.c) }.toIntArray()
    }

    private class Triangle(val a: Int, val b: Int, val c: Int, xs: DoubleArray, ys: DoubleArray) {
        private val centerX: Double
        private val centerY: Double
        private val radiusSquared: Double

        init {
            val d = 2 * (xs[a] * (ys[b] - ys[c]) + xs[b] * (ys[c] - ys[a]) + xs[c] * (ys[a] - ys[b]))
            val sa = xs[a] * xs[a] + ys[a] * ys[a]
            val sb = xs[b] * xs[b] + ys[b] * ys[b]
            val sc = xs[c] * xs[c] + ys[c] * ys[c]
            // A flat triangle gets an endless circle, so the next point nearby replaces it.
            if (abs(d) < 1e-12) {
                centerX = xs[a]; centerY = ys[a]; radiusSquared = Double.MAX_VALUE
            } else {
                centerX = (sa * (ys[b] - ys[c]) + sb * (ys[c] - ys[a]) + sc * (ys[a] - ys[b])) / d
                centerY = (sa * (xs[c] - xs[b]) + sb * (xs[a] - xs[c]) + sc * (xs[b] - xs[a])) / d
                radiusSquared = (xs[a] - centerX) * (xs[a] - centerX) + (ys[a] - centerY) * (ys[a] - centerY)
            }
        }

        fun encloses(x: Double, y: Double): Boolean =
            (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY) < radiusSquared
    }

    private const val EDGE = 1e-6
}
