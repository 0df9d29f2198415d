// Stand-in for MediaPipe tasks-vision (not served by any registry here): see README.md.
package com.google.mediapipe.tasks.vision.facelandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/** One list of landmarks per face found; empty when there is none. */
class FaceLandmarkerResult internal constructor(private val faces: List<List<NormalizedLandmark>>) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = faces
}
