/*
 * Runs a MediaPipe face landmarker in single-image mode, created on first use, and converts the
 * first face it finds into pixel coordinates. close releases the model, and a later detect call
 * creates it again.
 */
package com.renvaza

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

class FaceEngine(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private var landmarker: FaceLandmarker? = null

    fun open() {
        // Repeated calls reuse the existing instance.
        if (landmarker != null) return
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL_ASSET).build())
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(1)
            .setMinFaceDetectionConfidence(0.5f)
            .setMinFacePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .build()
        landmarker = FaceLandmarker.createFromOptions(appContext, options)
    }

    fun detect(bitmap: Bitmap): FloatArray? {
        open()
        val current = landmarker ?: return null
        // Detection runs on an immutable ARGB_8888 copy; if the copy fails, the result is null.
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return null
        val image = BitmapImageBuilder(copy).build()
        return try {
            val detected = current.detect(image)
            val face = detected.faceLandmarks().firstOrNull() ?: return null
            // A face with fewer than 468 landmarks yields null.
            if (face.size < 468) return null
            // Normalized landmarks are scaled by the source width and height and stored as
            // interleaved x,y pairs.
            FloatArray(face.size * 2).also {
                val w = bitmap.width.toFloat()
                val h = bitmap.height.toFloat()
                face.forEachIndexed { i, p ->
                    it[i * 2] = p.x() * w
                    it[i * 2 + 1] = p.y() * h
                }
            }
        } finally {
            // This runs on every exit, including the early null returns and exceptions.
            image.close()
        }
    }

    override fun close() {
        landmarker?.close()
        landmarker = null
    }

    private companion object {
        const val MODEL_ASSET = "face_landmarker.task"
    }
}
