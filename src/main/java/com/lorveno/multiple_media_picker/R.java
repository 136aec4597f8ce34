package com.lorveno.multiple_media_picker;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent=0x7f060037;
        public static int colorPrimary=0x7f060038;
        public static int colorPrimaryDark=0x7f060039;
        public static int titleSelectedTabColor=0x7f0600fd;
        public static int titleTabColor=0x7f0600fe;
        public static int titleTextColor=0x7f0600ff;
        public static int windowBackground=0x7f060103;
        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin=0x7f070052;
        public static int activity_vertical_margin=0x7f070053;
        public static int custom_tab_layout_height=0x7f070063;
        public static int tab_label=0x7f0701a1;
        public static int tab_max_width=0x7f0701a2;
        public static int tab_padding_bottom=0x7f0701a3;
        private dimen() {}
    }

    public static final class drawable {
        public static int arrow_back=0x7f080056;
        public static int ic_camera_alt_white_24dp=0x7f080090;
        public static int ic_check_white_48dp=0x7f080091;
        public static int ic_select_all_white_24dp=0x7f08009b;
        public static int logomakr_1=0x7f08009d;
        private drawable() {}
    }

    public static final class id {
        public static int camera=0x7f090070;
        public static int fab=0x7f0900c5;
        public static int image=0x7f0900e9;
        public static int image2=0x7f0900ea;
        public static int recycler_view=0x7f090169;
        public static int select=0x7f090187;
        public static int tabs=0x7f0901b1;
        public static int title=0x7f0901d4;
        public static int toolbar=0x7f0901d8;
        public static int viewpager=0x7f0901f0;
        private id() {}
    }

    public static final class layout {
        public static int activity_gallery=0x7f0c001c;
        public static int activity_open_gallery=0x7f0c001f;
        public static int album_item=0x7f0c0023;
        public static int content_gallery=0x7f0c0026;
        public static int content_open_gallery=0x7f0c0027;
        public static int fragment_one=0x7f0c003c;
        public static int fragment_two=0x7f0c003d;
        public static int media_item=0x7f0c0050;
        private layout() {}
    }

    public static final class menu {
        public static int open_gallery_menu=0x7f0d0002;
        private menu() {}
    }

    public static final class string {
        public static int action_settings=0x7f12001b;
        public static int app_name=0x7f12001e;
        public static int camera=0x7f120029;
        public static int gallery_name=0x7f120059;
        public static int hello_blank_fragment=0x7f12005f;
        public static int image=0x7f120065;
        public static int image1=0x7f120066;
        public static int image2=0x7f120067;
        public static int select=0x7f1200b4;
        public static int videos=0x7f1200b7;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f130008;
        public static int AppTheme_AppBarOverlay=0x7f130009;
        public static int AppTheme_NoActionBar=0x7f13000a;
        public static int AppTheme_PopupOverlay=0x7f13000b;
        private style() {}
    }

}
