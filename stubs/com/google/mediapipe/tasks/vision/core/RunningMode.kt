// Stand-in for MediaPipe tasks-vision (not served by any registry here): see README.md.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
