// Stand-in for MediaPipe tasks-vision (not served by any registry here): see README.md.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor() {
    class Builder internal constructor() {
        /** Taken and never read: the stand-in has no model. */
        fun setModelAssetPath(path: String) = this

        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
