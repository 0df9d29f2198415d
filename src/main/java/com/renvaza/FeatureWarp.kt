/*
 * Moves face landmark coordinates, stored as interleaved x,y floats, to exaggerate features for a
 * chosen caricature style, leaving pixels untouched. apply copies src into dst, derives a
 * WarpAmounts set from the measured face size, then edits dst in a fixed order: head scale, eye
 * spread and scale, brow lift, nose, mouth, cheeks and jaw. A snapshot taken after head scaling
 * lets relaxNonAnchorSkin see which points moved and drag nearby unmoved points along, and
 * clampToBitmap runs last to keep points inside the image. Each step reads positions left by the
 * ones before it, so reordering steps changes the output.
 */
package com.renvaza

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Transforms landmark points, not pixels.
 */
object FeatureWarp {

    /**
     * dst must be at least as long as src or the copy throws; with fewer than 468 points the
     * caller gets an unchanged copy back.
     */
    fun apply(src: FloatArray, dst: FloatArray, style: CaricatureStyle, width: Int, height: Int) {
        System.arraycopy(src, 0, dst, 0, src.size)
        val count = src.size / 2
        if (count < 468) return

        // Width is the x gap between points 234 and 454 and height the y gap between points 10 and
        // 152, both floored at 1 so the style offsets and the relax radius never collapse to zero;
        // e.g. a 200 px face width gives CLASSIC an eyeSpread of 2.4 px.
        val faceWidth = abs(dst[454 * 2] - dst[234 * 2]).coerceAtLeast(1f)
        val faceHeight = abs(dst[152 * 2 + 1] - dst[10 * 2 + 1]).coerceAtLeast(1f)
        val warp = warpFor(style, faceWidth, faceHeight)
        val faceCenterX = (dst[234 * 2] + dst[454 * 2]) * 0.5f
        val faceCenterY = (dst[10 * 2 + 1] + dst[152 * 2 + 1]) * 0.5f

        // Scales every point about the face centre; with CHIBI's 1.07 a point 100 px right of
        // centre ends up 107 px right of it.
        if (warp.headScale != 1f) {
            for (index in 0 until count) {
                dst[index * 2] = (dst[index * 2] - faceCenterX) * warp.headScale + faceCenterX
                dst[index * 2 + 1] = (dst[index * 2 + 1] - faceCenterY) * warp.headScale + faceCenterY
            }
        }
        // The snapshot is taken after head scaling, so relaxNonAnchorSkin treats the scaled head
        // as the baseline and only feature edits count as movement.
        val base = dst.copyOf(count * 2)

        // Uses points 468 and 473 as eye centres when the array holds them, otherwise the mean of
        // the eye region.
        val rightCenter = irisOrEyeCenter(dst, count, 468, FaceRegions.rightEye)
        val leftCenter = irisOrEyeCenter(dst, count, 473, FaceRegions.leftEye)
        if (warp.eyeSpread != 0f) {
            val eyesCenterX = (rightCenter.first + leftCenter.first) * 0.5f
            spread(dst, FaceRegions.rightEye, rightCenter.first, eyesCenterX, warp.eyeSpread)
            spread(dst, FaceRegions.leftEye, leftCenter.first, eyesCenterX, warp.eyeSpread)
            // Iris regions are only shifted when more than 477 points exist.
            if (count > 477) {
                spread(dst, FaceRegions.rightIris, rightCenter.first, eyesCenterX, warp.eyeSpread)
                spread(dst, FaceRegions.leftIris, leftCenter.first, eyesCenterX, warp.eyeSpread)
            }
        }
        // Centres are read again after spreading so each eye scales about its new position; the
        // pre-spread centres would pull the scaled eye partly back.
        val rightAfter = irisOrEyeCenter(dst, count, 468, FaceRegions.rightEye)
        val leftAfter = irisOrEyeCenter(dst, count, 473, FaceRegions.leftEye)
        scaleAround(dst, FaceRegions.rightEye, rightAfter.first, rightAfter.second, warp.eyeScaleX, warp.eyeScaleY)
        scaleAround(dst, FaceRegions.leftEye, leftAfter.first, leftAfter.second, warp.eyeScaleX, warp.eyeScaleY)
        if (count > 477) {
            scaleAround(dst, FaceRegions.rightIris, rightAfter.first, rightAfter.second, warp.eyeScaleX, warp.eyeScaleY)
            scaleAround(dst, FaceRegions.leftIris, leftAfter.first, leftAfter.second, warp.eyeScaleX, warp.eyeScaleY)
        }

        // Subtracting from y raises the brows because y grows downward, as the height bound in
        // clampToBitmap shows.
        if (warp.browLift != 0f) {
            FaceRegions.rightBrow.forEach { dst[it * 2 + 1] -= warp.browLift }
            FaceRegions.leftBrow.forEach { dst[it * 2 + 1] -= warp.browLift }
        }

        warpNose(dst, warp)
        warpMouth(dst, warp)
        warpCheeks(dst, warp)
        warpJaw(dst, warp)
        relaxNonAnchorSkin(base, dst, count, faceWidth)
        clampToBitmap(dst, count, width, height)
    }

    private fun warpNose(dst: FloatArray, warp: WarpAmounts) {
        // Recorded before any nose edit so the lip step below can follow how far point 2 travels.
        val upperNoseY = dst[2 * 2 + 1]
        if (warp.noseScale != 1f) {
            // noseScale works about point 1's x and the y midway between points 6 and 2.
            val cx = dst[1 * 2]
            val cy = (dst[6 * 2 + 1] + dst[2 * 2 + 1]) * 0.5f
            FaceRegions.nose.forEach { index ->
                dst[index * 2] = (dst[index * 2] - cx) * warp.noseScale + cx
                dst[index * 2 + 1] = (dst[index * 2 + 1] - cy) * warp.noseScale + cy
            }
        }
        if (warp.noseWidth != 1f) {
            val cx = dst[1 * 2]
            FaceRegions.nose.forEach { index ->
                dst[index * 2] = (dst[index * 2] - cx) * warp.noseWidth + cx
            }
        }
        if (warp.noseLength != 0f) {
            val topY = dst[6 * 2 + 1]
            val bottomY = dst[2 * 2 + 1]
            val length = (bottomY - topY).coerceAtLeast(1f)
            FaceRegions.nose.forEach { index ->
                val y = dst[index * 2 + 1]
                // t runs from 0 at point 6 to 1 at point 2, and the push is noseLength times t
                // squared capped at 1; with noseLength 6, a point halfway down moves 1.5 px and
                // anything at or below point 2 moves the full 6.
                val t = ((y - topY) / length).coerceIn(0f, 1.35f)
                dst[index * 2 + 1] += warp.noseLength * (t * t).coerceIn(0f, 1f)
            }
        }

        val upperLipDelta = dst[2 * 2 + 1] - upperNoseY
        // Shift the lips down by however far landmark 2 moved.
        if (upperLipDelta > 1f) {
            FaceRegions.upperLip.forEach { dst[it * 2 + 1] += upperLipDelta }
            FaceRegions.lowerLip.forEach { dst[it * 2 + 1] += upperLipDelta * 0.45f }
        }
    }

    private fun warpMouth(dst: FloatArray, warp: WarpAmounts) {
        if (warp.mouthScaleX != 1f || warp.mouthScaleY != 1f) {
            var sumX = 0f
            var sumY = 0f
            // The scale centre is the plain mean of the lips region.
            for (index in FaceRegions.lips) {
                sumX += dst[index * 2]
                sumY += dst[index * 2 + 1]
            }
            val cx = sumX / FaceRegions.lips.size
            val cy = sumY / FaceRegions.lips.size
            FaceRegions.lips.forEach { index ->
                dst[index * 2] = (dst[index * 2] - cx) * warp.mouthScaleX + cx
                dst[index * 2 + 1] = (dst[index * 2 + 1] - cy) * warp.mouthScaleY + cy
            }
        }

        // Corners are read after the scaling above, and the half width is at least 0.5 so the
        // centrality division is defined.
        val leftCorner = dst[61 * 2]
        val rightCorner = dst[291 * 2]
        val mouthCenterX = (leftCorner + rightCorner) * 0.5f
        val halfMouthWidth = abs(rightCorner - leftCorner).coerceAtLeast(1f) * 0.5f

        if (warp.mouthOpen != 0f) {
            for (index in FaceRegions.lowerLip) {
                if (index == 61 || index == 291) continue
                val x = dst[index * 2]
                // Centrality is 1 at the mouth's centre x and 0 at or past a corner's x; with
                // mouthOpen 18, a centre point drops 18 px and one level with a corner drops 4.5.
                val centrality = (1f - abs(x - mouthCenterX) / halfMouthWidth).coerceIn(0f, 1f)
                val influence = 0.25f + centrality * 0.75f
                dst[index * 2 + 1] += warp.mouthOpen * influence
            }
            // The upper lip rises by at most 28 percent of mouthOpen at the centre and not at all
            // at the edges; the corners stay put in both loops.
            for (index in FaceRegions.upperLip) {
                if (index == 61 || index == 291) continue
                val x = dst[index * 2]
                val centrality = (1f - abs(x - mouthCenterX) / halfMouthWidth).coerceIn(0f, 1f)
                dst[index * 2 + 1] -= warp.mouthOpen * 0.28f * centrality
            }
        }

        if (warp.cornerLift != 0f || warp.cornerSpread != 0f) {
            // Points 61 and 291 get full weight and the other four 0.45, each pushed away from the
            // mouth centre on its own side; a cornerSpread of 14 moves a corner 14 px out and the
            // others 6.3 px.
            intArrayOf(61, 291, 146, 375, 185, 409).forEach { index ->
                val direction = if (dst[index * 2] < mouthCenterX) -1f else 1f
                val weight = if (index == 61 || index == 291) 1f else 0.45f
                dst[index * 2] += direction * warp.cornerSpread * weight
                dst[index * 2 + 1] -= warp.cornerLift * weight
            }
        }
    }

    /**
     * Cheeks move horizontally away from the current midpoint of points 234 and 454.
     */
    private fun warpCheeks(dst: FloatArray, warp: WarpAmounts) {
        if (warp.cheekOut == 0f) return
        val faceCenterX = (dst[234 * 2] + dst[454 * 2]) * 0.5f
        FaceRegions.cheeks.forEach { index ->
            val direction = if (dst[index * 2] < faceCenterX) -1f else 1f
            dst[index * 2] += direction * warp.cheekOut
        }
    }

    private fun warpJaw(dst: FloatArray, warp: WarpAmounts) {
        if (warp.jawNarrow != 0f) {
            val midX = (dst[234 * 2] + dst[454 * 2]) * 0.5f
            val topY = dst[10 * 2 + 1]
            val bottomY = dst[152 * 2 + 1]
            val height = (bottomY - topY).coerceAtLeast(1f)
            FaceRegions.jaw.forEach { index ->
                val y = dst[index * 2 + 1]
                // lowerFace is 0 above 42 percent of the face height and reaches 1 at point 152;
                // with jawNarrow 0.12, a point 71 percent down gets lowerFace 0.5 and pull 0.03,
                // so it closes 3 percent of its gap to midX.
                val lowerFace = ((y - (topY + height * 0.42f)) / (height * 0.58f)).coerceIn(0f, 1f)
                val pull = warp.jawNarrow * lowerFace * lowerFace
                dst[index * 2] += (midX - dst[index * 2]) * pull
            }
        }
        if (warp.roundJaw != 0f) {
            val centerX = (dst[234 * 2] + dst[454 * 2]) * 0.5f
            // The centre sits 60 percent of the way from point 10's y to point 152's y, and the
            // radius is point 152's distance from it; each jaw point moves the roundJaw fraction
            // toward that circle along its own ray, and the floor of 1 on distance avoids dividing
            // by zero for a point at the centre.
            val centerY = dst[10 * 2 + 1] * 0.4f + dst[152 * 2 + 1] * 0.6f
            val radius = hypot((dst[152 * 2] - centerX).toDouble(), (dst[152 * 2 + 1] - centerY).toDouble())
                .toFloat().coerceAtLeast(1f)
            FaceRegions.jaw.forEach { index ->
                val dx = dst[index * 2] - centerX
                val dy = dst[index * 2 + 1] - centerY
                val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
                val targetX = centerX + dx / distance * radius
                val targetY = centerY + dy / distance * radius
                dst[index * 2] += (targetX - dst[index * 2]) * warp.roundJaw
                dst[index * 2 + 1] += (targetY - dst[index * 2 + 1]) * warp.roundJaw
            }
        }
    }

    /**
     * Pulls untouched skin landmarks with nearby moved landmarks.
     */
    private fun relaxNonAnchorSkin(base: FloatArray, dst: FloatArray, count: Int, faceWidth: Float) {
        // Only points below 468 are relaxed. A point counts as moved when it shifted more than 0.5
        // px, since the squared distance is compared with 0.25.
        val maxIndex = minOf(count, 468)
        if (maxIndex < 20) return
        // With a 400 px face width the radius is 18 px; narrow faces get at least 8.
        val influenceRadius = (faceWidth * 0.045f).coerceAtLeast(8f)
        val dx = FloatArray(maxIndex)
        val dy = FloatArray(maxIndex)
        val moved = BooleanArray(maxIndex)
        var movedCount = 0

        for (index in 0 until maxIndex) {
            val deltaX = dst[index * 2] - base[index * 2]
            val deltaY = dst[index * 2 + 1] - base[index * 2 + 1]
            dx[index] = deltaX
            dy[index] = deltaY
            moved[index] = deltaX * deltaX + deltaY * deltaY > 0.25f
            if (moved[index]) movedCount++
        }
        if (movedCount == 0) return

        val source = IntArray(movedCount)
        var writeAt = 0
        for (index in 0 until maxIndex) {
            if (moved[index]) source[writeAt++] = index
        }

        // Distances are measured in the base snapshot. Each unmoved point averages the shifts of
        // moved points within nearest plus radius, weighted by (1 - (d - nearest) / radius)
        // squared, so the closest moved point always weighs 1.
        for (index in 0 until maxIndex) {
            if (moved[index]) continue
            val baseX = base[index * 2]
            val baseY = base[index * 2 + 1]
            var nearest = Float.MAX_VALUE
            for (sourceIndex in source) {
                val distance = hypot((base[sourceIndex * 2] - baseX).toDouble(), (base[sourceIndex * 2 + 1] - baseY).toDouble()).toFloat()
                if (distance < nearest) nearest = distance
            }

            val maxDistance = nearest + influenceRadius
            var totalWeight = 0f
            var weightedDx = 0f
            var weightedDy = 0f
            for (sourceIndex in source) {
                val distance = hypot((base[sourceIndex * 2] - baseX).toDouble(), (base[sourceIndex * 2 + 1] - baseY).toDouble()).toFloat()
                if (distance > maxDistance) continue
                val weight = (1f - (distance - nearest) / influenceRadius).coerceAtLeast(0f).let { it * it }
                if (weight <= 0f) continue
                totalWeight += weight
                weightedDx += dx[sourceIndex] * weight
                weightedDy += dy[sourceIndex] * weight
            }
            if (totalWeight <= 0f) continue

            val sourceDx = weightedDx / totalWeight
            val sourceDy = weightedDy / totalWeight
            val sourceDistance = hypot(sourceDx.toDouble(), sourceDy.toDouble()).toFloat()
            val blendBand = (sourceDistance * 2.2f).coerceAtLeast(8f)
            // The averaged shift applies fully when the point is no farther from a moved point
            // than that shift's length, fades out past the shift plus blendBand, and uses
            // smoothstep between; with a 10 px shift, blendBand is 22, so nearest 21 gives t 0.5
            // and alpha 0.5.
            val alpha = when {
                nearest <= sourceDistance -> 1f
                nearest >= sourceDistance + blendBand -> 0f
                else -> {
                    val t = 1f - (nearest - sourceDistance) / blendBand
                    t * t * (3f - 2f * t)
                }
            }
            // The result is written from base, which differs from the current dst by at most 0.5
            // px for unmoved points.
            dst[index * 2] = baseX + sourceDx * alpha
            dst[index * 2 + 1] = baseY + sourceDy * alpha
        }
    }

    /**
     * Keeps coordinates within 1 and the size minus 2; an image 3 px wide or less pins every x to
     * 1.
     */
    private fun clampToBitmap(points: FloatArray, count: Int, width: Int, height: Int) {
        val right = (width - 2).toFloat().coerceAtLeast(1f)
        val bottom = (height - 2).toFloat().coerceAtLeast(1f)
        for (index in 0 until count) {
            points[index * 2] = points[index * 2].coerceIn(1f, right)
            points[index * 2 + 1] = points[index * 2 + 1].coerceIn(1f, bottom)
        }
    }

    private fun spread(points: FloatArray, indices: IntArray, eyeX: Float, eyesCenterX: Float, amount: Float) {
        // A point level with the midpoint counts as right of it and moves by plus amount.
        val direction = if (eyeX < eyesCenterX) -1f else 1f
        indices.forEach { index -> points[index * 2] += direction * amount }
    }

    private fun scaleAround(
        points: FloatArray,
        indices: IntArray,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
    ) {
        // Identity scales skip the loop.
        if (scaleX == 1f && scaleY == 1f) return
        indices.forEach { index ->
            points[index * 2] = (points[index * 2] - centerX) * scaleX + centerX
            points[index * 2 + 1] = (points[index * 2 + 1] - centerY) * scaleY + centerY
        }
    }

    /**
     * Returns the iris point when the array reaches irisIndex, else the eye region's mean; a
     * region with no indices would give NaN.
     */
    private fun irisOrEyeCenter(points: FloatArray, count: Int, irisIndex: Int, eyeIndices: IntArray): Pair<Float, Float> {
        if (count > irisIndex) return points[irisIndex * 2] to points[irisIndex * 2 + 1]
        var sumX = 0f
        var sumY = 0f
        for (index in eyeIndices) {
            sumX += points[index * 2]
            sumY += points[index * 2 + 1]
        }
        return sumX / eyeIndices.size to sumY / eyeIndices.size
    }

    /**
     * Scale fields use 1 as no change and offset fields 0; offsets are fractions of the measured
     * face size, so the effect grows with the face. COMIC_INK and SKETCH share one mild set.
     */
    private fun warpFor(style: CaricatureStyle, width: Float, height: Float): WarpAmounts = when (style) {
        CaricatureStyle.CLASSIC -> WarpAmounts(
            eyeScaleX = 1.92f, eyeScaleY = 2.08f, eyeSpread = width * 0.012f, browLift = height * 0.045f,
            noseScale = 1.08f, noseWidth = 1.16f, noseLength = height * 0.030f,
            mouthScaleX = 1.16f, mouthScaleY = 1.08f, cornerLift = height * 0.018f, cheekOut = 0f,
            jawNarrow = 0.12f, roundJaw = 0f, headScale = 1f,
        )
        CaricatureStyle.BIG_NOSE -> WarpAmounts(
            eyeScaleX = 1.08f, eyeScaleY = 1.08f, eyeSpread = 0f, browLift = 0f,
            noseScale = 1.72f, noseWidth = 1.55f, noseLength = height * 0.070f,
            mouthScaleX = 1f, mouthScaleY = 1f, cornerLift = 0f, cheekOut = 0f,
            jawNarrow = 0f, roundJaw = 0f, headScale = 1f,
        )
        CaricatureStyle.GOOFY_GRIN -> WarpAmounts(
            eyeScaleX = 1.22f, eyeScaleY = 1.16f, eyeSpread = 0f, browLift = height * 0.020f,
            noseScale = 1f, noseWidth = 1.08f, noseLength = 0f,
            mouthScaleX = 1.95f, mouthScaleY = 1.55f, cornerLift = height * 0.11f, cornerSpread = width * 0.07f,
            mouthOpen = height * 0.09f, cheekOut = width * 0.07f,
            jawNarrow = 0f, roundJaw = 0f, headScale = 1f,
        )
        CaricatureStyle.CHIBI -> WarpAmounts(
            eyeScaleX = 1.68f, eyeScaleY = 1.78f, eyeSpread = width * 0.035f, browLift = height * 0.050f,
            noseScale = 0.58f, noseWidth = 0.92f, noseLength = 0f,
            mouthScaleX = 0.70f, mouthScaleY = 0.66f, cornerLift = 0f, cornerSpread = 0f, mouthOpen = 0f, cheekOut = 0f,
            jawNarrow = 0f, roundJaw = 0.72f, headScale = 1.07f,
        )
        CaricatureStyle.COMIC_INK, CaricatureStyle.SKETCH -> mild(height)
    }

    private fun mild(height: Float) = WarpAmounts(
        eyeScaleX = 1.18f, eyeScaleY = 1.22f, eyeSpread = 0f, browLift = height * 0.020f,
        noseScale = 1f, noseWidth = 1.10f, noseLength = height * 0.030f,
        mouthScaleX = 1.08f, mouthScaleY = 1.03f, cornerLift = height * 0.012f, cheekOut = 0f,
        jawNarrow = 0.08f, roundJaw = 0f, headScale = 1f,
    )

    /**
     * cornerSpread and mouthOpen default to 0, so only GOOFY_GRIN sets nonzero values for them.
     */
    private data class WarpAmounts(
        val eyeScaleX: Float,
        val eyeScaleY: Float,
        val eyeSpread: Float,
        val browLift: Float,
        val noseScale: Float,
        val noseWidth: Float,
        val noseLength: Float,
        val mouthScaleX: Float,
        val mouthScaleY: Float,
        val cornerLift: Float,
        val cheekOut: Float,
        val jawNarrow: Float,
        val roundJaw: Float,
        val headScale: Float,
        val cornerSpread: Float = 0f,
        val mouthOpen: Float = 0f,
    )
}
