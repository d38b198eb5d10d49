package com.velmevel.timerun;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f050002;
        public static final int padding_medium=0x7f050001;
        public static final int padding_small=0x7f050000;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int backgroundframed=0x7f020001;
        public static final int checkbox_off=0x7f020002;
        public static final int checkbox_on=0x7f020003;
        public static final int display=0x7f020004;
        public static final int finestandroidbtn=0x7f020005;
        public static final int ic_action_search=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int startbtn=0x7f020008;
        public static final int startbtn_notactive=0x7f020009;
        public static final int startbtnsrc=0x7f02000a;
        public static final int stopbtn=0x7f02000b;
        public static final int stopbtn_notactive=0x7f02000c;
        public static final int stopbtnsrc=0x7f02000d;
        public static final int switchbtn=0x7f02000e;
    }
    public static final class id {
        public static final int finest=0x7f090006;
        public static final int info_text=0x7f090000;
        public static final int lapslist=0x7f090009;
        public static final int linearLayout1=0x7f090003;
        public static final int linearLayout2=0x7f090007;
        public static final int mainview=0x7f090001;
        public static final int menu_about=0x7f09000b;
        public static final int onoff=0x7f090005;
        public static final int popupweb=0x7f09000a;
        public static final int start=0x7f090002;
        public static final int stop=0x7f090004;
        public static final int stopwatch=0x7f090008;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_time_run=0x7f030001;
        public static final int listitem=0x7f030002;
        public static final int popup=0x7f030003;
    }
    public static final class menu {
        public static final int activity_time_run=0x7f080000;
    }
    public static final class raw {
        public static final int about=0x7f040000;
        public static final int clickstart=0x7f040001;
        public static final int clickstop=0x7f040002;
        public static final int showin=0x7f040003;
    }
    public static final class string {
        public static final int about=0x7f060001;
        public static final int abouttitle=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int title_activity_time_run=0x7f060003;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
