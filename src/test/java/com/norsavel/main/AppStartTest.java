/*
 * Checks the start-up of PremaActivity under Robolectric: after setup the WebView's last load is
 * the application's server URL plus index page, JavaScript is on, and the object registered as
 * NativeBridge reports the application's app name.
 */
package com.norsavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.taltaza.library.NativeBridge;
import com.taltaza.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndLoadsTheIndexPage() {
        // setup() runs create, start and resume, so the first page load has happened before the
        // WebView is read.
        PremaActivity activity = Robolectric.buildActivity(PremaActivity.class).setup().get();
        PremaApplication app = (PremaApplication) RuntimeEnvironment.getApplication();
        WebView webView = activity.findViewById(R.id.webView1);

        assertEquals(app.getServer_url() + app.getIndexPage(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        NativeBridge bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        assertEquals(app.getAppName(), bridge.getAppName());
    }
}
