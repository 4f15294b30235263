package com.alibaba.superhundredscreen.shswork;

public final class R {
    public static final class anim {
        public static final int animation_loading = 2130968586;
    }
    public static final class drawable {
        public static final int alert_icon = 2130837587;
        public static final int qr_icon = 2130837609;
        public static final int qr_pay_icon = 2130837610;
        public static final int commodity_data_icon = 2130837589;
        public static final int home_bg = 2130837590;
        public static final int ic_launcher = 2130837591;
        public static final int loading01 = 2130837592;
        public static final int loading02 = 2130837593;
        public static final int loading03 = 2130837594;
        public static final int loading04 = 2130837595;
        public static final int loading05 = 2130837596;
        public static final int loading06 = 2130837597;
        public static final int loading07 = 2130837598;
        public static final int redpacket_icon = 2130837611;
        public static final int room_index_icon = 2130837612;
        public static final int shape_alert_bg = 2130837613;
        public static final int shape_center_bottom = 2130837614;
        public static final int shape_white = 2130837615;
        public static final int stalls_icon = 2130837616;
    }
    public static final class id {
        public static final int imageView = 2131427414;
        public static final int tv = 2131427415;
        public static final int iv_bg = 2131427416;
        public static final int centerlayout = 2131427417;
        public static final int tv_top = 2131427418;
        public static final int iv_qr = 2131427419;
        public static final int bottomlayout = 2131427420;
        public static final int tv_bottom = 2131427421;
        public static final int textView = 2131427422;
        public static final int iv_loading = 2131427423;
        public static final int bglayout = 2131427424;
        public static final int mainlayout = 2131427425;
        public static final int poplayout = 2131427426;
        public static final int loadlayout = 2131427427;
        public static final int scrollView = 2131427379;
        public static final int itemlayout = 2131427471;
        public static final int iconlist_layout = 2131427458;
        public static final int layout_stalls = 2131427459;
        public static final int iv_stalls = 2131427460;
        public static final int tv_stalls = 2131427461;
        public static final int layout_commodity = 2131427462;
        public static final int iv_commodity = 2131427463;
        public static final int tv_commodity = 2131427464;
        public static final int layout_roomindex = 2131427465;
        public static final int iv_roomindex = 2131427466;
        public static final int tv_roomindex = 2131427467;
        public static final int layout_redpacket = 2131427468;
        public static final int iv_redpacket = 2131427469;
        public static final int tv_redpacket = 2131427470;
        public static final int bodylayout = 2131427457;
        public static final int layout_topbar = 2131427451;
        public static final int tv_screennote_l = 2131427452;
        public static final int tv_screennote = 2131427453;
        public static final int tv_screenarea_l = 2131427454;
        public static final int tv_screenarea = 2131427455;
        public static final int tv_status = 2131427456;
        public static final int scrollView2 = 2131427473;
        public static final int et_input = 2131427472;

        public static final int tv_log = 2131427474;
    }

    public static final class layout {
        public static final int alert_no_net = 2130903068;
        public static final int homelayout = 2130903069;
        public static final int loadingview = 2130903070;
        public static final int mainframe = 2130903072;
        public static final int offlinelayout = 2130903088;

        public static final int testlayout = 2130903093;
    }
    public static final class string {
        public static final int app_name = 2131099681;
    }
}
