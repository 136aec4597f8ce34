package fenbetro.android.utils;

import android.app.Activity;
import android.webkit.WebView;

import com.taltaza.library.MainApplication;

/**
 * Base of the library's activities: the WebView that the main activity shows,
 * and the application's server address.
 */
public class ActivityBase extends Activity {
	/**
	 * Assigned by the subclass in onCreate; null before that.
	 */
	protected WebView mWebView;
	
	public WebView getWebView() {
		return mWebView;
	}
	
	public String getServer_url() {
		// Throws ClassCastException unless the application is a MainApplication.
		return ((MainApplication) getApplication()).getServer_url();
	}
}
