// Stand-in for MediaPipe tasks-vision (not served by any registry here): see README.md.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** An image handed to a task. Closing it frees the bitmap it holds. */
class MPImage internal constructor(internal val bitmap: Bitmap) : AutoCloseable {
    override fun close() {
        bitmap.recycle()
    }
}
