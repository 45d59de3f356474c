package com.ralrotor.app.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.R;

/**
 * Shows either the page named by the "extra_url" extra or the HTML passed in "extra_data". It is
 * the fallback when Custom Tabs cannot open a URL, and the viewer of the bundled support pages.
 */
public class WebViewActivity extends TimedActivity {

    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_DATA = "extra_data";
    /**
     * Bundled pages are read from assets/support/, so relative links and images in them resolve
     * against that folder.
     */
    private static final String ASSET_BASE_URL = "file:///android_asset/support/";

    private WebView webView;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = (WebView) findViewById(R.id.web_view);
        progress = findViewById(R.id.web_view_progress);

        final String url = getIntent().getStringExtra(EXTRA_URL);
        webView.setWebViewClient(new WebViewClient() {
            private long startTime;

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                startTime = System.currentTimeMillis();
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                progress.setVisibility(View.GONE);
                // Only pages loaded from the network are timed; bundled HTML is not.
                if (url != null) {
                    Analytics.logUrlLoaded(pageUrl, System.currentTimeMillis() - startTime);
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(url != null);

        // A WebView restored with its history keeps its page; otherwise the page is loaded anew.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            String html = getIntent().getStringExtra(EXTRA_DATA);
            webView.loadDataWithBaseURL(ASSET_BASE_URL, html == null ? "" : html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        webView.saveState(bundle);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
