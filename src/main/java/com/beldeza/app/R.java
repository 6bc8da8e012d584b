package com.beldeza.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int background = 2131034141;

        public static int card = 2131034156;

        public static int icon_child_blue = 2131034209;

        public static int primary = 2131034863;

        public static int primary_dark = 2131034864;

        public static int text_primary = 2131034885;

        public static int text_secondary = 2131034886;
    }

    public static final class drawable {

        private drawable() {}

        public static int bg_card = 2131165305;

        public static int ic_launcher_background = 2131165329;

        public static int ic_launcher_foreground = 2131165330;
    }

    public static final class id {

        private id() {}

        public static int btnChangePin = 2131230808;

        public static int btnChooseApp = 2131230809;

        public static int btnControl = 2131230810;

        public static int btnGuideAccessibility = 2131230811;

        public static int btnGuideBattery = 2131230812;

        public static int btnGuideDone = 2131230813;

        public static int btnGuideNotifications = 2131230814;

        public static int btnGuideRefresh = 2131230815;

        public static int btnGuideUsage = 2131230816;

        public static int btnGuideXiaomiAutostart = 2131230817;

        public static int btnGuideXiaomiPermissions = 2131230818;

        public static int btnParentUnlock = 2131230819;

        public static int btnPermissionGuide = 2131230820;

        public static int btnTemporaryUnlock = 2131230821;

        public static int etLockPin = 2131230890;

        public static int seekDailyLimit = 2131231086;

        public static int switchReminders = 2131231122;

        public static int tvAllowedApps = 2131231169;

        public static int tvDailyLimit = 2131231170;

        public static int tvGuideAccessibilityStatus = 2131231171;

        public static int tvGuideBatteryStatus = 2131231172;

        public static int tvGuideLastChecked = 2131231173;

        public static int tvGuideNotificationStatus = 2131231174;

        public static int tvGuideSummary = 2131231175;

        public static int tvGuideUsageStatus = 2131231176;

        public static int tvLiveState = 2131231177;

        public static int tvLockDetail = 2131231178;

        public static int tvLockTitle = 2131231179;

        public static int tvParentState = 2131231180;

        public static int tvPermissionState = 2131231181;

        public static int tvRemaining = 2131231182;

        public static int tvStatus = 2131231183;

        public static int xiaomiGuideSection = 2131231201;
    }

    public static final class layout {

        private layout() {}

        public static int activity_lock = 2131427356;

        public static int activity_main = 2131427357;

        public static int activity_permission_guide = 2131427358;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {

        private string() {}

        public static int accessibility_description = 2131689499;

        public static int allowed_apps = 2131689500;

        public static int allowed_apps_choose = 2131689501;

        public static int allowed_apps_empty = 2131689502;

        public static int app_name = 2131689504;

        public static int app_subtitle = 2131689505;

        public static int daily_limit = 2131689524;

        public static int device_owner_required = 2131689525;

        public static int device_status = 2131689526;

        public static int no_apps = 2131689635;

        public static int parent_lock_title = 2131689636;

        public static int parent_pin_change = 2131689637;

        public static int parent_pin_not_set = 2131689638;

        public static int parent_pin_setup = 2131689639;

        public static int parent_settings = 2131689640;

        public static int remaining_not_started = 2131689646;

        public static int reminder_settings = 2131689647;

        public static int reminders_note = 2131689648;

        public static int reminders_switch = 2131689649;

        public static int session_duration_description = 2131689654;

        public static int session_minutes = 2131689655;

        public static int start_control = 2131689658;

        public static int status_ready = 2131689660;

        public static int status_running = 2131689661;

        public static int stop_control = 2131689662;
    }

    public static final class style {

        private style() {}

        public static int Theme_BeldeZa = 2131755553;
    }

    public static final class xml {

        private xml() {}

        public static int accessibility_service = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int device_admin = 2131886082;
    }
}
