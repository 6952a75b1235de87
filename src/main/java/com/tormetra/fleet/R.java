package com.tormetra.fleet;

public final class R {
    private R() {}

    public static final class color {
        public static int teal_200 = 2131034866;
        private color() {}
    }

    public static final class drawable {
        public static int baf_logo = 2131165305;
        public static int range_selector_background = 2131165432;
        private drawable() {}
    }

    public static final class id {
        public static int addVehicleBtn = 2131230789;
        public static int calendarView = 2131230813;
        public static int clockInBtn = 2131231234;
        public static int clockOutBtn = 2131231235;
        public static int descInput = 2131230854;
        public static int detailsList = 2131230860;
        public static int email = 2131230882;
        public static int endMileageInput = 2131230885;
        public static int endPicker = 2131230886;
        public static int endTripBtn = 2131230888;
        public static int engineInput = 2131230890;
        public static int fitnessInput = 2131230906;
        public static int hoursBtn = 2131231236;
        public static int loginBtn = 2131230954;
        public static int logo = 2131230955;
        public static int logoutBtn = 2131230956;
        public static int makeInput = 2131230958;
        public static int mileageInput = 2131230987;
        public static int modelInput = 2131230989;
        public static int numberInput = 2131231037;
        public static int password = 2131231050;
        public static int payslipList = 2131231054;
        public static int payslipsBtn = 2131231055;
        public static int photoBtn = 2131231058;
        public static int photoPreview = 2131231059;
        public static int registerFaceBtn = 2131231069;
        public static int reportIssueBtn = 2131231070;
        public static int reportTypeSpinner = 2131231071;
        public static int saveBtn = 2131231081;
        public static int startMileageInput = 2131231143;
        public static int startPicker = 2131231144;
        public static int startTripBtn = 2131231146;
        public static int statusText = 2131231150;
        public static int submitBtn = 2131231155;
        public static int totalText = 2131231196;
        public static int tripBtn = 2131231206;
        public static int typeInput = 2131231208;
        public static int vehicleSpinner = 2131231214;
        public static int vinInput = 2131231221;
        public static int webView = 2131231224;
        public static int yearInput = 2131231233;
        private id() {}
    }

    public static final class layout {
        public static int activity_add_vehicle = 2131427356;
        public static int activity_hours = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_payslips = 2131427360;
        public static int activity_report_issue = 2131427361;
        public static int activity_trip = 2131427362;
        public static int activity_view_payslip = 2131427363;
        private layout() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        private xml() {}
    }
}
