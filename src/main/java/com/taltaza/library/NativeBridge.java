/*
 * Lets JavaScript in a WebView call into the Android app through methods marked
 * @JavascriptInterface. Most commands do not act directly: they build an Intent with the action
 * from getMainActionName, limit it to this app's package, and put a "command" extra naming the
 * command plus any payload, so a receiver in the app does the work. Other methods answer the page
 * directly from SharedPreferences, the locale, window flags, the Application's URLs, the package
 * manager or the Kakao SDK. Many methods share one busy flag: it is set while a command is
 * dispatched, and a call that arrives while it is set returns early.
 */
package com.taltaza.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.ConsumeParams;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kakao.sdk.auth.LoginClient;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

import kotlin.Unit;

public class NativeBridge {
    public static final String TAG = NativeBridge.class.getSimpleName();
    public static final int REQUEST_IMAGE_CAPTURE = 121;
    public static final int REQ_CODE_VIDEO = 11;
    public static final String PREMA = "prema";
    public static final String PARAM_JSON_STR = "json_str";
    public static final String CMD_PURCHASE = "cmd_purchase";
    public static final String CMD_VIDEO_REC = "cmd_video_rec";
    public static final String CMD_KAKAO_LOGIN = "cmd_kakao_login";
    public static final String CMD_TAKE_PHOTO = "cmd_take_photo";
    public static final String CMD_SET_PRODUCT = "set_product";
    /**
     * Extra key a receiver reads to pick the command; its value is one of the CMD_ constants.
     */
    public static final String COMMAND = "command";
    public static final String CMD_CLEAR_COOKIES = "cmd_clear_cookies";
    public static final String CMD_SET_HOME_ADDRESS = "cmd_set_home_address";
    /**
     * Must be an Activity. Some methods cast it to PaymentActivity or its Application to
     * MainApplication; if those casts fail, the ClassCastException is caught and only logged.
     */
    private Activity context;
    private WebView mWebView;
    /**
     * Busy flag. Each guarded method sets it before dispatching and clears it in finally, so it
     * never stays set after an exception.
     */
    private boolean bCmdProcess = false;
    private String appName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public NativeBridge(Activity context, WebView webView) {
        this.context = context;
        this.mWebView = webView;
    }

    public boolean isCmdProcess() {
        return bCmdProcess;
    }

    public void setCmdProcess(boolean bCmdProcess) {
        this.bCmdProcess = bCmdProcess;
    }

    /**
     * Builds the broadcast action from the package name, so for a package "a.b" it gives
     * "a.b.action.1".
     */
    public static String getMainActionName(Context context) {
        return context.getPackageName() + ".action.1";
    }

    @JavascriptInterface
    public void native_set_value(String key, String value) {
        // All values live in one private preferences file named "prema", so native_get_value reads
        // what this method stores.
        SharedPreferences pref = context.getSharedPreferences(PREMA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a native_get_value call made right after sees the new
        // value.
        editor.commit();
    }

    @JavascriptInterface
    public String native_get_value(String key) {
        SharedPreferences pref = context.getSharedPreferences(PREMA, Context.MODE_PRIVATE);
        // Returns "" for a key that was never set, so the page cannot tell a missing key from an
        // empty value.
        return pref.getString(key, "");
    }
    @JavascriptInterface
    public String native_get_device_id() {
       // Returns the Firebase instance ID token as the device identifier.
       return FirebaseInstanceId.getInstance().getToken();
    }

    @JavascriptInterface
    public String native_get_language() {
        // Uppercases the language code, so "ko" becomes "KO"; a null language falls back to "KR".
        String language = Locale.getDefault().getLanguage();
        if(language == null) {
            language = "KR";
        } else {
            language = language.toUpperCase();
        }

        // Korean is checked but every language currently reports "EN"
        if(language.equals("KO")) {
        }
        return "EN";
    }
    @JavascriptInterface
    public String native_get_country() {

        // Two-letter ISO country code of the default locale; it may be empty when the locale has
        // no country.
        return Locale.getDefault().getCountry();
    }
    @JavascriptInterface
    public String native_get_phone_country() {

        // Passes the locale's country code to Iso2Phone.getPhone and returns its result unchanged.
        return Iso2Phone.getPhone(Locale.getDefault().getCountry());
    }

    @JavascriptInterface
    public void native_purchase(String jsonStr) {
        Log.i(TAG, "CALL NativeBridge native_purchase/" + jsonStr);
        // A call made while another command is in progress is dropped without any reply to the
        // page.
        if (isCmdProcess() == true) {
            return;
        }
        try {
            setCmdProcess(true);
            final String actionName = getMainActionName(context);
            Log.d(TAG, "receiver 호출 / " + actionName);
            // sendBroadcast returns at once, so the finally block clears the flag before the
            // receiver has handled the purchase.
            Intent intent = new Intent(actionName);
            intent.putExtra(COMMAND, CMD_PURCHASE);
            // Setting the package means only receivers inside this app get the command.
            intent.setPackage(context.getPackageName());
            // The payload key here is "jsonStr", not PARAM_JSON_STR ("json_str") as in
            // native_take_photo, so a receiver must read the key that matches each command.
            intent.putExtra("jsonStr", jsonStr);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
    }
    @JavascriptInterface
    public void native_set_product(String jsonStr) {
        Log.i(TAG, "CALL NativeBridge native_set_product/" + jsonStr);
        if (isCmdProcess() == true) {
            return;
        }
        try {
            setCmdProcess(true);
            final String actionName = getMainActionName(context);
            Log.d(TAG, "receiver 호출 / " + actionName);
            Intent intent = new Intent(actionName);
            intent.putExtra(COMMAND, CMD_SET_PRODUCT);
            intent.setPackage(context.getPackageName());
            intent.putExtra("jsonStr", jsonStr);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
    }
    @JavascriptInterface
    public void native_consume(String jsonStr){
        Log.i(TAG, "CALL NativeBridge native_set_product/" + jsonStr);
        if (isCmdProcess() == true) {
            return;
        }
        try {
            setCmdProcess(true);
            // getString throws JSONException when "purchaseToken" is missing; it is caught below,
            // so nothing is consumed.
            String purchaseToken = new JSONObject(jsonStr).getString("purchaseToken");
            ((PaymentActivity) context).getBillingClient().consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                    (billingResult, token) -> Log.d(TAG, "native_consume / " + billingResult.getResponseCode() + " / " + token));
        } catch (Exception e) {
            // consumeAsync returns before consumption finishes, so the flag is cleared early, and
            // the result code and token are only logged.
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
    }

    @JavascriptInterface
    public String native_get_keep_screen_on(){
        // Reports the current keep-screen-on state by testing the bit in the window flags: "Y"
        // when it is set, "N" when it is not.
        int flags = context.getWindow().getAttributes().flags;
        if((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0){
            return "N";
        }else{
            return "Y";
        }
    }

    @JavascriptInterface
    public String native_set_keep_screen_on(String is_keep) {
        Log.i(TAG, "CALL NativeBridge native_keep_screen_on/" + is_keep);
        if (isCmdProcess() == true) {
            // While busy, returns the unchanged state instead of applying the request.
            return native_get_keep_screen_on();
        }
        try {
            // The window may only be changed on the UI thread; the WebView calls on a thread of its own.
            FutureTask<Void> change = new FutureTask<>(() -> {
                // Only "Y", in any case, adds the flag; any other value clears it.
                if(is_keep.equalsIgnoreCase("Y"))
                    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }, null);
            context.runOnUiThread(change);
            // Blocks until the UI thread has run the task, so the state returned below already
            // reflects the change. An exception thrown inside the task comes back here as an
            // ExecutionException and is logged.
            change.get();
        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
        return native_get_keep_screen_on();

    }

    @JavascriptInterface
    public void native_image_upload(String jsonStr) {
        Log.i(TAG, "CALL NativeBridge native_image_upload/" + jsonStr);
        if (isCmdProcess() == true) {
            return;
        }
        try {
            setCmdProcess(true);
            final String actionName = getMainActionName(context);
            Log.d(TAG, "receiver 호출 / " + actionName);
            Intent intent = new Intent(actionName);
            // Dispatches the CMD_VIDEO_REC command, carrying the page's JSON under "jsonStr".
            intent.putExtra(COMMAND, CMD_VIDEO_REC);
            intent.setPackage(context.getPackageName());
            intent.putExtra("jsonStr", jsonStr);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
    }
    @JavascriptInterface
    public void native_clear_cookies() {
        Log.i(TAG, "CALL NativeBridge native_clear_cookies");
        if (isCmdProcess() == true) {
            return;
        }
        try {
            setCmdProcess(true);
            final String actionName = getMainActionName(context);
            Intent intent = new Intent(actionName);
            intent.putExtra(COMMAND, CMD_CLEAR_COOKIES);
            intent.setPackage(context.getPackageName());
            // Carries no payload; the receiver acts on the command alone.
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);

        }
    }
    @JavascriptInterface
    public void native_set_home_address(String base_url, String sub_url) {
        Log.i(TAG, "CALL NativeBridge native_set_home_address");
        if (isCmdProcess() == true) {
            return;
        }
        try {
            setCmdProcess(true);
            final String actionName = getMainActionName(context);
            Intent intent = new Intent(actionName);
            // Both URLs travel as separate extras so the receiver can store them together.
            intent.putExtra("base_url", base_url);
            intent.putExtra("sub_url", sub_url);
            intent.putExtra(COMMAND, CMD_SET_HOME_ADDRESS);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);

        }
    }

    @JavascriptInterface
    public String native_get_base_url() {
        Log.i(TAG, "CALL NativeBridge native_get_base_url");
        if (isCmdProcess() == true) {
            return "";
        }
        String ret_url = "";
        try {
            setCmdProcess(true);

            // Reads the value held by MainApplication. The page gets "" both when the bridge is
            // busy and when the lookup fails.
            MainApplication app =(MainApplication) context.getApplication();
            ret_url = app.getBase_url();


        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
        return ret_url;

    }
    @JavascriptInterface
    public String native_get_sub_url() {
        Log.i(TAG, "CALL NativeBridge native_get_sub_url");
        if (isCmdProcess() == true) {
            return "";
        }
        String ret_url = "";
        try {
            setCmdProcess(true);

            MainApplication app =(MainApplication) context.getApplication();
            ret_url = app.getSub_url();


        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
        return ret_url;

    }

    @JavascriptInterface
    public String native_get_home_address() {
        Log.i(TAG, "CALL NativeBridge native_get_home_address");
        if (isCmdProcess() == true) {
            return "";
        }
        String ret_url = "";
        try {
            setCmdProcess(true);

            MainApplication app =(MainApplication) context.getApplication();
            ret_url = app.getServer_url();


        } catch (Exception e) {
            Log.e("Error", e.toString());
        } finally {
            setCmdProcess(false);
        }
        return ret_url;

    }
    @JavascriptInterface
    public String native_get_install_package(String packagename){
        try{
            PackageManager pm = context.getPackageManager();
            // Surrounding spaces are trimmed from the name. A found package gives "Y" even when it
            // is disabled, because the enabled flag is only logged.
            PackageInfo pi = pm.getPackageInfo(packagename.trim(), PackageManager.GET_META_DATA);
            ApplicationInfo appInfo = pi.applicationInfo;
            Log.d(TAG, "Enabled value = " + appInfo.enabled);
            return "Y";
        }catch ( PackageManager.NameNotFoundException e){
            Log.d(TAG, "패키지가 설치 되어 있지 않습니다.");
            return "N";
        }
    }
    @JavascriptInterface
    public String native_get_kakao_login(){
        try {
            // "Y" when login through the KakaoTalk app is possible on this device; any exception
            // is caught and gives "N".
            if( LoginClient.getInstance().isKakaoTalkLoginAvailable(context) )

                return "Y";
            else
                return "N";
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return "N";
    }
    @JavascriptInterface
    public void native_kakao_login(){
        try {
            // Prefers login through the KakaoTalk app and falls back to account login; both paths
            // report to callback.
            if( LoginClient.getInstance().isKakaoTalkLoginAvailable(context) ) {

                LoginClient.getInstance().loginWithKakaoTalk(context,  this::callback);
            }else {
                LoginClient.getInstance().loginWithKakaoAccount(context, this::callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void doShare( final String subject, final String text, final String title)
    {
            // Posts the chooser launch to the looper of the calling thread instead of starting it
            // inline.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent shareIntent = new Intent( Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // The chooser lets the user pick the target app, and title becomes the
                    // chooser's heading.
                    context.startActivity(Intent.createChooser( shareIntent, title));
                }
            });
        }
    @JavascriptInterface
    public void native_take_photo(String data) {
        // Unlike most commands this is not guarded by the busy flag, and its payload uses the
        // PARAM_JSON_STR key.
        final String actionName = this.getMainActionName(context);

        Intent intent = new Intent(actionName);
        intent.putExtra(PARAM_JSON_STR, data);
        intent.putExtra(COMMAND, CMD_TAKE_PHOTO);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Handles the Kakao login result. On success it requests the user profile and broadcasts
     * CMD_KAKAO_LOGIN with access_token, user_id and email. A login or profile error is only
     * logged, so the page gets no reply.
     */
    private Unit callback(OAuthToken oAuthToken, Throwable error) {
        if (error != null) {
            // 실패
            Log.e(TAG, "로그인 실패", error);
        }else if (oAuthToken != null) {
            // 성공
            final String access_token = oAuthToken.getAccessToken();
            Log.i(TAG, "로그인 성공");
            // 사용자 정보 요청 (기본)
            UserApiClient.getInstance().me((user, userError) -> {
                // Both values stay null unless the profile request succeeds; email also stays null
                // when the profile has no Kakao account data.
                String user_id = null;
                String email = null;
                if (userError != null) {
                    // 실패
                    Log.e(TAG, "사용자 정보 요청 실패", userError);
                }else if (user != null) {
                    // 성공
                    //id
                     user_id = String.valueOf(user.getId());
                    // kakao account
                    if(user.getKakaoAccount() != null){
                        //email
                        email =user.getKakaoAccount().getEmail();
                    }

                    // The broadcast is sent only when a user profile came back, from inside the
                    // profile callback.
                    final String actionName = getMainActionName(context);
                    Intent intent = new Intent(actionName);
                    intent.putExtra("access_token", access_token);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("email", email);
                    intent.putExtra(COMMAND, CMD_KAKAO_LOGIN);
                    intent.setPackage(context.getPackageName());

                    context.sendBroadcast(intent);
                }
                // The lambda stands for a Kotlin function that returns Unit, and null is accepted
                // as that return.
                return null;
            });
        }
        return null;
    }
}
