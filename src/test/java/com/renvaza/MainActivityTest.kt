package com.renvaza

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsHomeScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val home = activity.findViewById<View>(R.id.homeScreen)!!
            assertEquals(View.VISIBLE, home.visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.takePhotoButton)!!.visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.choosePhotoButton)!!.visibility)
            for (id in intArrayOf(R.id.cameraScreen, R.id.resultScreen, R.id.noFaceScreen, R.id.progressOverlay)) {
                assertEquals(View.GONE, activity.findViewById<View>(id)!!.visibility)
            }
        }
    }
}
