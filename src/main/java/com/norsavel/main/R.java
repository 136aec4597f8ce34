package com.norsavel.main;

public final class R {
	private R() {
	}
	
	public static final class drawable {
		public static int pr_logo = 0x7f0800c1;
		
		private drawable() {
		}
	}
	
	public static final class string {
		public static int app_name = 0x7f12001e;
		public static int gcm_defaultSenderId = 0x7f12005a;
		public static int google_api_key = 0x7f12005b;
		public static int google_app_id = 0x7f12005c;
		public static int google_crash_reporting_api_key = 0x7f12005d;
		public static int google_storage_bucket = 0x7f12005e;
		public static int project_id = 0x7f1200af;
		
		private string() {
		}
	}
	
	public static final class color {
		public static int colorPrimary = 0x7f060038;
		public static int colorPrimaryDark = 0x7f060039;
		public static int splash_bg_color = 0x7f0600f1;
		public static int textColor = 0x7f0600fc;
		public static int titleTextColor = 0x7f0600ff;
		
		private color() {
		}
	}
	
	public static final class mipmap {
		public static int ic_launcher = 0x7f0e0000;

		private mipmap() {
		}
	}
	
	public static final class style {
		public static int AppTheme = 0x7f130008;
		public static int AppTheme_AppBarOverlay = 0x7f130009;
		public static int AppTheme_NoActionBar = 0x7f13000a;
		public static int AppTheme_PopupOverlay = 0x7f13000b;
		
		private style() {
		}
	}
}
