package app.creator.luups;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int luups_accent = 0x7f060047;

        public static int luups_background = 0x7f060048;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 0x7f0800c3;
    }

    public static final class font {

        private font() {}

        public static int jamonosn_regular = 0x7f090000;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {

        private style() {}

        public static int Theme_Luups = 0x7f11012e;
    }
}
