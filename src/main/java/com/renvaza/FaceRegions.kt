package com.renvaza

/**
 * Index lists into MediaPipe's 478 face landmarks (468 mesh points, then the two irises). "Right"
 * is the person's right, which lies on the image's left.
 */
object FaceRegions {
    /** A ring in order from the top of the forehead, so it can be filled as a polygon. */
    val faceOval = intArrayOf(
        10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
        152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109,
    )

    val rightEye = intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 246, 161, 160, 159, 158, 157, 173)
    val leftEye = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 466, 388, 387, 386, 385, 384, 398)

    /** Each iris centre (468, 473) followed by its rim. */
    val rightIris = intArrayOf(468, 469, 470, 471, 472)
    val leftIris = intArrayOf(473, 474, 475, 476, 477)

    val rightBrow = intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107)
    val leftBrow = intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336)

    /** From the bridge (168, 6) down to the tip (1) and the point above the lip (2), then the wings. */
    val nose = intArrayOf(
        168, 6, 197, 195, 5, 4, 1, 19, 94, 2, 98, 97, 326, 327, 294, 278, 344, 440, 275, 45, 220, 115,
        48, 64,
    )

    /** Outer then inner edge of each lip; both start and end at the mouth's corners. */
    val upperLip = intArrayOf(
        61, 185, 40, 39, 37, 0, 267, 269, 270, 409, 291,
        78, 191, 80, 81, 82, 13, 312, 311, 310, 415, 308,
    )
    val lowerLip = intArrayOf(
        61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291,
        78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308,
    )

    /** Both lips, each point once, so moving every entry moves each point once. */
    val lips = (upperLip + lowerLip).distinct().toIntArray()

    /** Mesh points below the eyes beside the nose, right cheek then left. */
    val cheeks = intArrayOf(
        50, 101, 36, 205, 187, 123, 116, 117, 118, 119,
        280, 330, 266, 425, 411, 352, 345, 346, 347, 348,
    )

    /** The oval from 234 down round the chin (152) to 454. */
    val jaw = intArrayOf(
        234, 93, 132, 58, 172, 136, 150, 149, 176, 148, 152, 377, 400, 378, 379, 365, 397, 288, 361,
        323, 454,
    )
}
