/*
 * Runs a single-activity caricature flow. A photo from the camera or the system photo picker is
 * decoded, its face landmarks are detected, and a styled caricature is rendered for viewing,
 * saving or sharing. Decoding from the picker, detection, rendering, saving, sharing and most
 * bitmap recycling run in order on one worker thread. Camera frames are decoded on a separate
 * camera thread, and all view updates are posted back to the main thread. An AtomicInteger request
 * id is bumped whenever new work starts or old work is cancelled, and each task drops its result
 * if the id has moved on. Four screens are plain views toggled by show(), and the back handler
 * reads their visibility.
 */
package com.renvaza

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.renvaza.databinding.ActivityMainBinding
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the displayed bitmaps: it detaches a bitmap from its fields and the ImageView before
 * handing it to recycle().
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Being single-threaded is what gives the ordering the rest of the class relies on. A recycle
     * queued in beginPhoto or onDestroy runs only after every render, save or share queued before
     * it. engine.open() is queued in onCreate before any detect() can be queued.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "pocket-caricature") }
    /**
     * Capture callbacks decode JPEG bytes here, so neither the main thread nor the worker queue is
     * held up by the camera.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "pocket-camera") }
    /**
     * The first access is inside the worker task in onCreate, so the engine is built on the worker
     * thread.
     */
    private val engine: FaceEngine by lazy { FaceEngine(applicationContext) }

    // Latest-wins guard so a stale async result can never overwrite a newer photo.
    private val requestId = AtomicInteger(0)

    /**
     * Set only after detection found landmarks for this photo, so a non-null value always pairs
     * with cachedLandmarks.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * The last caricature shown; the identity checks against originalBitmap keep a bitmap from
     * being recycled twice if the two ever refer to the same object.
     */
    private var resultBitmap: Bitmap? = null
    /**
     * Kept so style and effect changes re-render without running detection again.
     */
    private var cachedLandmarks: FloatArray? = null
    private var showingOriginal = false

    /**
     * Assigned only after a successful bind, so flipCamera does nothing until the camera has
     * opened once.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Nulled by closeCamera, which turns capture() into a no-op.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Outlives closeCamera, so the next open uses the lens last chosen or fallen back to.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    /**
     * Reached only after the rationale dialog's continue button.
     */
    private val requestCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openCamera() else toast(R.string.camera_denied)
    }

    private val requestRead = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // The picker can still let the user choose files without full read access,
        // so proceed either way.
        if (!granted) toast(R.string.photos_denied_still_pick)
        launchPicker()
    }

    /**
     * Saves whatever result is current when the prompt returns; if there is none by then, the
     * grant does nothing.
     */
    private val requestWrite = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) resultBitmap?.let { writeBitmap(it) } else toast(R.string.save_denied)
    }

    /**
     * The uri is null when the user backs out of the picker, leaving the current screen as it is.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) loadGallery(uri)
    }

    /**
     * savedInstanceState is never read, so a recreated activity starts on the home screen with no
     * photo loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Content draws behind the system bars; the insets listener below restores the padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keep every screen clear of the status bar and gesture nav on edge-to-edge
        // devices.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
        // Only the night bits of uiMode are compared. In a light theme the bar icons are set dark
        // so they stay visible, and in a dark theme they are set light.
        val darkTheme =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !darkTheme
            isAppearanceLightNavigationBars = !darkTheme
        }

        wireControls()
        wireBack()

        show(Screen.HOME)

        // Queued before any detect task can exist, so on the single worker the landmarker is
        // opened before first use.
        worker.execute {
            try {
                engine.open()
            } catch (t: Throwable) {
                // Log and keep running; detection failures are handled per photo.
                Log.e(TAG, "Face landmarker failed to open", t)
            }
        }
    }

    /** Keep an open camera pointed the right way across rotations. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Affects only the next capture, and only while a camera is bound; with no camera open,
        // imageCapture is null and nothing happens.
        imageCapture?.targetRotation = displayRotation()
    }

    override fun onDestroy() {
        // Bump the request id first so every in-flight async callback becomes a no-op
        // and can no longer touch views or start new work once we are tearing down.
        requestId.incrementAndGet()
        // Release the camera and drop the ImageView's Drawable reference before any
        // recycle.
        cameraProvider?.unbindAll()
        binding.resultImage.setImageDrawable(null)
        // Fields are snapshotted and cleared on the main thread, so nothing on this side can reach
        // the bitmaps once the worker starts recycling them.
        val orig = originalBitmap
        val res = resultBitmap
        originalBitmap = null
        resultBitmap = null
        cachedLandmarks = null
        // Close + recycle on the single worker thread, after all queued render/read
        // tasks, so nothing draws into a recycled bitmap and native memory is freed.
        worker.execute {
            try { engine.close() } catch (t: Throwable) { Log.e(TAG, "Face landmarker close failed", t) }
            recycle(orig)
            // Skips the second recycle when the result and the original are the same object.
            if (res !== orig) recycle(res)
        }
        // shutdown() still runs the tasks already queued, including the cleanup above, but refuses
        // any new ones.
        worker.shutdown()
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * The home and no-face screens have parallel take and choose buttons that route to the same
     * handlers.
     */
    private fun wireControls() {
        binding.takePhotoButton.setOnClickListener { onTakePhoto() }
        binding.choosePhotoButton.setOnClickListener { onChoosePhoto() }
        binding.noFaceTakeButton.setOnClickListener { onTakePhoto() }
        binding.noFaceChooseButton.setOnClickListener { onChoosePhoto() }

        binding.cameraBackButton.setOnClickListener { closeCamera() }
        binding.flipCameraButton.setOnClickListener { flipCamera() }
        binding.captureButton.setOnClickListener { capture() }

        binding.beforeAfterButton.setOnClickListener { toggleOriginal() }
        binding.saveButton.setOnClickListener { onSave() }
        binding.shareButton.setOnClickListener { onShare() }
        binding.newPhotoButton.setOnClickListener { show(Screen.HOME) }

        // Every style change asks for a render; scheduleRender returns at once while no photo with
        // landmarks is loaded.
        binding.styleChips.setOnCheckedStateChangeListener { _, _ -> scheduleRender() }

        // Look toggles.
        binding.chipOutline.setOnCheckedChangeListener { _, _ -> scheduleRender() }
        binding.chipHalftone.setOnCheckedChangeListener { _, _ -> scheduleRender() }
        binding.chipBackdrop.setOnCheckedChangeListener { _, _ -> scheduleRender() }
        // The tone chips are shown only while colour grading is on, since they are ignored
        // otherwise.
        binding.chipGrade.setOnCheckedChangeListener { _, checked ->
            binding.gradeChips.visibility = if (checked) View.VISIBLE else View.GONE
            scheduleRender()
        }
        // Changing the tone while grading is off would not change the output, so no render is
        // started.
        binding.gradeChips.setOnCheckedStateChangeListener { _, _ ->
            if (binding.chipGrade.isChecked) scheduleRender()
        }
    }

    /**
     * The branches are checked in order, so a visible progress overlay wins over whatever screen
     * sits behind it.
     */
    private fun wireBack() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    binding.progressOverlay.visibility == View.VISIBLE -> {
                        // Back cancels the in-flight detect/render: bump the id so the
                        // dead worker job drops its result, and hide the spinner now.
                        requestId.incrementAndGet()
                        // Hiding the spinner now returns control to the screen underneath, without
                        // waiting for the worker to finish.
                        hideProgress()
                    }
                    binding.cameraScreen.visibility == View.VISIBLE -> closeCamera()
                    // Back from the result or no-face screen returns home and keeps the activity
                    // open.
                    binding.resultScreen.visibility == View.VISIBLE ||
                        binding.noFaceScreen.visibility == View.VISIBLE -> show(Screen.HOME)
                    else -> {
                        // Disabling this callback and re-dispatching hands the press to the next
                        // handler or the default behaviour, so back on the home screen leaves as
                        // usual; it is enabled again for when the user comes back.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    // region Input sources

    private fun onTakePhoto() {
        // With permission already granted, the camera opens straight away and no dialog is shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            openCamera()
        } else {
            explain(R.string.camera_title, R.string.camera_rationale) {
                requestCamera.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * If access is denied, the requestRead callback still launches the picker.
     */
    private fun onChoosePhoto() {
        val permission = readPermission()
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            launchPicker()
        } else {
            explain(R.string.photos_title, R.string.photos_rationale) {
                requestRead.launch(permission)
            }
        }
    }

    /**
     * Android 13 and later split image reads into READ_MEDIA_IMAGES; older versions use
     * READ_EXTERNAL_STORAGE.
     */
    private fun readPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    /** Shown before the runtime prompt so the permission use is never a surprise. */
    private fun explain(title: Int, message: Int, onContinue: () -> Unit) {
        // The cancel button has no listener, so it only dismisses the dialog and no permission
        // prompt appears.
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.continue_action) { _, _ -> onContinue() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun launchPicker() {
        // ImageOnly restricts the picker to still images, so a video uri never reaches
        // loadGallery.
        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // endregion

    // region Camera

    private fun openCamera() {
        // The camera screen appears before the provider is ready. The listener runs on the main
        // executor, so bindCamera and its view access run on the main thread.
        show(Screen.CAMERA)
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                // The listener fires only once the future is done, so get() returns or throws
                // without blocking.
                bindCamera(future.get())
            } catch (t: Throwable) {
                Log.e(TAG, "Camera provider failed", t)
                toast(R.string.camera_unavailable)
                show(Screen.HOME)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * allowFallback limits the switch to the other lens to one retry. For example, if the front
     * bind fails and a back camera exists, lensFacing becomes BACK and the retry passes false. If
     * that bind also fails, hasOther is false and the app returns home.
     */
    private fun bindCamera(provider: ProcessCameraProvider, allowFallback: Boolean = true) {
        val preview = Preview.Builder()
            .setTargetRotation(displayRotation())
            .build()
            .also { it.setSurfaceProvider(binding.previewView.surfaceProvider) }

        // Low-latency capture at a resolution near 1280x1280.
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(displayRotation())
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1280, 1280),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                        )
                    )
                    .build()
            )
            .build()

        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        try {
            // Unbinding first lets a flip or retry replace the previous preview and capture use
            // cases rather than stack on them.
            provider.unbindAll()
            provider.bindToLifecycle(this, selector, preview, capture)
            cameraProvider = provider
            imageCapture = capture
        } catch (t: Throwable) {
            // A device may lack the initially requested lens; fall back to the other one.
            Log.e(TAG, "Camera bind failed for facing $lensFacing", t)
            val other = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            val otherSelector = CameraSelector.Builder().requireLensFacing(other).build()
            // hasCamera() can throw; treat any failure as no fallback camera rather
            // than crashing the app.
            val hasOther = allowFallback && try {
                provider.hasCamera(otherSelector)
            } catch (t2: Throwable) {
                Log.e(TAG, "No fallback camera", t2)
                false
            }
            if (hasOther) {
                // The lens that actually works is stored, so later flips start from it.
                lensFacing = other
                bindCamera(provider, allowFallback = false)
            } else {
                toast(R.string.camera_unavailable)
                show(Screen.HOME)
            }
        }
    }

    private fun flipCamera() {
        // The lens is flipped even before a provider exists, so the choice applies at the next
        // open.
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            CameraSelector.LENS_FACING_BACK
        } else {
            CameraSelector.LENS_FACING_FRONT
        }
        val provider = cameraProvider ?: return
        bindCamera(provider)
    }

    private fun closeCamera() {
        // The provider reference is kept; a later open fetches the provider again anyway.
        cameraProvider?.unbindAll()
        imageCapture = null
        show(Screen.HOME)
    }

    private fun capture() {
        val capture = imageCapture ?: return
        // Disabled to block repeat taps; both the success and error callbacks enable it again on
        // the main thread.
        binding.captureButton.isEnabled = false
        // Front-camera shots are passed with a mirror flag to PhotoPrep alongside the rotation.
        val mirror = lensFacing == CameraSelector.LENS_FACING_FRONT
        capture.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = try {
                    // The captured image is JPEG, whose compressed bytes sit in the single plane's
                    // buffer; remaining() sizes the copy.
                    val bytes = ByteArray(image.planes[0].buffer.remaining())
                    image.planes[0].buffer.get(bytes)
                    PhotoPrep.fromJpegBytes(bytes, image.imageInfo.rotationDegrees, mirror)
                } catch (t: Throwable) {
                    Log.e(TAG, "Capture decode failed", t)
                    null
                } finally {
                    // Closing in finally hands the frame back to CameraX even when decoding
                    // throws.
                    image.close()
                }
                runOnUiThread {
                    binding.captureButton.isEnabled = true
                    // Capture does not use the request id, so the destroyed check is the only
                    // guard before the new bitmap is used.
                    if (isDestroyed) {
                        recycle(bitmap)
                        return@runOnUiThread
                    }
                    // The camera is unbound before detection starts, so preview frames stop while
                    // the photo is processed.
                    closeCamera()
                    if (bitmap == null) showNoFace(getString(R.string.could_not_read)) else beginPhoto(bitmap)
                }
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e(TAG, "Capture failed", exception)
                runOnUiThread {
                    binding.captureButton.isEnabled = true
                    toast(R.string.could_not_read)
                }
            }
        })
    }

    private fun loadGallery(uri: Uri) {
        // This cookie lets a later photo, a re-render or a back press make this decode's result
        // stale.
        val cookie = requestId.incrementAndGet()
        showProgress(getString(R.string.working))
        // The resolver is taken from the application context on the main thread, so the worker
        // task needs no activity reference to reach it.
        val resolver = applicationContext.contentResolver
        worker.execute {
            val bitmap = try {
                PhotoPrep.fromUri(resolver, uri)
            } catch (t: Throwable) {
                Log.e(TAG, "Gallery decode failed", t)
                null
            }
            runOnUiThread {
                // A stale or post-destroy result is recycled here, because nothing else holds a
                // reference to it.
                if (cookie != requestId.get() || isDestroyed) {
                    recycle(bitmap)
                    hideProgress()
                    return@runOnUiThread
                }
                // beginPhoto takes ownership of the bitmap from here on.
                if (bitmap == null) showNoFace(getString(R.string.could_not_read)) else beginPhoto(bitmap)
            }
        }
    }

    // endregion

    // region Pipeline

    /** Starts a fresh caricature for [photo], recycling whatever was on screen before. */
    private fun beginPhoto(photo: Bitmap) {
        // Old bitmaps are detached from the fields and the ImageView on the main thread. They are
        // recycled later on the worker, behind any render still reading them.
        val oldOriginal = originalBitmap
        val oldResult = resultBitmap
        originalBitmap = null
        resultBitmap = null
        cachedLandmarks = null
        showingOriginal = false
        binding.resultImage.setImageDrawable(null)
        binding.beforeAfterButton.setText(R.string.show_original)

        // This also invalidates any render queued for the previous photo.
        val cookie = requestId.incrementAndGet()
        showProgress(getString(R.string.working))
        worker.execute {
            recycle(oldOriginal)
            if (oldResult !== oldOriginal) recycle(oldResult)
            // The request id is checked before detection, so cancelled work skips the costly
            // detect call.
            if (cookie != requestId.get()) {
                recycle(photo)
                return@execute
            }
            try {
                // A null result means no face was found; the photo is then recycled and the
                // no-face screen is shown.
                val landmarks = engine.detect(photo)
                if (cookie != requestId.get()) {
                    recycle(photo)
                    return@execute
                }
                runOnUiThread {
                    // The result is checked again on the main thread, because a back press or a
                    // new photo may have bumped the id while the result was being posted.
                    if (cookie != requestId.get() || isDestroyed) {
                        recycle(photo)
                        hideProgress()
                        return@runOnUiThread
                    }
                    if (landmarks == null) {
                        recycle(photo)
                        showNoFace(getString(R.string.no_face))
                        return@runOnUiThread
                    }
                    // The photo becomes owned by the activity only after all checks pass; every
                    // other path above recycles it.
                    originalBitmap = photo
                    cachedLandmarks = landmarks
                    // This bumps the id again, so a render started from an older chip change
                    // cannot overwrite this photo.
                    scheduleRender()
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Face detection failed", t)
                // Recycled on the worker before posting, so the main-thread callback only updates
                // the screen.
                recycle(photo)
                runOnUiThread {
                    if (cookie != requestId.get() || isDestroyed) return@runOnUiThread
                    showNoFace(getString(R.string.could_not_read))
                }
            }
        }
    }

    /** Re-draws the caricature from the cached photo and landmarks (cheap, no re-detection). */
    private fun scheduleRender() {
        // This does nothing until beginPhoto has stored both a photo and its landmarks.
        val photo = originalBitmap ?: return
        val landmarks = cachedLandmarks ?: return
        // The chip states are read here on the main thread, because the worker must not touch
        // views.
        val style = currentStyle()
        val options = currentEffects()
        // Rapid changes collapse to one draw. If three chips are tapped quickly, three renders are
        // queued, but the first two see a newer id at the next check and return without drawing.
        val cookie = requestId.incrementAndGet()
        showProgress(getString(R.string.working))
        worker.execute {
            try {
                if (cookie != requestId.get()) return@execute
                // The rendered bitmap is owned by this task until it is stored in resultBitmap;
                // every stale path recycles it.
                val drawn = CaricaturePipeline.render(photo, landmarks, style, options)
                if (cookie != requestId.get()) {
                    recycle(drawn)
                    return@execute
                }
                runOnUiThread {
                    if (cookie != requestId.get() || isDestroyed) {
                        recycle(drawn)
                        return@runOnUiThread
                    }
                    // The previous result is swapped out before display, so resultBitmap always
                    // names what the view shows once showBitmap succeeds.
                    val previousResult = resultBitmap
                    resultBitmap = drawn
                    showingOriginal = false
                    binding.beforeAfterButton.setText(R.string.show_original)
                    // showBitmap returns false for a recycled bitmap, which is then reported as a
                    // failed draw.
                    if (!showBitmap(drawn)) {
                        hideProgress()
                        showNoFace(getString(R.string.could_not_draw))
                        return@runOnUiThread
                    }
                    // The view may still draw the old bitmap until the next frame, so
                    // defer the recycle.
                    if (previousResult !== drawn && previousResult !== originalBitmap) {
                        binding.resultImage.post { recycle(previousResult) }
                    }
                    show(Screen.RESULT)
                    hideProgress()
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Render failed", t)
                runOnUiThread {
                    if (cookie != requestId.get() || isDestroyed) return@runOnUiThread
                    hideProgress()
                    val shown = originalBitmap
                    if (shown != null && showBitmap(shown)) {
                        show(Screen.RESULT)
                        Snackbar.make(binding.root, R.string.could_not_draw, Snackbar.LENGTH_LONG).show()
                    } else {
                        showNoFace(getString(R.string.could_not_draw))
                    }
                }
            }
        }
    }

    /**
     * The else branch covers both the classic chip and the case where no chip is checked.
     */
    private fun currentStyle(): CaricatureStyle = when (binding.styleChips.checkedChipId) {
        R.id.chipBigNose -> CaricatureStyle.BIG_NOSE
        R.id.chipGoofy -> CaricatureStyle.GOOFY_GRIN
        R.id.chipChibi -> CaricatureStyle.CHIBI
        R.id.chipComic -> CaricatureStyle.COMIC_INK
        R.id.chipSketch -> CaricatureStyle.SKETCH
        else -> CaricatureStyle.CLASSIC
    }

    /**
     * The tone is COOL only when grading and the cool chip are both on; grading with any other
     * tone state gives WARM.
     */
    private fun currentEffects(): EffectOptions = EffectOptions(
        heavyOutline = binding.chipOutline.isChecked,
        halftone = binding.chipHalftone.isChecked,
        solidBackdrop = binding.chipBackdrop.isChecked,
        grade = when {
            !binding.chipGrade.isChecked -> ColorGrade.OFF
            binding.chipCool.isChecked -> ColorGrade.COOL
            else -> ColorGrade.WARM
        },
    )

    // endregion

    // region Result actions

    private fun toggleOriginal() {
        // The toggle needs both images, so it does nothing before the first successful render.
        val original = originalBitmap ?: return
        val caricature = resultBitmap ?: return
        showingOriginal = !showingOriginal
        showBitmap(if (showingOriginal) original else caricature)
        binding.beforeAfterButton.setText(
            if (showingOriginal) R.string.show_caricature else R.string.show_original
        )
    }

    private fun onSave() {
        val result = resultBitmap ?: return
        // Only Android 9 and older need the write permission to save into Pictures; newer versions
        // save without asking.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            explain(R.string.save_title, R.string.save_rationale) {
                requestWrite.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            writeBitmap(result)
        }
    }

    private fun writeBitmap(source: Bitmap) {
        // Guard against a stale closure over a bitmap recycled by a later re-render.
        if (source.isRecycled) return
        showProgress(getString(R.string.saving))
        val appContext = applicationContext
        worker.execute {
            // Any throwable from saving is caught as a value, so the main-thread callback can
            // choose between the snackbar and the toast.
            val error = try {
                PhotoStore.saveToPictures(appContext, source)
                null
            } catch (t: Throwable) {
                Log.e(TAG, "Save failed", t)
                t
            }
            runOnUiThread {
                // After teardown there are no views to update, so the result is dropped silently.
                if (isDestroyed) return@runOnUiThread
                hideProgress()
                if (error == null) {
                    Snackbar.make(binding.root, R.string.saved, Snackbar.LENGTH_LONG).show()
                } else {
                    toast(R.string.could_not_save)
                }
            }
        }
    }

    private fun onShare() {
        val source = resultBitmap ?: return
        // A recycled result cannot be encoded, so sharing silently does nothing.
        if (source.isRecycled) return
        showProgress(getString(R.string.working))
        val appContext = applicationContext
        worker.execute {
            val uri = try {
                // The uri is null when PhotoStore throws; that case ends in the could-not-share
                // toast.
                PhotoStore.shareUri(appContext, source)
            } catch (t: Throwable) {
                Log.e(TAG, "Share file failed", t)
                null
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                hideProgress()
                if (uri == null) {
                    toast(R.string.could_not_share)
                    return@runOnUiThread
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The clip data carries the read-permission grant to the chosen target.
                    clipData = ClipData.newRawUri("caricature", uri)
                    // The flag, together with the clip data, lets the receiving app open the uri
                    // without its own storage permission.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    // The chooser lets the user pick a target each time instead of reusing a
                    // default app.
                    startActivity(Intent.createChooser(send, getString(R.string.share_title)))
                } catch (t: Throwable) {
                    // A failing share sheet must not crash the app; just report failure.
                    Log.e(TAG, "Share sheet failed", t)
                    toast(R.string.could_not_share)
                }
            }
        }
    }

    // endregion

    // region UI state

    private fun showBitmap(bitmap: Bitmap?): Boolean {
        // A recycled bitmap can't be drawn; treat it as "nothing to show".
        if (bitmap == null || bitmap.isRecycled) return false
        binding.resultImage.setImageBitmap(bitmap)
        return true
    }

    /**
     * The spinner is hidden first, since every caller reaches this from a finished or failed
     * background task.
     */
    private fun showNoFace(message: String) {
        hideProgress()
        binding.noFaceMessage.setText(message)
        show(Screen.NO_FACE)
    }

    private fun showProgress(label: String) {
        binding.progressLabel.setText(label)
        binding.progressOverlay.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        binding.progressOverlay.visibility = View.GONE
    }

    /**
     * Exactly one of the four screens is visible afterwards; the progress overlay is separate and
     * stays as it was.
     */
    private fun show(screen: Screen) {
        binding.homeScreen.visibility = if (screen == Screen.HOME) View.VISIBLE else View.GONE
        binding.cameraScreen.visibility = if (screen == Screen.CAMERA) View.VISIBLE else View.GONE
        binding.resultScreen.visibility = if (screen == Screen.RESULT) View.VISIBLE else View.GONE
        binding.noFaceScreen.visibility = if (screen == Screen.NO_FACE) View.VISIBLE else View.GONE
    }

    /**
     * From Android 11 the activity's own display is used, and older versions use the deprecated
     * default display. A null display counts as ROTATION_0.
     */
    @Suppress("DEPRECATION")
    private fun displayRotation(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display?.rotation ?: Surface.ROTATION_0
    } else {
        windowManager.defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    private fun toast(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // endregion

    private enum class Screen { HOME, CAMERA, RESULT, NO_FACE }

    companion object {
        private const val TAG = "RenvaZa"

        /**
         * Null-safe and idempotent, so callers may pass a bitmap that is absent or already
         * recycled.
         */
        private fun recycle(bitmap: Bitmap?) {
            if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
        }
    }
}
