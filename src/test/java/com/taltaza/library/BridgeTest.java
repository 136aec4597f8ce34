/*
 * Calls the NativeBridge object of PremaActivity's WebView directly, as the page would, and checks
 * what each call returns or what it makes the activity do. Calls that act through the activity are
 * followed by idling the main looper before the effect is checked. The default locale and the
 * login account are process-wide, so each test's changes to them are undone afterwards.
 */
package com.taltaza.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;
import com.norsavel.main.PremaActivity;
import com.norsavel.main.PremaApplication;

import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page calls the NativeBridge that the WebView of PremaActivity holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private PremaActivity activity;
    private WebView webView;
    private NativeBridge bridge;
    private Locale locale;

    @Before
    public void start() {
        // Saved so restore can put back the locale whatever a test set.
        locale = Locale.getDefault();
        activity = Robolectric.buildActivity(PremaActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        // Without this a logged-in account would carry into later tests.
        UserApiClient.getInstance().setAccount(null);
    }

    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void keepsAValueInPremaPreferences() {
        bridge.native_set_value("member", "42");
        assertEquals("42", bridge.native_get_value("member"));
        // The value lands in the PREMA shared preferences, and an unknown key reads as an empty
        // string, not null.
        assertEquals("42", activity.getSharedPreferences(NativeBridge.PREMA, Context.MODE_PRIVATE).getString("member", null));
        assertEquals("", bridge.native_get_value("unknown"));
    }

    @Test
    public void deviceIdIsThePushToken() {
        assertNotNull(bridge.native_get_device_id());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), bridge.native_get_device_id());
    }

    @Test
    public void reportsTheLocale() {
        Locale.setDefault(Locale.KOREA);
        // Under the Korea locale the bridge is expected to give language EN, country KR and
        // telephone code 82.
        assertEquals("EN", bridge.native_get_language());
        assertEquals("KR", bridge.native_get_country());
        assertEquals("82", bridge.native_get_phone_country());
    }

    @Test
    public void keepsTheScreenOnAndOff() throws Exception {
        // The WebView calls the bridge on a thread of its own.
        FutureTask<String> call = new FutureTask<>(() -> bridge.native_set_keep_screen_on("Y"));
        new Thread(call).start();
        // The loop keeps running the main looper until the call returns, so any work the call
        // passes to the main thread gets done while it waits.
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Y", call.get());
        // The keep-screen-on flag is read from the window's view root, the decor view's parent.
        ViewRootImpl window = (ViewRootImpl) activity.getWindow().getDecorView().getParent();
        assertTrue((window.getWindowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Turning it off is called straight from the test thread and reported back as N.
        assertEquals("N", bridge.native_set_keep_screen_on("N"));
        assertEquals("N", bridge.native_get_keep_screen_on());
    }

    @Test
    public void setsTheHomeAddressAndLoadsIt() {
        bridge.native_set_home_address("http://127.0.0.1:8080", "/app/");
        // Idling runs the activity's address change and reload.
        shadowOf(Looper.getMainLooper()).idle();

        PremaApplication app = (PremaApplication) activity.getApplication();
        // The page loads from base plus sub plus index page, and the home address reads back as
        // base plus sub.
        assertEquals("http://127.0.0.1:8080/app/" + app.getIndexPage(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8080", bridge.native_get_base_url());
        assertEquals("/app/", bridge.native_get_sub_url());
        assertEquals("http://127.0.0.1:8080/app/", bridge.native_get_home_address());
    }

    @Test
    public void clearsTheCookies() {
        CookieManager.getInstance().setCookie("http://app-server.example/", "session=1");
        bridge.native_clear_cookies();
        // Cookies are removed on the main looper, so idling must come before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie("http://app-server.example/"));
    }

    @Test
    public void tellsWhetherAPackageIsInstalled() {
        installPackage("com.example.maps");
        // Y only for a package the package manager knows.
        assertEquals("Y", bridge.native_get_install_package("com.example.maps"));
        assertEquals("N", bridge.native_get_install_package("com.example.absent"));
    }

    @Test
    public void kakaoLoginHandsTheUserToThePage() {
        assertEquals("N", bridge.native_get_kakao_login());
        installPackage("com.kakao.talk");
        // The login check turns Y once the package installed above is present.
        assertEquals("Y", bridge.native_get_kakao_login());

        UserApiClient.getInstance().setAccount(new User(7L, new Account("user@example.com")));
        bridge.native_kakao_login();
        shadowOf(Looper.getMainLooper()).idle();

        String url = shadowOf(webView).getLastLoadedUrl();
        // The page gets any non-empty token without quotes, then user id 7 and the account's
        // email.
        assertTrue(url, url.matches("javascript:do_kakao_login\\('[^']+','7','user@example\\.com'\\);"));
    }

    @Test
    public void kakaoLoginWithoutAccountLeavesThePage() {
        String loaded = shadowOf(webView).getLastLoadedUrl();
        bridge.native_kakao_login();
        shadowOf(Looper.getMainLooper()).idle();
        // Without an account the page is not reloaded.
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sharesTextThroughAChooser() {
        bridge.doShare("Subject", "Look at this", "Share with");
        shadowOf(Looper.getMainLooper()).idle();

        // The share opens a chooser around a SEND intent carrying subject and text, and no stream
        // extra when no file is given.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }
}
