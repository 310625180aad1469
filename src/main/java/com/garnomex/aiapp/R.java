package com.garnomex.aiapp;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623976;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165282;
        public static int ic_launcher_foreground = 2131165283;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820545;
        public static int data_extraction_rules = 2131820546;

        private xml() {}
    }
}
