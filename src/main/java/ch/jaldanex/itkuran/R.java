package ch.jaldanex.itkuran;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040000;
        public static int ic_launcher_foreground_image = 0x7f040001;
        public static int ic_notification = 0x7f040002;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() { }
    }

    public static final class color {
        public static int itq_gold = 0x7f020000;
        public static int itq_green = 0x7f020001;
        public static int itq_green_dark = 0x7f020002;
        private color() { }
    }

    public static final class style {
        public static int Theme_ITKuran = 0x7f0a0005;
        private style() { }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int playback_channel_description = 0x7f090001;
        public static int playback_channel_name = 0x7f090002;
        private string() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() { }
    }
}
