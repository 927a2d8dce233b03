package com.xyz.gofpro;

public final class R {

	private R() {}
	
	public static final class color {
		private color() {}
		public static final int staticSplashScreenBackgroundColor = 0x7f010000;
	}

	public static final class drawable {
		private drawable() {}
		public static final int dd_custom_icon = 0x7f020000;
		public static final int fp__gcm_icon = 0x7f020001;
		public static final int gcm_big_icon = 0x7f020002;
		public static final int gcm_small_icon = 0x7f020003;
		public static final int qnsdk_floating_icon = 0x7f020004;
		public static final int unity_static_splash = 0x7f020005;
	}

	public static final class id {
		private id() {}
		public static final int unitySurfaceView = 0x7f030000;
	}

	public static final class mipmap {
		private mipmap() {}
		public static final int app_icon = 0x7f040000;
		public static final int app_icon_round = 0x7f040001;
		public static final int ic_launcher_background = 0x7f040002;
		public static final int ic_launcher_foreground = 0x7f040003;
	}

	public static final class string {
		private string() {}
		public static final int FreeformWindowOrientation_landscape = 0x7f050000;
		public static final int FreeformWindowOrientation_portrait = 0x7f050001;
		public static final int FreeformWindowSize_maximize = 0x7f050002;
		public static final int FreeformWindowSize_phone = 0x7f050003;
		public static final int FreeformWindowSize_tablet = 0x7f050004;
		public static final int app_name = 0x7f050005;
		public static final int btn_send = 0x7f050006;
		public static final int game_view_content_description = 0x7f050007;
	}

	public static final class style {
		private style() {}
		public static final int BaseUnityTheme = 0x7f060000;
		public static final int UnityThemeSelector = 0x7f060001;
		public static final int UnityThemeSelector_Translucent = 0x7f060002;
	}
}
