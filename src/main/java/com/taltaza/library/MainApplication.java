package com.taltaza.library;

import android.app.Application;

/**
 * MainApplication holds the configuration that the library reads: base URL, sub URL,
 * index page and app name. An app overrides the getters to give its own values.
 */
public class MainApplication extends Application {
	/**
	 * All three start empty; the setters change them at run time, for example from
	 * CMD_SET_HOME_ADDRESS.
	 */
	private String base_url = "";
	private String sub_url = "";
	private String index_page = "";
	
	public String getBase_url() {
		return base_url;
	}
	
	public void setBase_url(String base_url) {
		this.base_url = base_url;
	}
	
	public String getSub_url() {
		return sub_url;
	}
	
	public void setSub_url(String sub_url) {
		this.sub_url = sub_url;
	}
	
	public String getIndexPage() {
		return index_page;
	}
	
	public void setIndexPage(String index_page) {
		this.index_page = index_page;
	}
	
	public String getAppName() {
		return "";
	}
	
	/**
	 * The server address the WebView loads from: base URL followed by sub URL.
	 */
	public String getServer_url() {
		return getBase_url() + getSub_url();
	}
}
