package com.obdelor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int attack=0x7f020000;
        public static final int bounties=0x7f020001;
        public static final int clans=0x7f020002;
        public static final int exit=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int items=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int more=0x7f020007;
        public static final int quest=0x7f020008;
        public static final int shop=0x7f020009;
        public static final int splash=0x7f02000a;
        public static final int splash_landscape=0x7f02000b;
        public static final int treasure=0x7f02000c;
    }
    public static final class id {
        public static final int ImageView01=0x7f050002;
        public static final int login=0x7f050005;
        public static final int password=0x7f050004;
        public static final int register=0x7f050006;
        public static final int scrollview=0x7f050000;
        public static final int username=0x7f050003;
        public static final int webview=0x7f050007;
        public static final int widget30=0x7f050001;
    }
    public static final class layout {
        public static final int obdelor=0x7f030000;
        public static final int login=0x7f030001;
        public static final int main=0x7f030002;
        public static final int splash=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int main_screen=0x7f040001;
        public static final int splash_screen=0x7f040002;
    }
}
