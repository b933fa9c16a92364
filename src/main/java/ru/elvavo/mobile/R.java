package ru.elvavo.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165328;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int Theme_ElvaVo = 2131690100;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction = 2131820544;
        public static int file_paths = 2131820545;
    }
}
