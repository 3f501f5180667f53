package com.valvonia.riyaz;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int brand_carnatic_background = 0x7f050002;
        public static int brand_hindustani_background = 0x7f050003;
        public static int icon_background = 0x7f050011;
    }

    public static final class drawable {
        private drawable() { }

        public static int brand_carnatic_art = 0x7f070000;
        public static int brand_carnatic_foreground = 0x7f070001;
        public static int brand_hindustani_art = 0x7f070002;
        public static int brand_hindustani_foreground = 0x7f070003;
        public static int ic_riyaz = 0x7f070020;
        public static int ic_riyaz_mono = 0x7f070021;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_carnatic = 0x7f0b0000;
        public static int ic_hindustani = 0x7f0b0001;
        public static int ic_launcher = 0x7f0b0002;
    }

    public static final class style {
        private style() { }

        public static int PremiumTheme = 0x7f0e0001;
    }
}
