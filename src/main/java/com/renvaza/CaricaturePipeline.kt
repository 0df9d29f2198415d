package com.renvaza

import android.graphics.Bitmap

object CaricaturePipeline {
    fun render(source: Bitmap, landmarks: FloatArray, style: CaricatureStyle, effects: EffectOptions): Bitmap {
        // The warped landmark positions are written here, one x,y pair per entry of landmarks, and
        // later drive the backdrop mask.
        val dest = FloatArray(landmarks.size)
        FeatureWarp.apply(landmarks, dest, style, source.width, source.height)
        var image = MeshWarp.warp(source, landmarks, dest)

        // Only COMIC_INK and SKETCH get a whole-image style pass; the other styles pass through
        // unchanged here.
        image = when (style) {
            CaricatureStyle.COMIC_INK -> image.replace(Effects.comicInk(image))
            CaricatureStyle.SKETCH -> image.replace(Effects.sketch(image))
            else -> image
        }
        // Uses dest, not landmarks, because the image has already been warped to the destination
        // positions.
        if (effects.solidBackdrop) image = image.replace(Effects.solidBackdrop(image, dest))
        // Effects run in a fixed order, so the grade tints the backdrop and the outline is drawn
        // over halftone dots.
        if (effects.grade != ColorGrade.OFF) image = image.replace(Effects.grade(image, effects.grade))
        if (effects.halftone) image = image.replace(Effects.halftone(image))
        if (effects.heavyOutline) image = image.replace(Effects.heavyOutline(image))
        return image
    }

    // Recycle the intermediate buffer once its replacement exists. The identity check
    // avoids recycling an output that is the same object as the one about to be returned.
    private fun Bitmap.replace(next: Bitmap): Bitmap {
        if (next !== this) recycle()
        return next
    }
}
