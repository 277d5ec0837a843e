package com.cyledex.android.mmiap;

public final class R {
	public static final class style {
		public static final int AppBaseTheme = 0x7f050000;
		public static final int AppTheme = 0x7f050001;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;

		public static final int hello_world = 0x7f040017;
		public static final int action_settings = 0x7f040016;
	}

	public static final class menu {
		public static final int main = 0x7f090000;

	}

	public static final class layout {
		public static final int activity_main = 0x7f030000;

	}

	public static final class id {
		public static final int title = 0x7f070007;

		public static final int log = 0x7f070008;

		public static final int action_settings = 0x7f070022;
		public static final int buy = 0x7f070009;
		public static final int items = 0x7f07000a;
		public static final int purchased = 0x7f07000b;
		public static final int consume = 0x7f07000c;

	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020037;
	}

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
}
