package com.alibaba.android.update4mtl;

public final class R {
	public static final class dimen {
		public static final int activity_horizontal_margin=2131165262;
		public static final int activity_vertical_margin=2131165263;
	}
	public static final class layout {
		public static final int activity_main=2130903067;
		public static final int main=2130903071;
	}
	public static final class string {
		public static final int download_cancel=2131099682;
		public static final int download_start=2131099683;
		public static final int error_network=2131099684;
		public static final int no_new_version=2131099685;
		public static final int app_name=2131099681;
	}
}
