package com.renvaza;

public final class R {

    private R() {}

    public static final class color {
        public static int icon_background = 2131034207;
        public static int image_mat = 2131034208;
        public static int on_primary = 2131034865;
        public static int on_secondary = 2131034866;
        public static int on_surface = 2131034867;
        public static int primary = 2131034868;
        public static int secondary = 2131034879;
        public static int surface = 2131034884;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165328;

        private drawable() {}
    }

    public static final class id {
        public static int beforeAfterButton = 2131230803;
        public static int cameraBackButton = 2131230810;
        public static int cameraScreen = 2131230811;
        public static int captureButton = 2131230813;
        public static int chipBackdrop = 2131230823;
        public static int chipBigNose = 2131230824;
        public static int chipChibi = 2131230825;
        public static int chipClassic = 2131230826;
        public static int chipComic = 2131230827;
        public static int chipCool = 2131230828;
        public static int chipGoofy = 2131230829;
        public static int chipGrade = 2131230830;
        public static int chipHalftone = 2131230831;
        public static int chipOutline = 2131230832;
        public static int chipSketch = 2131230833;
        public static int chipWarm = 2131230834;
        public static int choosePhotoButton = 2131230835;
        public static int effectChips = 2131230888;
        public static int flipCameraButton = 2131230914;
        public static int gradeChips = 2131230922;
        public static int homeScreen = 2131230932;
        public static int newPhotoButton = 2131231025;
        public static int noFaceChooseButton = 2131231026;
        public static int noFaceMessage = 2131231027;
        public static int noFaceScreen = 2131231028;
        public static int noFaceTakeButton = 2131231029;
        public static int previewView = 2131231070;
        public static int progressLabel = 2131231071;
        public static int progressOverlay = 2131231072;
        public static int resultImage = 2131231079;
        public static int resultScreen = 2131231080;
        public static int root = 2131231086;
        public static int saveButton = 2131231089;
        public static int shareButton = 2131231113;
        public static int styleChips = 2131231144;
        public static int takePhotoButton = 2131231161;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int back = 2131689502;
        public static int camera_denied = 2131689516;
        public static int camera_rationale = 2131689517;
        public static int camera_title = 2131689518;
        public static int camera_unavailable = 2131689519;
        public static int capture = 2131689520;
        public static int choose_photo = 2131689524;
        public static int continue_action = 2131689526;
        public static int could_not_draw = 2131689527;
        public static int could_not_read = 2131689528;
        public static int could_not_save = 2131689529;
        public static int could_not_share = 2131689530;
        public static int effect_backdrop = 2131689531;
        public static int effect_grade = 2131689532;
        public static int effect_halftone = 2131689533;
        public static int effect_outline = 2131689534;
        public static int effects_label = 2131689535;
        public static int flip_camera = 2131689541;
        public static int grade_cool = 2131689542;
        public static int grade_warm = 2131689543;
        public static int new_photo = 2131689647;
        public static int no_face = 2131689648;
        public static int on_device = 2131689649;
        public static int photos_denied_still_pick = 2131689655;
        public static int photos_rationale = 2131689656;
        public static int photos_title = 2131689657;
        public static int result_image = 2131689658;
        public static int save = 2131689659;
        public static int save_denied = 2131689660;
        public static int save_rationale = 2131689661;
        public static int save_title = 2131689662;
        public static int saved = 2131689663;
        public static int saving = 2131689664;
        public static int share = 2131689669;
        public static int share_title = 2131689670;
        public static int show_caricature = 2131689671;
        public static int show_original = 2131689672;
        public static int style_big_nose = 2131689676;
        public static int style_chibi = 2131689677;
        public static int style_classic = 2131689678;
        public static int style_comic = 2131689679;
        public static int style_goofy = 2131689680;
        public static int style_label = 2131689681;
        public static int style_sketch = 2131689682;
        public static int take_photo = 2131689683;
        public static int working = 2131689684;

        private string() {}
    }

    public static final class style {
        public static int Theme_RenvaZa = 2131755636;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
