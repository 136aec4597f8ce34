package com.norsavel.main;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.taltaza.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android does from the manifest, and prints
 * the page that the WebView loaded. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Prints rather than asserts, so this fails only if start-up throws.
        PremaActivity activity = Robolectric.buildActivity(PremaActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        // The last loaded URL is the server URL followed by the index page.
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript interface: NativeBridge -> " + shadowOf(webView).getJavascriptInterface("NativeBridge"));
    }
}
