/*
 * Binds the activity_main layout to typed, final fields so callers reach its views without
 * searching by id. inflate builds the view tree, optionally adds it to a parent and passes the
 * tree to bind. bind looks up every required child in a fixed order and calls the private
 * constructor only after all of them are found, so a constructed binding never holds a null view.
 * If a lookup fails, bind stops at that view and throws a NullPointerException naming its
 * resource. The root FrameLayout is stored twice: as rootView for getRoot and as the public root
 * field.
 */
package com.renvaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.renvaza.R;

/**
 * Instances are made only through bind, called directly or via inflate, because the constructor is
 * private. Every field is final, so a binding's references never change after construction.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind passes this same object again for the public root field.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Every public view field is final and non-null once constructed, because bind tests each
     * lookup before it calls the constructor.
     */
    @NonNull
    public final MaterialButton beforeAfterButton;

    @NonNull
    public final MaterialButton cameraBackButton;

    @NonNull
    public final FrameLayout cameraScreen;

    @NonNull
    public final MaterialButton captureButton;

    @NonNull
    public final Chip chipBackdrop;

    @NonNull
    public final Chip chipBigNose;

    @NonNull
    public final Chip chipChibi;

    @NonNull
    public final Chip chipClassic;

    @NonNull
    public final Chip chipComic;

    @NonNull
    public final Chip chipCool;

    @NonNull
    public final Chip chipGoofy;

    @NonNull
    public final Chip chipGrade;

    @NonNull
    public final Chip chipHalftone;

    @NonNull
    public final Chip chipOutline;

    @NonNull
    public final Chip chipSketch;

    @NonNull
    public final Chip chipWarm;

    @NonNull
    public final MaterialButton choosePhotoButton;

    @NonNull
    public final ChipGroup effectChips;

    @NonNull
    public final MaterialButton flipCameraButton;

    @NonNull
    public final ChipGroup gradeChips;

    @NonNull
    public final LinearLayout homeScreen;

    @NonNull
    public final MaterialButton newPhotoButton;

    @NonNull
    public final MaterialButton noFaceChooseButton;

    @NonNull
    public final TextView noFaceMessage;

    @NonNull
    public final LinearLayout noFaceScreen;

    @NonNull
    public final MaterialButton noFaceTakeButton;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final TextView progressLabel;

    @NonNull
    public final FrameLayout progressOverlay;

    @NonNull
    public final ImageView resultImage;

    @NonNull
    public final LinearLayout resultScreen;

    /**
     * Not found by id. bind fills it by casting rootView itself, so it is the same object as
     * rootView.
     */
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final MaterialButton saveButton;

    @NonNull
    public final MaterialButton shareButton;

    @NonNull
    public final ChipGroup styleChips;

    @NonNull
    public final MaterialButton takePhotoButton;

    /**
     * Assigns without checks. The non-null promise rests on bind having tested every argument, so
     * any new caller of this constructor must keep that rule.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView,
            @NonNull MaterialButton beforeAfterButton, @NonNull MaterialButton cameraBackButton,
            @NonNull FrameLayout cameraScreen, @NonNull MaterialButton captureButton,
            @NonNull Chip chipBackdrop, @NonNull Chip chipBigNose, @NonNull Chip chipChibi,
            @NonNull Chip chipClassic, @NonNull Chip chipComic, @NonNull Chip chipCool,
            @NonNull Chip chipGoofy, @NonNull Chip chipGrade, @NonNull Chip chipHalftone,
            @NonNull Chip chipOutline, @NonNull Chip chipSketch, @NonNull Chip chipWarm,
            @NonNull MaterialButton choosePhotoButton, @NonNull ChipGroup effectChips,
            @NonNull MaterialButton flipCameraButton, @NonNull ChipGroup gradeChips,
            @NonNull LinearLayout homeScreen, @NonNull MaterialButton newPhotoButton,
            @NonNull MaterialButton noFaceChooseButton, @NonNull TextView noFaceMessage,
            @NonNull LinearLayout noFaceScreen, @NonNull MaterialButton noFaceTakeButton,
            @NonNull PreviewView previewView, @NonNull TextView progressLabel,
            @NonNull FrameLayout progressOverlay, @NonNull ImageView resultImage,
            @NonNull LinearLayout resultScreen, @NonNull FrameLayout root,
            @NonNull MaterialButton saveButton, @NonNull MaterialButton shareButton,
            @NonNull ChipGroup styleChips, @NonNull MaterialButton takePhotoButton) {
        this.rootView = rootView;
        this.beforeAfterButton = beforeAfterButton;
        this.cameraBackButton = cameraBackButton;
        this.cameraScreen = cameraScreen;
        this.captureButton = captureButton;
        this.chipBackdrop = chipBackdrop;
        this.chipBigNose = chipBigNose;
        this.chipChibi = chipChibi;
        this.chipClassic = chipClassic;
        this.chipComic = chipComic;
        this.chipCool = chipCool;
        this.chipGoofy = chipGoofy;
        this.chipGrade = chipGrade;
        this.chipHalftone = chipHalftone;
        this.chipOutline = chipOutline;
        this.chipSketch = chipSketch;
        this.chipWarm = chipWarm;
        this.choosePhotoButton = choosePhotoButton;
        this.effectChips = effectChips;
        this.flipCameraButton = flipCameraButton;
        this.gradeChips = gradeChips;
        this.homeScreen = homeScreen;
        this.newPhotoButton = newPhotoButton;
        this.noFaceChooseButton = noFaceChooseButton;
        this.noFaceMessage = noFaceMessage;
        this.noFaceScreen = noFaceScreen;
        this.noFaceTakeButton = noFaceTakeButton;
        this.previewView = previewView;
        this.progressLabel = progressLabel;
        this.progressOverlay = progressOverlay;
        this.resultImage = resultImage;
        this.resultScreen = resultScreen;
        this.root = root;
        this.saveButton = saveButton;
        this.shareButton = shareButton;
        this.styleChips = styleChips;
        this.takePhotoButton = takePhotoButton;
    }

    /**
     * Gives back the outermost FrameLayout of the layout, the same object that bind received.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root's layout attributes are not resolved against any
     * container and the tree is not attached anywhere.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the return value the layout's own root. With
        // true, LayoutInflater would return the parent instead, and bind would then search and
        // cast the wrong view. A non-null parent still supplies the layout parameters.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Attaching is done by hand after inflation. parent must be non-null when
            // attachToParent is true, or this call fails with a NullPointerException.
            parent.addView(root);
        }
        // bind runs its lookups in both cases. A tree missing a required view therefore throws
        // here even after it has been added to parent.
        return bind(root);
    }

    /**
     * rootView must be the root of an inflated activity_main tree; any other view fails a lookup
     * or the FrameLayout cast. Each call builds a new binding and repeats every lookup.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view, with id holding that view's id.
        int id;
        // The block ends in the return, so control leaves it only by break. The code after the
        // block therefore runs only when a view is missing.
        missingId: {
            id = R.id.beforeAfterButton;
            // findChildViewById searches the views below rootView, not rootView itself. Its
            // generic result takes the declared type, so a view with this id but another class
            // fails with a ClassCastException instead of returning null.
            MaterialButton beforeAfterButton = ViewBindings.findChildViewById(rootView, id);
            if (beforeAfterButton == null) {
                break missingId;
            }

            // Lookups run in field-name order, and that order decides which id is reported when
            // several views are missing. With both cameraBackButton and saveButton absent, only
            // cameraBackButton is named.
            id = R.id.cameraBackButton;
            MaterialButton cameraBackButton = ViewBindings.findChildViewById(rootView, id);
            if (cameraBackButton == null) {
                break missingId;
            }

            id = R.id.cameraScreen;
            FrameLayout cameraScreen = ViewBindings.findChildViewById(rootView, id);
            if (cameraScreen == null) {
                break missingId;
            }

            id = R.id.captureButton;
            MaterialButton captureButton = ViewBindings.findChildViewById(rootView, id);
            if (captureButton == null) {
                break missingId;
            }

            id = R.id.chipBackdrop;
            Chip chipBackdrop = ViewBindings.findChildViewById(rootView, id);
            if (chipBackdrop == null) {
                break missingId;
            }

            id = R.id.chipBigNose;
            Chip chipBigNose = ViewBindings.findChildViewById(rootView, id);
            if (chipBigNose == null) {
                break missingId;
            }

            id = R.id.chipChibi;
            Chip chipChibi = ViewBindings.findChildViewById(rootView, id);
            if (chipChibi == null) {
                break missingId;
            }

            id = R.id.chipClassic;
            Chip chipClassic = ViewBindings.findChildViewById(rootView, id);
            if (chipClassic == null) {
                break missingId;
            }

            id = R.id.chipComic;
            Chip chipComic = ViewBindings.findChildViewById(rootView, id);
            if (chipComic == null) {
                break missingId;
            }

            id = R.id.chipCool;
            Chip chipCool = ViewBindings.findChildViewById(rootView, id);
            if (chipCool == null) {
                break missingId;
            }

            id = R.id.chipGoofy;
            Chip chipGoofy = ViewBindings.findChildViewById(rootView, id);
            if (chipGoofy == null) {
                break missingId;
            }

            id = R.id.chipGrade;
            Chip chipGrade = ViewBindings.findChildViewById(rootView, id);
            if (chipGrade == null) {
                break missingId;
            }

            id = R.id.chipHalftone;
            Chip chipHalftone = ViewBindings.findChildViewById(rootView, id);
            if (chipHalftone == null) {
                break missingId;
            }

            id = R.id.chipOutline;
            Chip chipOutline = ViewBindings.findChildViewById(rootView, id);
            if (chipOutline == null) {
                break missingId;
            }

            id = R.id.chipSketch;
            Chip chipSketch = ViewBindings.findChildViewById(rootView, id);
            if (chipSketch == null) {
                break missingId;
            }

            id = R.id.chipWarm;
            Chip chipWarm = ViewBindings.findChildViewById(rootView, id);
            if (chipWarm == null) {
                break missingId;
            }

            id = R.id.choosePhotoButton;
            MaterialButton choosePhotoButton = ViewBindings.findChildViewById(rootView, id);
            if (choosePhotoButton == null) {
                break missingId;
            }

            id = R.id.effectChips;
            ChipGroup effectChips = ViewBindings.findChildViewById(rootView, id);
            if (effectChips == null) {
                break missingId;
            }

            id = R.id.flipCameraButton;
            MaterialButton flipCameraButton = ViewBindings.findChildViewById(rootView, id);
            if (flipCameraButton == null) {
                break missingId;
            }

            id = R.id.gradeChips;
            ChipGroup gradeChips = ViewBindings.findChildViewById(rootView, id);
            if (gradeChips == null) {
                break missingId;
            }

            id = R.id.homeScreen;
            LinearLayout homeScreen = ViewBindings.findChildViewById(rootView, id);
            if (homeScreen == null) {
                break missingId;
            }

            id = R.id.newPhotoButton;
            MaterialButton newPhotoButton = ViewBindings.findChildViewById(rootView, id);
            if (newPhotoButton == null) {
                break missingId;
            }

            id = R.id.noFaceChooseButton;
            MaterialButton noFaceChooseButton = ViewBindings.findChildViewById(rootView, id);
            if (noFaceChooseButton == null) {
                break missingId;
            }

            id = R.id.noFaceMessage;
            TextView noFaceMessage = ViewBindings.findChildViewById(rootView, id);
            if (noFaceMessage == null) {
                break missingId;
            }

            id = R.id.noFaceScreen;
            LinearLayout noFaceScreen = ViewBindings.findChildViewById(rootView, id);
            if (noFaceScreen == null) {
                break missingId;
            }

            id = R.id.noFaceTakeButton;
            MaterialButton noFaceTakeButton = ViewBindings.findChildViewById(rootView, id);
            if (noFaceTakeButton == null) {
                break missingId;
            }

            id = R.id.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.progressLabel;
            TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
            if (progressLabel == null) {
                break missingId;
            }

            id = R.id.progressOverlay;
            FrameLayout progressOverlay = ViewBindings.findChildViewById(rootView, id);
            if (progressOverlay == null) {
                break missingId;
            }

            id = R.id.resultImage;
            ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
            if (resultImage == null) {
                break missingId;
            }

            id = R.id.resultScreen;
            LinearLayout resultScreen = ViewBindings.findChildViewById(rootView, id);
            if (resultScreen == null) {
                break missingId;
            }

            // Taken by cast rather than by lookup, because the root is the view being searched.
            // This line runs only after every earlier lookup has succeeded. A root that is not a
            // FrameLayout and also lacks an earlier view therefore reports the missing view, not a
            // ClassCastException.
            FrameLayout root = (FrameLayout) rootView;

            // Trace for a layout without saveButton: the lookups from beforeAfterButton through
            // resultScreen succeed and root is cast. id then becomes R.id.saveButton, the lookup
            // returns null, and control jumps past the block.
            id = R.id.saveButton;
            MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.shareButton;
            MaterialButton shareButton = ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.styleChips;
            ChipGroup styleChips = ViewBindings.findChildViewById(rootView, id);
            if (styleChips == null) {
                break missingId;
            }

            id = R.id.takePhotoButton;
            MaterialButton takePhotoButton = ViewBindings.findChildViewById(rootView, id);
            if (takePhotoButton == null) {
                break missingId;
            }

            // rootView is passed twice, once as the binding's root and once for the root field, so
            // both refer to the same FrameLayout.
            return new ActivityMainBinding((FrameLayout) rootView, beforeAfterButton,
                    cameraBackButton, cameraScreen, captureButton, chipBackdrop, chipBigNose,
                    chipChibi, chipClassic, chipComic, chipCool, chipGoofy, chipGrade, chipHalftone,
                    chipOutline, chipSketch, chipWarm, choosePhotoButton, effectChips,
                    flipCameraButton, gradeChips, homeScreen, newPhotoButton, noFaceChooseButton,
                    noFaceMessage, noFaceScreen, noFaceTakeButton, previewView, progressLabel,
                    progressOverlay, resultImage, resultScreen, root, saveButton, shareButton,
                    styleChips, takePhotoButton);
        }
        // Turns the id left by the last assignment into its full resource name, in the form
        // package:type/entry. The message then names the view instead of giving the raw number.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is the only failure bind raises for a missing view. In the
        // saveButton trace, the message ends with that view's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
