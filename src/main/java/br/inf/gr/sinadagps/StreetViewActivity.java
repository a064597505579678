package br.inf.gr.sinadagps;

/**
 * Opens Google Maps street view at the extras "latitude" and "longitude".
 */
public class StreetViewActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint="
                + getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude");
    }
}
