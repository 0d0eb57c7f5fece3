package com.cymeza.vikings;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0021;
        public static int game_view_content_description = 0x7f0f0062;
    }

    public static final class drawable {
        private drawable() {}
        public static int unity_static_splash = 0x7f0700a3;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0d0000;
        public static int app_icon_round = 0x7f0d0001;
        public static int ic_launcher_background = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0003;
    }
}
