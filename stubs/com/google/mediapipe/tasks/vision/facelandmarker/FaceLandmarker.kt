// Stand-in for MediaPipe tasks-vision (not served by any registry here): see README.md.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

/**
 * Finds one face without a model: the face is the bounding box of the skin-toned pixels, and
 * MediaPipe's canonical face (canonical-face-478.txt, one `x y` line per landmark, in a unit square)
 * is placed into that box. Too few skin-toned pixels means no face.
 */
class FaceLandmarker private constructor(private val canonical: FloatArray) : AutoCloseable {

    fun detect(image: MPImage): FaceLandmarkerResult {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        var skin = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (!isSkin(pixels[y * w + x])) continue
            skin++
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
        if (skin < w * h * MIN_SKIN_SHARE) return FaceLandmarkerResult(emptyList())
        val boxWidth = (right - left + 1).toFloat()
        val boxHeight = (bottom - top + 1).toFloat()
        val face = List(canonical.size / 2) { i ->
            NormalizedLandmark(
                (left + canonical[i * 2] * boxWidth) / w,
                (top + canonical[i * 2 + 1] * boxHeight) / h,
            )
        }
        return FaceLandmarkerResult(listOf(face))
    }

    override fun close() {}

    /** A common RGB rule for skin under daylight: reddish, neither grey nor dark. */
    private fun isSkin(color: Int): Boolean {
        val r = (color shr 16) and 0xFF
        val g = (color shr 8) and 0xFF
        val b = color and 0xFF
        return r > 95 && g > 40 && b > 20 && maxOf(r, g, b) - minOf(r, g, b) > 15 &&
            r - g > 15 && r > b
    }

    class FaceLandmarkerOptions private constructor() {
        class Builder internal constructor() {
            fun setBaseOptions(options: BaseOptions) = this

            fun setRunningMode(mode: RunningMode) = this

            /** The stand-in always looks for one face. */
            fun setNumFaces(count: Int) = this

            fun setMinFaceDetectionConfidence(confidence: Float) = this

            fun setMinFacePresenceConfidence(confidence: Float) = this

            fun setMinTrackingConfidence(confidence: Float) = this

            fun build() = FaceLandmarkerOptions()
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        /** Below this share of the picture's pixels, nothing counts as a face. */
        private const val MIN_SKIN_SHARE = 0.02f

        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker {
            val text = FaceLandmarker::class.java.getResourceAsStream("canonical-face-478.txt")!!
                .bufferedReader().use { it.readText() }
            val values = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toFloat() }
            return FaceLandmarker(values.toFloatArray())
        }
    }
}
