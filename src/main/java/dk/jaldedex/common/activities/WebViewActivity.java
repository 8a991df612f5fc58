/*
 * Shows either an HTML string or a web page in a WebView, configured entirely from the launching
 * intent's extras. onCreate reads the extras and parses the comma-separated config string. It then
 * installs two clients: one drives the progress bar and the title, and one decides where each
 * clicked link opens. Last it loads either the HTML or the URL, and the URL only when a network is
 * connected. isBaseUrl and getAuthority compare host names so that links on the base host stay
 * inside the view while other web links go to an external app.
 */
package dk.jaldedex.common.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.net.URL;

public class WebViewActivity extends BaseDrawerActivity {

    public static final String WEBVIEW_EXTRA_BASE_URL = "dk.jaldedex.base_url";
    public static final String WEBVIEW_EXTRA_CONFIG = "dk.jaldedex.config";
    public static final String WEBVIEW_EXTRA_URL = "dk.jaldedex.url_string";
    public static final String WEBVIEW_EXTRA_HTML = "dk.jaldedex.html_string";
    public static final String WEBVIEW_EXTRA_TITLE = "dk.jaldedex.title";
    private String mBaseUrl;
    private String mConfig;
    private String mUrlString;
    private String mHtmlToLoad;
    private String mTitle;
    private String mUrlParam;
    private boolean allowInternalLinks;

    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags and features are set before super.onCreate and setContentView, because
        // requestFeature throws once content has been added.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        setTitle(getResources().getString(R.string.app_loading_message));

        // Get values from  intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mConfig = extras.getString(WEBVIEW_EXTRA_CONFIG);
            mUrlString = extras.getString(WEBVIEW_EXTRA_URL);
            mHtmlToLoad = extras.getString(WEBVIEW_EXTRA_HTML);
            mBaseUrl = extras.getString(WEBVIEW_EXTRA_BASE_URL, getAuthority(mUrlString));
            mTitle = extras.getString(WEBVIEW_EXTRA_TITLE);

            // The title is kept in mTitle and only shown once loading reaches 100 percent, until
            // then the loading message set above stays visible.
            if (mTitle != null && getResources().getBoolean(R.bool.config_enableUpperCaseHeaders))
                mTitle = mTitle.toUpperCase();

            // Handle config parameters
            if (!TextUtils.isEmpty(mConfig)) {
                // Config is a comma-separated list such as "internal,urlpar:app=1". That example
                // sets allowInternalLinks and sets mUrlParam to "app=1". If several entries
                // contain "urlpar:", the last one wins.
                String[] configs = mConfig.split(",");
                for (String config : configs) {
                    if (config.equals("internal"))
                        allowInternalLinks = true;

                    if (config.contains("urlpar:"))
                        mUrlParam = config.replace("urlpar:", "");
                }
            }
        }

        // Configure the WebView
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        final FragmentActivity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress as 0 to 100, while the window progress bar runs from 0
                // to 10000, hence the factor 100.
                activity.setProgress(progress * 100);
                if (progress == 100)
                    setTitle(mTitle);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true means the WebView does not load the URL itself. Links on the base
                // host are loaded here, after the URL parameter is appended if it is missing.
                if (isBaseUrl(url)) {
                    if (!TextUtils.isEmpty(mUrlParam) && !url.contains(mUrlParam)) {
                        // With mUrlParam "app=1", "page?x=1" becomes "page?x=1&app=1" and "page"
                        // becomes "page?app=1".
                        if (url.contains("?"))
                            url = String.format("%s&%s", url, mUrlParam);
                        else
                            url = String.format("%s?%s", url, mUrlParam);
                    }

                    view.loadUrl(url);
                    return true;
                } else if (!allowInternalLinks && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // False lets the WebView load the URL itself, which covers other schemes and, in
                // internal mode, every outside link.
                return false;
            }
        });

        // Load the URL or HTML string
        if (!TextUtils.isEmpty(mHtmlToLoad)) {
            // mBaseUrl is passed as the base URL so relative references in the HTML resolve
            // against it.
            webView.loadDataWithBaseURL(mBaseUrl, mHtmlToLoad, "text/html", "utf-8", null);
        } else {
            // Check if internet is available
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With no connected network only the notice dialog is shown and nothing is loaded.
            if (networkInfo == null || !networkInfo.isConnected()) {
                showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
            } else {

                // Insert the correct width and height in the URL
                if (!TextUtils.isEmpty(mConfig) && mConfig.toLowerCase().contains("reframe")) {

                    // Calculate the available size
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // Minus actionbar height
                    int width = (int) (metrics.widthPixels / metrics.density);
                    // Pixels are turned into dp and 48 is taken off the height for the action bar,
                    // so a 1080x1920 screen at density 3 gives 360 x 592.
                    int height = (int) (metrics.heightPixels / metrics.density) - 48;

                    // The "[width]" and "[height]" placeholders in the URL are replaced by the dp
                    // values just computed.
                    mUrlString = mUrlString.replace("[width]", String.format("%d", width)).replace("[height]", String.format("%d", height));
                }

                Log.d("DEBUG", "Loading URL: " + mUrlString);
                webView.loadUrl(mUrlString);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
                // overridePendingTransition right after finish replaces the default exit animation
                // with a fade.
                overridePendingTransition(R.anim.hold, R.anim.fade_out);
                return true;
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        WebView webView = (WebView) findViewById(R.id.webView);
        // Loading a blank page replaces the current document, so its scripts and media stop once
        // the activity is gone.
        webView.loadUrl("about:blank");
    }

    /**
     * mBaseUrl may be a full URL or a bare authority. The match ignores case and also accepts
     * subdomains, so base "example.com" matches "m.example.com" but not "myexample.com", thanks to
     * the leading dot.
     */
    private boolean isBaseUrl(String url) {
        if (TextUtils.isEmpty(mBaseUrl) || url == null)
            return false;

        String base = mBaseUrl.contains("://") ? getAuthority(mBaseUrl) : mBaseUrl;
        String authority = getAuthority(url);
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(authority))
            return false;

        base = base.toLowerCase();
        authority = authority.toLowerCase();
        return authority.equals(base) || authority.endsWith("." + base);
    }

    public String getAuthority(String urlString) {
        if (urlString == null)
            return "";

        String authority;
        try {
            URL url = new URL(urlString);
            authority = url.getAuthority().replace("www.", "");
        } catch (Exception e) {
            authority = "";
        }
        return authority;
    }

    @Override
    public void logScreenView() {
        // Logs the screen under the page title and the last path segment of the loaded URL.
        FIRAnalytics.logScreenView(this.getScreenId(), mTitle, StringUtils.lastPathComponent(mUrlString));
    }
}
