package de.gardatro.uwe.ddp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050038;
        public static int text_color = 0x7f05005b;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_margin = 0x7f060051;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int brushed_metal_silver = 0x7f070050;
        public static int button_bg = 0x7f070059;
        public static int button_bgd = 0x7f07005a;
        public static int button_bgs = 0x7f07005b;
        public static int button_sel = 0x7f07005c;
        public static int file = 0x7f07005d;
        public static int folder = 0x7f07005e;
        public static int ic_launcher_background = 0x7f070065;
        public static int ic_launcher_foreground = 0x7f070066;
        public static int icn_add = 0x7f070067;
        public static int icn_cancel = 0x7f070068;
        public static int icn_copy = 0x7f070069;
        public static int icn_cut = 0x7f07006a;
        public static int icn_delete = 0x7f07006b;
        public static int icn_paste = 0x7f07006c;
        public static int icn_rename = 0x7f07006d;
        public static int icn_search = 0x7f07006e;
        public static int icn_select = 0x7f07006f;
        public static int icn_selectall = 0x7f070070;
        public static int music = 0x7f070071;
        public static int next = 0x7f070072;
        public static int open = 0x7f070080;
        public static int pause = 0x7f070081;
        public static int play = 0x7f070082;
        public static int progress = 0x7f070083;
        public static int rewind = 0x7f070084;
        public static int settings = 0x7f070085;
        public static int slider = 0x7f070086;
        public static int sort_asc = 0x7f070087;
        public static int sort_desc = 0x7f070088;
        public static int stop = 0x7f070089;
        public static int sync_g = 0x7f07008a;
        public static int sync_g0 = 0x7f07008b;
        public static int sync_g1 = 0x7f07008c;
        public static int sync_g2 = 0x7f07008d;
        public static int sync_g3 = 0x7f07008e;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 0x7f080037;
        public static int details = 0x7f08004e;
        public static int folder = 0x7f080056;
        public static int folderStuff = 0x7f080057;
        public static int folderpath = 0x7f080058;
        public static int headCloud = 0x7f08005c;
        public static int headDate = 0x7f08005d;
        public static int headName = 0x7f08005e;
        public static int image = 0x7f080065;
        public static int list = 0x7f08006a;
        public static int name = 0x7f080070;
        public static int nextPlaying = 0x7f080072;
        public static int nowPlaying = 0x7f080078;
        public static int orderCloud = 0x7f08007b;
        public static int orderDate = 0x7f08007c;
        public static int orderName = 0x7f08007d;
        public static int pasteStuff = 0x7f08007f;
        public static int percentH = 0x7f080080;
        public static int percentM = 0x7f080081;
        public static int percentS = 0x7f080082;
        public static int pickOK = 0x7f080083;
        public static int poolPlaying = 0x7f080084;
        public static int progress = 0x7f080085;
        public static int recursive = 0x7f080089;
        public static int search = 0x7f080091;
        public static int searchStuff = 0x7f080092;
        public static int searching = 0x7f08009d;
        public static int selected = 0x7f08009f;
        public static int selectionStuff = 0x7f0800a0;
        public static int state = 0x7f0800ab;
        public static int time = 0x7f0800c0;
        public static int volume = 0x7f0800cf;

        private id() {
        }
    }

    public static final class layout {
        public static int file_item = 0x7f0b001d;
        public static int folder = 0x7f0b001e;
        public static int player = 0x7f0b0027;
        public static int settings = 0x7f0b002b;

        private layout() {
        }
    }

    public static final class menu {
        public static int player = 0x7f0c0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int hello_world = 0x7f0e0025;

        private string() {
        }
    }

    public static final class style {
        public static int AlertDialogCustom = 0x7f0f0002;
        public static int AppBaseTheme = 0x7f0f0006;
        public static int AppTheme = 0x7f0f0007;
        public static int g2cbutton = 0x7f0f0161;

        private style() {
        }
    }
}
