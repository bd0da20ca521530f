/*
 * Shows the game's registration page in this activity's own web view, which has a default
 * WebViewClient set before loading.
 */
package com.obdelor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RegisterActivity extends Activity {
    /** Base address of the game server */
    private static final String OBDELOR_URL = "http://m.rpg-host.example/";
    
    /** Shows the game's registration page */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        WebView webview = (WebView)findViewById(R.id.webview);
        // A WebView with no client set passes link taps to an outside browser, so links on the
        // page would leave the app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(OBDELOR_URL + "register.php");
    }
}
