// Stand-in for MediaPipe tasks-vision (not served by any registry here): see README.md.
package com.google.mediapipe.tasks.components.containers

/** A landmark as a fraction of the image's width (x) and height (y). */
class NormalizedLandmark internal constructor(private val x: Float, private val y: Float) {
    fun x(): Float = x

    fun y(): Float = y
}
