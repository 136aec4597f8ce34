package com.taltaza.library;

/*
각 앱별 구분을 위해 사용한다.
*/
public class AppConst {
	
	/**
	 * Values passed as the app name to tell each app apart.
	 */
	public static final String APP_NAME_NORSAVEL = "NORSAVEL"; // 홍보야 일반회원(건물주, 관계업체)
	public static final String APP_NAME_JIMDORI = "JIMDORI"; // 짐도리 일반회원
	
	public static final String APP_NAME_JIMDORI_ADMIN = "JIMDORI_ADMIN"; // 짐도리 본사 관리자
	public static final String APP_NAME_JIMDORI_MEMBERS = "JIMDORI_MEMBERS"; // 짐도리 제휴업체
}
