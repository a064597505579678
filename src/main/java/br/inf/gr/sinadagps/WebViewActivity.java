/*
 * Hosts a full-screen WebView that loads the address returned by getUrl, which subclasses such as
 * StreetViewActivity override to open a different page.
 */
package br.inf.gr.sinadagps;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the tracking server's web page (the "url" preference) inside the app.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getUrl());
    }

    protected String getUrl() {
        // With no saved url preference, the empty string is loaded.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("url", "");
    }
}
