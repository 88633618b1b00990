/*
 * Shows either a web page or a supplied HTML string in a WebView, under a header with a title, a
 * close button and a button that opens the page in an external browser. Callers set the URL or
 * HTML, title, user agent and header colour through the setters before the view is built.
 * onCreateView takes the URL path when url is non-null and the HTML path otherwise. Every URL load
 * goes through loadPage, which adds request headers. Links using the app's URL scheme may detour
 * through the login activity, and onActivityResult then loads the saved redirect.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.URIManager;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class BrowserFragment extends ListenFragment {

    /**
     * Static, so all instances share it. It is assigned only from url when the URL path runs, so
     * it keeps the start page while the user navigates, and it may still hold an earlier
     * instance's URL.
     */
    protected static String currentWebsiteURL;

    protected WebView webView = null;
    /**
     * Set to false when the HTML path loads content instead of a URL.
     */
    protected boolean loadWithUrl = true;

    protected String title = null;
    protected String html = null;
    protected String url = null;
    protected String userAgent = null;
    /**
     * White means "no custom colour": the layout's own header background is kept.
     */
    protected int headerColor = Color.WHITE;


    // View.OnClickListener
    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            closeFragment();
        }
    };

    // View.OnClickListener
    public View.OnClickListener onOpenExternalButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Open the current webpage in the default browser
            if (currentWebsiteURL == null) return;
            // Because the field is static, this can open a URL shown by an earlier instance even
            // when this one displays HTML.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentWebsiteURL));
            startActivity(browserIntent);
        }
    };


    // Constructor
    public BrowserFragment() {

    }

    /**
     * The arguments bundle stays empty; content comes only through the setters, which must run
     * before onCreateView.
     */
    public static BrowserFragment newInstance() {

        BrowserFragment fragment = new BrowserFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browser, container, false);

        // String.replace throws on a null replacement, so a missing title becomes empty before the
        // placeholder substitution.
        if (title == null) title = "";

        rootView.setBackgroundColor(app.getAppBackgroundColor());

        // Set the title in the accessibility text
        String tmp = app.getLanguageString("access_web_page");
        // The localized string carries a #TITLE# placeholder that is swapped for the page title
        // before it is announced.
        tmp = tmp.replace("#TITLE#", title);
        app.sendAccessibilityEvent(tmp);

        // Because white is the "unset" value, a caller cannot force a white header through this
        // setter.
        if (headerColor != Color.WHITE) {

            rootView.findViewById(R.id.lytHeader).setBackgroundColor(headerColor);
        }

        // Set the fragment title
        updateToolbarText(title);

        // Add the close button listener
        ((ImageButton) rootView.findViewById(R.id.btnClose)).setOnClickListener(onCloseButtonListener);

        // Set the accessibility text for the close button
        ((ImageButton) rootView.findViewById(R.id.btnClose)).setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

        // Add the open external button listener
        ((ImageButton) rootView.findViewById(R.id.btnOpenExternal)).setOnClickListener(onOpenExternalButtonListener);

        // Setup the webview
        webView = rootView.findViewById(R.id.webPage);

        // Allow WebView debugging in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Tests the FLAG_DEBUGGABLE bit. setWebContentsDebuggingEnabled exists only from API
            // 19 (KitKat), hence the version check.
            if (0 != (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                Log.d("AUTH Enable WebView debugging");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // If we're loading from a web page
        if (url != null) {

            currentWebsiteURL = url;

            webView.setVerticalScrollbarOverlay(true);

            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {

                    // Guards against rootView being null when a progress callback arrives.
                    if (rootView != null) {
                        ProgressBar progressBar = rootView.findViewById(R.id.prgLoading);

                        // Below 100 the bar shows the determinate progress. At 100 it is hidden
                        // until the next load reports lower progress.
                        if (progress < 100) {

                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                        } else {

                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Returning false lets the WebView still handle every touch. The listener only moves
            // focus to the WebView on down and up events.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // Make sure the webview takes focus when touched
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }

                    return false;
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            if (userAgent != null) {

                webSettings.setUserAgentString(userAgent);
            }

            // MyWebViewClient intercepts every navigation so each one passes through loadPage or
            // an Intent.
            webView.setWebViewClient(new MyWebViewClient());

            String targetUrl = currentWebsiteURL;
            // Uses loadPage rather than webView.loadUrl so the first request also carries the
            // APP_VIEW and possibly Authorization headers.
            loadPage(webView,targetUrl);
            AnalyticsManager.getInstance().sendPageView("/web/?url=", stripParameters(currentWebsiteURL));

        } else if (html != null) {

            // Otherwise load HTML
            ProgressBar progressBar = rootView.findViewById(R.id.prgLoading);
            // The HTML path shows no progress, and its chrome client ignores progress updates.
            progressBar.setVisibility(View.GONE);

            webView.setVerticalScrollbarOverlay(true);
            webView.setVisibility(View.VISIBLE);

            webView.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int progress) {


                }

            });

            JSInterface jsInterface;
            jsInterface = new JSInterface();

            // JavaScript interface methods run on a WebView background thread, so the close
            // request is posted to the UI thread. It is dropped when the fragment has no activity.
            jsInterface.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
                @Override
                public void onClosePanel() {

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                closeFragment();
                            }
                        });
                    }
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            // Page scripts reach jsInterface under the name "jsinterface".
            webView.addJavascriptInterface(jsInterface, "jsinterface");
            // Every link in the HTML is handed to an Intent by FullScreenWebViewClient instead of
            // navigating the WebView.
            webView.setWebViewClient(new FullScreenWebViewClient());
            // Sets a fixed base URL for the HTML and an empty history URL.
            webView.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");

            loadWithUrl = false;
        }

        ProgressBar progressBar = rootView.findViewById(R.id.prgLoading);
        if (progressBar != null) {

            // Runs for both paths and tints the indeterminate spinner with the current station
            // colour.
            progressBar.getIndeterminateDrawable().setColorFilter(app.getCurrentStationColor(), PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Tears down the WebView before the view hierarchy is released. Afterwards webView is
        // null, so onResume and onPause skip it.
        destroyWebView();

        super.onDestroyView();
    }

    @Override
    public void onResume() {

        try {

            if (webView != null) {

                webView.onResume();

                // resumeTimers is process-wide in WebView, undoing the pauseTimers call made in
                // onPause.
                webView.resumeTimers();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        try {

            if (webView != null) {

                // pauseTimers pauses JavaScript timers and layout for every WebView in the
                // process, not only this one.
                webView.pauseTimers();

                webView.onPause();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Clears history and loads about:blank to stop the current page. It then pauses, removes child
     * views and destroys the WebView, and finally nulls the field. Any exception is printed and
     * the rest of the teardown is skipped.
     */
    public void destroyWebView() {

        try {
            if (webView != null) {
                webView.clearHistory();

                webView.loadUrl("about:blank");

                webView.onPause();

                webView.removeAllViews();
                webView.destroyDrawingCache();
                webView.pauseTimers();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("AUTH onActivityResult(" + requestCode + ", " + resultCode + ")");

        // Returning from the login activity
        if (requestCode == 1234) {
            if (app.settings.contains("userIdv9")) {
                Log.d("AUTH requestCode == LOGIN_ACTIVITY_ID");
                String targetUrl = app.getLoginRedirectUrl();
                if (targetUrl != null) {
                    // The saved redirect is loaded with the auth headers and then cleared, so it
                    // is used only once.
                    loadPage(webView,targetUrl);
                    app.setLoginRedirectUrl(null);
                }
            }
        }
    }

    // Setters
    public void setTitle(String title) {

        this.title = title;
    }

    public void setHtml(String html) {

        this.html = html;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHeaderColor(int headerColor) {

        this.headerColor = headerColor;
    }


    /**
     * Always adds APP_VIEW: true. It adds the app's Authorization value only when a token exists
     * and the target host matches the start page, so the token is not sent to other hosts.
     */
    private void loadPage(WebView targetWebView, String targetUrl) {

        Log.d("AUTH loadPage(" + targetUrl + ")");
        Log.d("AUTH cookies present: " + (CookieManager.getInstance().getCookie(targetUrl) != null));

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("APP_VIEW", "true");
        Log.d("AUTH Adding APP_VIEW : true");

        String auth = app.getAuthorizationToken();
        if (auth != null && isSameHostAsStartPage(targetUrl)) {
            Log.d("AUTH Adding Authorization header");
            extraHeaders.put("Authorization", auth);
        }

        targetWebView.loadUrl(targetUrl, extraHeaders);
    }

    private boolean isSameHostAsStartPage(String targetUrl) {

        if (url == null || targetUrl == null) return false;

        String startHost = Uri.parse(url).getHost();
        String targetHost = Uri.parse(targetUrl).getHost();

        return startHost != null && startHost.equalsIgnoreCase(targetHost);
    }


    /**
     * Rebuilds the URI from scheme, authority, path and fragment, leaving out the query. If
     * parsing fails, including on null input, the argument is returned unchanged.
     */
    private String stripParameters(String date){
        Log.d("FA stripParameters("+date+")");

        String result = null;
        try {
            URI uri = new URI(date);
            URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
            String newUrl = newUri.toString();
            result = newUrl;
        }catch(Exception e){
            // return original string if exception occurs
            result=date;
        }
        return result;
    }

    /**
     * shouldOverrideUrlLoading always returns true, so the WebView never navigates by itself. Each
     * URL is loaded via loadPage, routed to login, or handed to an Intent.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView targetWebView, String targetUrl) {

            if (null != app) {

                if (targetUrl.startsWith(app.getString(R.string.url_scheme))) {

                    Log.d("AUTH url: " + targetUrl);

                    try {

                        // The redirect is everything after the first '='. With no '=', indexOf
                        // gives -1 and substring(0) returns the whole URL.
                        String redirectUrl = targetUrl.substring(targetUrl.indexOf('=') + 1);
                        Log.d("AUTH redirectUrl: " + redirectUrl);

                        // A stored "userIdv9" setting is treated as the user being logged in.
                        if (app.settings.contains("userIdv9")) {
                            Log.d("AUTH User logged in, so go straight to the web page");

                            // User already logged in, so load the given page
                            loadPage(targetWebView, redirectUrl);
                        } else {

                            Log.d("AUTH User not logged in, so log in first and then redirect to web page");
                            // Stored on the app so onActivityResult can load it after login.
                            app.setLoginRedirectUrl(redirectUrl);

                            // User has not logged in, so display the login activity
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            loginIntent.putExtra("fromSettings", true);
                            // Request code 1234 is matched in onActivityResult.
                            startActivityForResult(loginIntent, 1234);
                        }

                    } catch (Exception e) {
                    }
                } else if (targetUrl.startsWith("http")) {
                    // Any URL starting with "http", including https, loads in place.
                    loadPage(targetWebView, targetUrl);
                } else {
                        // Other schemes become an Intent from URIManager.actionURI, with "%20"
                        // turned into spaces first. A null Intent is ignored, as is any failure to
                        // start it.
                        Intent theIntent = URIManager.actionURI(targetUrl.replace("%20", " "), null, null);
                        if (theIntent != null) {
                            try {
                                startActivityForResult(theIntent, 2);
                            } catch (Exception e) {
                            }
                        }
                }
            }

            // Returned even when app is null, in which case the click does nothing.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }
    }


    private class FullScreenWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.e("shouldOverrideUrlLoading(" + url + ")");

            // Nothing in the HTML ever navigates in place; each link is only offered to URIManager
            // as an Intent.
            Intent theIntent = URIManager.actionURI(url.replace("%20", " "), null, null);
            if (theIntent != null) {
                try {
                    startActivityForResult(theIntent, 2);
                } catch (Exception e) {
                }
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

            Log.e("onLoadResource(" + url + ")");

            super.onLoadResource(view, url);
        }
    }

    /**
     * Returns the start URL of the most recent URL-path instance, or null if none has run.
     */
    public static String getCurrentWebsiteURL() {

        return currentWebsiteURL;
    }
}
