package com.renvaza

import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** NATIVE graphics: turning a bitmap through a Matrix gives real pixels only there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoPrepTest {
    /** Twice as wide as [side] is high, red in the top left quarter of each side, blue elsewhere. */
    private fun marked(side: Int): Bitmap = TestPhotos.bitmap(2 * side, side, IntArray(2 * side * side) { i ->
        if (i % (2 * side) < side / 2 && i / (2 * side) < side / 2) 0xFFFF0000.toInt() else 0xFF0000FF.toInt()
    })

    private fun isRed(color: Int) = (color shr 16 and 0xFF) > 200 && (color and 0xFF) < 60

    @Test
    fun cameraJpegTurnsThenMirrors() {
        val bitmap = PhotoPrep.fromJpegBytes(RobolectricHost.jpeg(marked(20)), 90, mirror = true)!!
        assertEquals(20 to 40, bitmap.width to bitmap.height)
        // Turned a quarter clockwise the red mark is top right; mirrored, top left.
        assertTrue(isRed(bitmap.getPixel(2, 2)))
        assertFalse(isRed(bitmap.getPixel(17, 2)))
        assertFalse(isRed(bitmap.getPixel(2, 37)))
    }

    @Test
    fun pickedPhotoTurnsByItsExifAndScalesDown() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg")
        file.writeBytes(RobolectricHost.jpeg(marked(1300)))
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val bitmap = PhotoPrep.fromUri(RuntimeEnvironment.getApplication().contentResolver, Uri.fromFile(file))!!
        assertEquals(640 to 1280, bitmap.width to bitmap.height)
        assertTrue(isRed(bitmap.getPixel(630, 10)))
        assertFalse(isRed(bitmap.getPixel(10, 10)))
    }
}
