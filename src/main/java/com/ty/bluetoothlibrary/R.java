package com.ty.bluetoothlibrary;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020099;
    }
    public static final class id {
        public static final int action_settings=0x7f090260;
        public static final int item_txt=0x7f090117;
        public static final int main_listview=0x7f090027;
        public static final int main_start=0x7f090025;
        public static final int main_stop=0x7f090026;
    }
    public static final class layout {
        public static final int activity_main=0x7f030001;
        public static final int item=0x7f030029;
    }
    public static final class menu {
        public static final int main=0x7f0c0000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
