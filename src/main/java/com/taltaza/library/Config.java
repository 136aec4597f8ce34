package com.taltaza.library;

/*
Google Play Billing 처리를 위한 설정정보
*/
public class Config {
	/**
	 * Billing license key and product SKU read by the library.
	 */
	public static String GooglePlayLicenseKey = "key";
	public static String Sku = "sku";
}
