package br.inf.gr.sinadagps;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens Google Maps street view at the extras "latitude" and "longitude".
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint="
                + getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude"));
    }
}
