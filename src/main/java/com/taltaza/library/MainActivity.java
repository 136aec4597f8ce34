/*
 * Shows the server's index page in a WebView and carries out commands that arrive as broadcasts on
 * the action NativeBridge.getMainActionName names. onCreate exposes the bridge to the page,
 * registers the receiver and loads the page; the receiver dispatches each command to billing,
 * video recording, photo capture, a page callback, cookie clearing or a change of server address.
 * Recorded and photographed files come back through onActivityResult, which hands their paths to
 * the page; takePhoto leaves its JSON and file path in fields for that step to read.
 */
package com.taltaza.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import fenbetro.android.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity shows the app's page in a WebView and carries out the commands that the
 * page's NativeBridge broadcasts.
 */
public class MainActivity extends PaymentActivity {
	
	private static String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Set by takePhoto and read when the capture result arrives; a second takePhoto before that
	 * result replaces both.
	 */
	private String photo_json_str;
	private String photo_path;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra(NativeBridge.COMMAND);
			Log.d(TAG, "receiver / " + command);
			try {
				// A broadcast without a command makes the switch throw on null, which the catch
				// below logs; unknown commands do nothing.
				switch (command) {
					case NativeBridge.CMD_SET_PRODUCT:
						setProduct(new JSONArray(intent.getStringExtra("jsonStr")));
						break;
					case NativeBridge.CMD_PURCHASE:
						purchase(new JSONObject(intent.getStringExtra("jsonStr")).getString("product_id"));
						break;
					case NativeBridge.CMD_VIDEO_REC:
						Intent rec = new Intent(MainActivity.this, RecordVideoActivity.class);
						rec.putExtra(NativeBridge.PARAM_JSON_STR, intent.getStringExtra("jsonStr"));
						startActivityForResult(rec, NativeBridge.REQ_CODE_VIDEO);
						break;
					case NativeBridge.CMD_TAKE_PHOTO:
						takePhoto(intent.getStringExtra(NativeBridge.PARAM_JSON_STR));
						break;
					case NativeBridge.CMD_KAKAO_LOGIN:
						mWebView.loadUrl("javascript:do_kakao_login('" + intent.getStringExtra("access_token") + "','"
								+ intent.getStringExtra("user_id") + "','" + intent.getStringExtra("email") + "');");
						break;
					case NativeBridge.CMD_CLEAR_COOKIES:
						CookieManager.getInstance().removeAllCookies(null);
						break;
					case NativeBridge.CMD_SET_HOME_ADDRESS:
						MainApplication app = (MainApplication) getApplication();
						app.setBase_url(intent.getStringExtra("base_url"));
						app.setSub_url(intent.getStringExtra("sub_url"));
						// Reloads from the new address: getServer_url joins base and sub URL, so
						// base B and sub S load B + S + the index page.
						mWebView.loadUrl(getServer_url() + getIndexPage());
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "command failed / " + command, e);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mWebView = findViewById(R.id.webView1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		NativeBridge nativeBridge = new NativeBridge(this, mWebView);
		nativeBridge.setAppName(getAppName());
		// Added before the first load, so the page loaded below can reach it as NativeBridge.
		mWebView.addJavascriptInterface(nativeBridge, "NativeBridge");
		
		// Registered before the page loads so commands from its first bridge calls have a
		// receiver; onDestroy unregisters it.
		registerReceiver(receiver, new IntentFilter(NativeBridge.getMainActionName(this)));
		mWebView.loadUrl(getServer_url() + getIndexPage());
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	public String getAppName() {
		return ((MainApplication) getApplication()).getAppName();
	}
	
	public String getIndexPage() {
		return ((MainApplication) getApplication()).getIndexPage();
	}
	
	private void purchase(String product_id) {
		SkuDetails skuDetails = getSkuDetailsList().get(product_id);
		// An id missing from the SKU map shows a toast and returns before setLast_sku; BillingTest
		// expects the last SKU to stay null then.
		if (skuDetails == null) {
			Toast.makeText(this, R.string.sku_null, Toast.LENGTH_SHORT).show();
			return;
		}
		setLast_sku(product_id);
		getBillingClient().launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
	}
	
	private void takePhoto(String json_str) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "voda/photo");
		// createTempFile gives each capture a new file name under voda/photo, created empty before
		// the camera app writes to it.
		dir.mkdirs();
		File photo = File.createTempFile("photo", ".jpg", dir);
		photo_json_str = json_str;
		photo_path = photo.getAbsolutePath();
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The URI authority is the package name plus .provider, and the write grant lets the
		// camera app fill the file.
		capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", photo));
		capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(capture, NativeBridge.REQUEST_IMAGE_CAPTURE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed activity leaves the page untold.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == NativeBridge.REQ_CODE_VIDEO) {
			// RecordVideoActivity uploads the video itself.
			onUploaded(data.getStringExtra(NativeBridge.PARAM_JSON_STR), data.getStringExtra("output"));
		} else if (requestCode == NativeBridge.REQUEST_IMAGE_CAPTURE) {
			// Copied to a local so the upload thread keeps this path even if a later takePhoto
			// replaces the field.
			final String path = photo_path;
			// The upload runs on its own thread so the network call stays off the main thread.
			new Thread(() -> HttpUtils.HttpFileUpload(getServer_url() + "/img_upload", path, new HashMap<String, String>(), null,
					(is_ok, retval) -> Log.d(TAG, "photo upload / " + is_ok + " / " + retval))).start();
			// The page is told straight away, before the upload thread has finished.
			onUploaded(photo_json_str, path);
		}
	}
	
	/**
	 * Tells the page that a recorded or photographed file is on its way to the server.
	 */
	private void onUploaded(String json_str, String output) {
		// Both values go between single quotes of a javascript: URL, so JSON {"kind":"photo"} and
		// path /p/a.jpg run do_media_upload('{"kind":"photo"}','/p/a.jpg');.
		mWebView.loadUrl("javascript:do_media_upload('" + json_str + "','" + output + "');");
	}
}
