package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;

/**
 * An in-app web page in its own screen, for callers outside MainActivity (terms and privacy links,
 * the station playlist). Extras: "url", "title", "showControls" (the open-in-browser button,
 * shown unless false), and the header colour as "headerColor" or, with "appTint", the app colour.
 */
public class BrowserActivity extends ListenActivity {

    private WebView webView;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_browser);

        if (app == null || !app.frameworkInitialised) return;

        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        url = extras.getString("url");
        String title = extras.getString("title", "");

        setTitle(title);
        listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_web_page").replace("#TITLE#", title));

        if (extras.containsKey("headerColor")) {
            findViewById(R.id.lytHeader).setBackgroundColor(extras.getInt("headerColor"));
        } else if (extras.getBoolean("appTint", false)) {
            findViewById(R.id.lytHeader).setBackgroundColor(listenApp.getAppColor());
        }

        View btnClose = findViewById(R.id.btnClose);
        btnClose.setContentDescription(listenApp.getLanguageString("access_misc_close_button", "access_suffix_button"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View btnOpenExternal = findViewById(R.id.btnOpenExternal);
        btnOpenExternal.setVisibility(extras.getBoolean("showControls", true) ? View.VISIBLE : View.GONE);
        btnOpenExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No browser, or no url: the tap does nothing
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl() != null ? webView.getUrl() : url)));
                } catch (Exception e) {
                }
            }
        });

        final ProgressBar prgLoading = findViewById(R.id.prgLoading);
        webView = findViewById(R.id.webPage);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                prgLoading.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                prgLoading.setProgress(progress);
            }
        });
        // Links open in this screen.
        webView.setWebViewClient(new WebViewClient());

        if (url != null) {
            webView.loadUrl(url);
            AnalyticsManager.getInstance().sendPageView("/web/?url=", url);
        }
    }
}
