package quanerio.com.essence;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2130837504;
        public static final int dirs_creating_failed = 2130837505;
        public static final int no_dirs_creating = 2130837507;
        public static final int no_external_storage = 2130837508;
        public static final int tracker_on_pause = 2130837509;
        public static final int tracker_on_resume = 2130837510;
        public static final int tracker_on_start = 2130837511;
        public static final int writing_failed = 2130837512;
        public static final int writing_now = 2130837513;
        public static final int writing_success_log = 2130837514;
        public static final int writing_success_ui = 2130837515;

        private string() {
        }
    }

}
