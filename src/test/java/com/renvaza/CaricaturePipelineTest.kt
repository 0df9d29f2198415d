/*
 * Checks the caricature path under Robolectric: MeshWarp on a synthetic picture, every
 * CaricatureStyle through CaricaturePipeline.render, FeatureWarp's eye moves, and the solid
 * backdrop with a colour grade. The render tests first take landmarks from FaceEngine.detect on a
 * TestPhotos face, and fail at once if it finds none.
 */
package com.renvaza

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaricaturePipelineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun meshWarpKeepsStillPointsAndCarriesAMovedOne() {
        val w = 60
        // Red x*4 peaks at 236 and green y*6 at 234, so no shifted value spills into the next
        // channel and every pixel's colour stays distinct.
        val h = 40
        // Every pixel its own colour, so a pixel taken from the wrong place shows.
        val source = TestPhotos.bitmap(w, h, IntArray(w * h) { i -> 0xFF000080.toInt() or ((i % w) * 4 shl 16) or ((i / w) * 6 shl 8) })
        val landmarks = floatArrayOf(15f, 10f, 45f, 10f, 30f, 20f, 15f, 30f, 45f, 30f)

        // An identity move hands each pixel its own position back, with zero bilinear fractions,
        // so the copy is exact.
        val same = MeshWarp.warp(source, landmarks, landmarks.copyOf())
        assertNotSame(source, same)
        assertArrayEquals(TestPhotos.pixels(source), TestPhotos.pixels(same))

        // Entries 4 and 5 are landmark 2, moved from (30, 20) to (36, 24).
        val moved = landmarks.copyOf().also { it[4] = 36f; it[5] = 24f }
        val warped = MeshWarp.warp(source, landmarks, moved)
        // (36, 24) is a destination vertex, where its barycentric weight is 1, so the pixel is
        // read from exactly (30, 20).
        assertEquals(source.getPixel(30, 20), warped.getPixel(36, 24))
        // The corner is one of the border points warp adds, which map to themselves.
        assertEquals(source.getPixel(w - 1, h - 1), warped.getPixel(w - 1, h - 1))
    }

    @Test
    fun everyStyleRendersItsOwnPictureAndLeavesTheSourceUsable() {
        val face = TestPhotos.face()
        val photo = TestPhotos.pixels(face)
        val landmarks = FaceEngine(app).detect(face)!!
        val results = CaricatureStyle.values().map {
            TestPhotos.pixels(CaricaturePipeline.render(face, landmarks, it, EffectOptions()))
        }
        for (i in results.indices) {
            assertTrue(CaricatureStyle.values()[i].name, TestPhotos.changedShare(photo, results[i]) > 0.01f)
            // Styles must also differ from one another, by over 0.001 against every earlier style.
            for (j in 0 until i) assertTrue(TestPhotos.changedShare(results[j], results[i]) > 0.001f)
        }
        assertFalse(face.isRecycled)
        assertArrayEquals(photo, TestPhotos.pixels(face))
    }

    @Test
    fun eyeSpreadCarriesEachIrisWithItsEye() {
        val landmarks = FaceEngine(app).detect(TestPhotos.face())!!
        val warped = FloatArray(landmarks.size)
        FeatureWarp.apply(landmarks, warped, CaricatureStyle.CHIBI, 240, 300)
        // Where the iris sits between its eye's corners; moving and scaling the eye about the iris keeps it.
        fun share(p: FloatArray, iris: Int, inner: Int, outer: Int) = (p[iris * 2] - p[outer * 2]) / (p[inner * 2] - p[outer * 2])
        // Points 468 and 473 are the iris centres, paired with each eye's inner and outer corners.
        // For example, outer x 100, inner 140 and iris 120 give 0.5, and the warped share must
        // stay within 0.01 of that.
        for ((iris, inner, outer) in listOf(Triple(468, 133, 33), Triple(473, 362, 263))) {
            assertEquals(share(landmarks, iris, inner, outer), share(warped, iris, inner, outer), 0.01f)
        }
    }

    @Test
    fun backdropFillsOutsideTheWarpedOvalWithTheFarCornerColourBeforeTheGrade() {
        val corner = 0xFF40C040.toInt()
        // The face sits up and left, so the bottom right corner is the farthest; it gets a colour of its own.
        val w = 300
        val h = 340
        val pixels = TestPhotos.pixels(TestPhotos.face(width = w, height = h, left = 20, top = 20))
        for (y in h - 16 until h) for (x in w - 16 until w) pixels[y * w + x] = corner
        val face = TestPhotos.bitmap(w, h, pixels)
        val landmarks = FaceEngine(app).detect(face)!!

        val plain = TestPhotos.pixels(CaricaturePipeline.render(face, landmarks, CaricatureStyle.CLASSIC, EffectOptions()))
        val backdrop = TestPhotos.pixels(
            CaricaturePipeline.render(face, landmarks, CaricatureStyle.CLASSIC, EffectOptions(solidBackdrop = true)),
        )
        // The top left, top right and bottom left pixels all take the far corner's colour.
        for (outside in intArrayOf(0, w - 1, (h - 1) * w)) assertEquals(corner, backdrop[outside])
        // Pixel (100, 125) lies inside the face and must match the plain render.
        val faceCentre = 125 * w + 100
        assertEquals(plain[faceCentre], backdrop[faceCentre])

        val graded = CaricaturePipeline.render(
            face, landmarks, CaricatureStyle.CLASSIC, EffectOptions(solidBackdrop = true, grade = ColorGrade.WARM),
        )
        // These are equal only if the backdrop is filled before the grade is applied.
        assertEquals(Effects.grade(TestPhotos.plain(1, 1, corner), ColorGrade.WARM).getPixel(0, 0), graded.getPixel(0, 0))
    }
}
