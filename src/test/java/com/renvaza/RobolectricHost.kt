package com.renvaza

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.View
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** What the device does around the app under Robolectric: camera, media, permission prompts. */
object RobolectricHost {
    /** A back camera that CameraX can bind Preview and ImageCapture to. */
    fun addBackCamera(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // JPEG, PRIVATE and YUV_420_888 outputs.
        for (format in intArrayOf(0x21, 0x22, 0x23)) {
            sizes.addOutputSize(format, Size(640, 480)).addOutputSize(format, Size(320, 240))
        }
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
            )
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        }
        shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
    }

    /** Serves [bytes] under a content uri, as the media provider serves a picked photo. */
    fun serve(context: Context, bytes: ByteArray, name: String = "photo"): Uri {
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$name")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return uri
    }

    /** Answers the last permission prompt, granting or denying everything it asked for. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Returns [uri] from the system photo picker that the app started. */
    fun answerPicker(activity: Activity, uri: Uri) {
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Runs the main looper until the app's work is done: the progress overlay gone and every
     * worker thread waiting for a task, seen three times in a row.
     */
    fun settle(activity: Activity) {
        val overlay = activity.findViewById<View>(R.id.progressOverlay)!!
        val deadline = System.currentTimeMillis() + 120_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            val idle = Thread.getAllStackTraces().keys.filter { it.name == "pocket-caricature" }
                .all { it.state == Thread.State.WAITING }
            quiet = if (idle && overlay.visibility != View.VISIBLE) quiet + 1 else 0
        }
    }

    /** Runs the main looper until [done], for work on threads the app does not own (CameraX). */
    fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}
