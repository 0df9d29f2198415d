/*
 * Drives MainActivity screen by screen under Robolectric: launch, choosing and taking photos,
 * permission rationales, the no-face screen, re-rendering from chips, before and after, save,
 * share and back handling. RobolectricHost serves JPEGs, answers permission prompts and the
 * picker, and most tests call its settle before reading a result. Shown pictures are compared with
 * the served JPEG as decoded, not with the face bitmap.
 */
package com.renvaza

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, run the way a user runs it. NATIVE graphics, so photos turn as on a device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is only built at the first view lookup or click; calls made before
     * that, such as addBackCamera, happen before it starts.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val face = TestPhotos.face()
    private val faceJpeg = RobolectricHost.jpeg(face)

    /**
     * The !! throws a NullPointerException if the id is not in the activity's layout.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * This assumes the result ImageView holds a BitmapDrawable; any other drawable fails the cast.
     */
    private fun shownPixels() = TestPhotos.pixels((view<ImageView>(R.id.resultImage).drawable as BitmapDrawable).bitmap)

    /** Chooses a photo with the read permission already granted, and lets the work finish. */
    private fun choose(uri: Uri) {
        // Granting first means the helper answers no rationale dialog before the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        click(R.id.choosePhotoButton)
        RobolectricHost.answerPicker(activity, uri)
        RobolectricHost.settle(activity)
    }

    /** Taps Continue on the rationale dialog after checking its message. */
    private fun continueRationale(message: Int) {
        // This reads the most recent dialog, so the rationale must be the last one shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the Continue click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the view tree depth first, collecting every TextView's text; nested groups are
     * searched, and other views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launchShowsHomeScreen() {
        assertTrue(visible(R.id.homeScreen) && visible(R.id.takePhotoButton) && visible(R.id.choosePhotoButton))
        // The camera, result, no-face and progress layers all start hidden.
        for (id in intArrayOf(R.id.cameraScreen, R.id.resultScreen, R.id.noFaceScreen, R.id.progressOverlay)) {
            assertFalse(visible(id))
        }
    }

    @Test
    fun choosePhotoAsksForAccessThenShowsCaricature() {
        click(R.id.choosePhotoButton)
        continueRationale(R.string.photos_rationale)
        // single() fails if more than one permission was asked for.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        RobolectricHost.answerPermissions(activity, grant = true)
        RobolectricHost.answerPicker(activity, RobolectricHost.serve(app, faceJpeg))
        RobolectricHost.settle(activity)

        assertTrue(visible(R.id.resultScreen))
        assertFalse(visible(R.id.homeScreen))
        // This is decoded from the same JPEG bytes the picker served, so JPEG loss is in both.
        val photo = TestPhotos.pixels(BitmapFactory.decodeByteArray(faceJpeg, 0, faceJpeg.size))
        // Over 0.01 by changedShare, so the shown picture is not the photo itself.
        assertTrue(TestPhotos.changedShare(photo, shownPixels()) > 0.01f)
    }

    @Test
    fun deniedReadAccessStillOpensPicker() {
        click(R.id.choosePhotoButton)
        continueRationale(R.string.photos_rationale)
        RobolectricHost.answerPermissions(activity, grant = false)
        // Denial only shows a toast; the system photo picker is still launched.
        assertEquals(app.getString(R.string.photos_denied_still_pick), ShadowToast.getTextOfLatestToast())
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun photoWithoutFaceOrUnreadableShowsNoFaceScreen() {
        // A flat grey 200 by 200 picture, with nothing to detect.
        choose(RobolectricHost.serve(app, RobolectricHost.jpeg(TestPhotos.plain(200, 200, 0xFF808080.toInt()))))
        assertTrue(visible(R.id.noFaceScreen) && visible(R.id.noFaceTakeButton) && visible(R.id.noFaceChooseButton))
        assertEquals(app.getString(R.string.no_face), view<TextView>(R.id.noFaceMessage).text.toString())

        click(R.id.noFaceChooseButton)
        // Nothing serves this uri; the no-face screen stays, but its message becomes
        // could_not_read.
        RobolectricHost.answerPicker(activity, Uri.parse("content://media/picker/0/missing"))
        RobolectricHost.settle(activity)
        assertTrue(visible(R.id.noFaceScreen))
        assertEquals(app.getString(R.string.could_not_read), view<TextView>(R.id.noFaceMessage).text.toString())
    }

    @Test
    fun takePhotoOpensCameraWhichFlipsAndGoesBack() {
        // Only a back camera is added, and it must be in place before the click first builds the
        // activity.
        RobolectricHost.addBackCamera(app)
        click(R.id.takePhotoButton)
        continueRationale(R.string.camera_rationale)
        RobolectricHost.answerPermissions(activity, grant = true)
        val preview = view<ViewGroup>(R.id.previewView)
        // The preview is bound once it has a surface view; the missing front lens falls back to the back one.
        RobolectricHost.awaitUntil { preview.childCount > 0 }
        assertTrue(visible(R.id.cameraScreen) && preview.childCount > 0)

        // The flip rebinds at once: to the missing front lens, then back to the back one.
        click(R.id.flipCameraButton)
        assertTrue(visible(R.id.cameraScreen))
        assertEquals(null, ShadowToast.getLatestToast())

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(visible(R.id.homeScreen))
        assertFalse(visible(R.id.cameraScreen))
    }

    @Test
    fun styleAndEffectChipsRerender() {
        choose(RobolectricHost.serve(app, faceJpeg))
        val classic = shownPixels()
        // Each chip click re-renders; settle lets the new picture land before it is read.
        click(R.id.chipBigNose)
        RobolectricHost.settle(activity)
        val bigNose = shownPixels()
        assertTrue(TestPhotos.changedShare(classic, bigNose) > 0.001f)

        // The grade choices stay hidden until the grade chip is turned on.
        assertFalse(visible(R.id.gradeChips))
        click(R.id.chipGrade)
        RobolectricHost.settle(activity)
        assertTrue(visible(R.id.gradeChips))
        val warm = shownPixels()
        // Turning the grade on changes over a tenth of the picture by itself, and switching to
        // chipCool must change it by as much again.
        assertTrue(TestPhotos.changedShare(bigNose, warm) > 0.1f)
        click(R.id.chipCool)
        RobolectricHost.settle(activity)
        assertTrue(TestPhotos.changedShare(warm, shownPixels()) > 0.1f)
    }

    @Test
    fun beforeAfterSwapsPictureAndText() {
        choose(RobolectricHost.serve(app, faceJpeg))
        val caricature = shownPixels()
        val button = view<TextView>(R.id.beforeAfterButton)
        assertEquals(app.getString(R.string.show_original), button.text.toString())

        button.performClick()
        val photo = TestPhotos.pixels(BitmapFactory.decodeByteArray(faceJpeg, 0, faceJpeg.size))
        // This is an exact match: the original shown is the decoded photo, pixel for pixel.
        assertTrue(photo.contentEquals(shownPixels()))
        assertEquals(app.getString(R.string.show_caricature), button.text.toString())

        button.performClick()
        // The second click brings back the same caricature, unchanged by the round trip.
        assertTrue(caricature.contentEquals(shownPixels()))
        assertEquals(app.getString(R.string.show_original), button.text.toString())
    }

    @Test
    fun saveWritesJpegIntoPictures() {
        choose(RobolectricHost.serve(app, faceJpeg))
        click(R.id.saveButton)
        RobolectricHost.settle(activity)

        // The saved message may sit in any TextView of the window, so the whole tree is searched.
        assertTrue(app.getString(R.string.saved) in texts(activity.window.decorView))
        val resolver = shadowOf(app.contentResolver)
        // There must be exactly one insert, with the relative path PhotoStore builds on API 29 and
        // up: Pictures plus its folder.
        assertEquals("Pictures/RenvaZa", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The picture stops being pending once written: that update names where it is.
        val written = resolver.updateStatements.single()
        // There must be exactly one update, and it clears IS_PENDING; its uri is where the JPEG
        // was written.
        assertEquals(0, written.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        val saved = app.contentResolver.openInputStream(written.uri)!!.use { BitmapFactory.decodeStream(it) }
        // The saved JPEG keeps the face's width and height.
        assertEquals(face.width to face.height, saved.width to saved.height)
    }

    @Test
    fun shareSendsJpegUriWithReadGrant() {
        choose(RobolectricHost.serve(app, faceJpeg))
        click(R.id.shareButton)
        RobolectricHost.settle(activity)

        val chooser = shadowOf(activity).nextStartedActivity
        // The send intent is wrapped in a chooser, and the chooser's EXTRA_INTENT holds the real
        // request.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The uri travels both as EXTRA_STREAM and as clip data.
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        // This matches PhotoStore's packageName plus .fileprovider for the package com.renvaza.
        assertEquals("com.renvaza.fileprovider", uri.authority)
        // The uri must open and decode through the app's own resolver.
        assertNotNull(app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) })
    }

    @Test
    fun backCancelsWorkThenGoesHomeThenLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        click(R.id.choosePhotoButton)
        RobolectricHost.answerPicker(activity, RobolectricHost.serve(app, faceJpeg))
        // There has been no settle yet, so the progress overlay is still up when back is pressed.
        assertTrue(visible(R.id.progressOverlay))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(visible(R.id.progressOverlay))
        // Settling after the back press must not bring up the result, so the cancelled work shows
        // nothing.
        RobolectricHost.settle(activity)
        assertTrue(visible(R.id.homeScreen))
        assertFalse(visible(R.id.resultScreen))

        choose(RobolectricHost.serve(app, faceJpeg))
        assertTrue(visible(R.id.resultScreen))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(visible(R.id.homeScreen))
        // Back from a result only goes home; back from home finishes the activity.
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // Back to the app, as after the task went to the background: back from a result goes home again.
        choose(RobolectricHost.serve(app, faceJpeg))
        // The same activity, reused after finishing began, still goes home from a new result.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(visible(R.id.homeScreen))
    }

    @Test
    fun newPhotoReturnsHome() {
        choose(RobolectricHost.serve(app, faceJpeg))
        // newPhotoButton goes home at once, with no settle needed.
        click(R.id.newPhotoButton)
        assertTrue(visible(R.id.homeScreen))
        assertFalse(visible(R.id.resultScreen))
    }
}
