package com.renlanex.thorshammer;

public final class R {
    public static final class anim {
        public static final int animation=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f080000;
        public static final int darkgrey=0x7f080001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
    }
    public static final class drawable {
        public static final int charge0=0x7f020000;
        public static final int charge1=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int thorshammer0=0x7f020003;
        public static final int thorshammer1=0x7f020004;
        public static final int thorshammer2=0x7f020005;
        public static final int thorshammer_icon_src=0x7f020006;
    }
    public static final class id {
        public static final int action_settings=0x7f0b0004;
        public static final int adView=0x7f0b0000;
        public static final int animation=0x7f0b0003;
        public static final int dummySurfaceView=0x7f0b0002;
        public static final int mainImageButton=0x7f0b0001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class raw {
        public static final int big=0x7f050000;
        public static final int bout=0x7f050001;
        public static final int petty=0x7f050002;
        public static final int thor=0x7f050003;
        public static final int thunder=0x7f050004;
        public static final int weak=0x7f050005;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
