package com.norsavel.main;

import com.taltaza.library.AppConst;
import com.taltaza.library.MainApplication;

/**
 * PremaApplication supplies the configuration of the Prema library:
 * base URL, sub URL, index page and app name.
 */
public class PremaApplication extends MainApplication {
	
	// Initialize URL
	private String base_url = "http://app-server.example";
	
	// Initialize Sub URL
	private String sub_url = "/";
	// Initialize Index page
	private String index_page = "";
	/**
	 * This app identifies itself as JIMDORI, one of the AppConst names.
	 */
	private String app_name = AppConst.APP_NAME_JIMDORI;
	
	/**
	 * Getters and setters override MainApplication so the library reads this app's configuration.
	 */
	@Override
	public String getBase_url() {
		return base_url;
	}
	
	@Override
	public void setBase_url(String base_url) {
		this.base_url = base_url;
	}
	
	@Override
	public String getSub_url() {
		return sub_url;
	}
	
	@Override
	public void setSub_url(String sub_url) {
		this.sub_url = sub_url;
	}
	
	@Override
	public String getIndexPage() {
		return index_page;
	}
	
	@Override
	public void setIndexPage(String index_page) {
		this.index_page = index_page;
	}
	
	@Override
	public String getAppName() {
		return app_name;
	}
}
