package com.renvaza

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app with Robolectric as its device: `mvn test -Dtest=StartApp [-Dphoto=FILE]` (see
 * README). Not a test: it asserts nothing, and the plain `mvn test` leaves it out. It prints the
 * screen that shows and draws the window into target/screen-*.png; given a photo, it chooses it as a
 * user would and does the same once the work is done.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        RobolectricHost.addBackCamera(app)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        report(activity, "start")

        val photo = System.getProperty("photo")?.takeIf { it.isNotBlank() } ?: return
        activity.findViewById<View>(R.id.choosePhotoButton)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        RobolectricHost.answerPermissions(activity, grant = true)
        RobolectricHost.answerPicker(activity, RobolectricHost.serve(app, File(photo).readBytes()))
        RobolectricHost.settle(activity)
        report(activity, "photo")
    }

    private fun report(activity: Activity, name: String) {
        val screens = mapOf(
            R.id.homeScreen to "home", R.id.cameraScreen to "camera",
            R.id.resultScreen to "result", R.id.noFaceScreen to "no face",
        )
        val screen = screens.entries.first { activity.findViewById<View>(it.key)!!.visibility == View.VISIBLE }.value
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target", "screen-$name.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $screen (${file.absolutePath})")
        if (screen == "no face") println("Message: " + activity.findViewById<TextView>(R.id.noFaceMessage)!!.text)
    }
}
