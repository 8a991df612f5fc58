package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.common.views.VideoEnabledWebChromeClient;
import dk.jaldedex.common.views.VideoEnabledWebView;
import dk.jaldedex.lib.R;

import java.net.URL;

public class VideoWebViewActivity extends BaseDrawerActivity {
	private VideoEnabledWebView mWebView;
	private VideoEnabledWebChromeClient mWebChromeClient;
	
	private String mConfig;
	private String mTitle;
	private String mUrlString;
	private String mUrlParam;
	private String mBaseUrl;

	/**
	 * Set by the internal config token; while false, off-site http(s) links open outside the app.
	 */
	private boolean allowInternalLinks;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.video_web_view);
		
		// Set title
		setTitle(getResources().getString(R.string.app_loading_message));
		
		// Handle extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mConfig    = extras.getString("dk.jaldedex.config");
			mUrlString = extras.getString("dk.jaldedex.url_string");
			// The default is computed from mUrlString, read on the line above, so the two reads
			// must stay in this order.
			mBaseUrl   = extras.getString("dk.jaldedex.base_url", getAuthority(mUrlString));
			mTitle     = extras.getString("dk.jaldedex.title");
			// A null title is left alone; otherwise it is upper-cased when the app's header
			// setting asks for it.
			if (mTitle != null && getResources().getBoolean(R.bool.config_enableUpperCaseHeaders)) {
				mTitle = mTitle.toUpperCase();
			}
			
			if (!TextUtils.isEmpty(mConfig)) {
				// Tokens are not trimmed and "internal" must match whole, so a space after a comma
				// stops it from matching. Example: "internal,urlpar:lang=da" sets
				// allowInternalLinks and makes mUrlParam "lang=da"; a later urlpar: token replaces
				// an earlier one.
				for (String config : mConfig.split(",")) {
					if (config.equals("internal")) {
						allowInternalLinks = true;
					}
					if (config.contains("urlpar:")) {
						mUrlParam = config.replace("urlpar:", "");
					}
				}
			}
		}

	    mWebView = (VideoEnabledWebView) findViewById(R.id.webView);

	    View nonVideoLayout = findViewById(R.id.nonVideoLayout);
	    ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
	    //noinspection all
	    View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
	    mWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, mWebView)
	    {
	        // Subscribe to standard events, such as onProgressChanged()...
	        @Override
	        public void onProgressChanged(WebView view, int progress) {
	        	// The title stays the loading message until a page reports progress 100, then
	        	// switches to mTitle.
	        	if (progress == 100) {
		        	setTitle(mTitle);
		        }
	        }
	    };

	    mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
	        @Override
	        public void toggledFullscreen(boolean fullscreen) {
	            if (fullscreen) {
	                WindowManager.LayoutParams attrs = getWindow().getAttributes();
	                // Fullscreen video also keeps the screen on; both flags are cleared again when
	                // fullscreen ends.
	                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                getWindow().setAttributes(attrs);
	                // setSystemUiVisibility and these flags need API 14, hence the guard.
	                if (Build.VERSION.SDK_INT >= 14) {
	                    //noinspection all
	                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	                }
	                getSupportActionBar().hide();
	            } else {
	                WindowManager.LayoutParams attrs = getWindow().getAttributes();
	                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                getWindow().setAttributes(attrs);
	                if (Build.VERSION.SDK_INT >= 14) {
	                    //noinspection all
	                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	                }
	                getSupportActionBar().show();
	            }

	        }
	    });
	    mWebView.setWebChromeClient(mWebChromeClient);

		mWebView.setWebViewClient(new InsideWebViewClient());
        
        // On recreation the page is not reloaded; onRestoreInstanceState restores the WebView's
        // saved state instead.
        if (bundle == null) {
	        // Load the url string only on state creation
	        mWebView.loadUrl(mUrlString);
		}
	}
	
	private class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any URL containing mBaseUrl counts as in-site, and an empty mBaseUrl matches every
			// URL. With urlpar "lang=da", "B/a?x=1" becomes "B/a?x=1&lang=da" and "B/a" becomes
			// "B/a?lang=da"; URLs already containing the parameter are loaded unchanged.
			if (url.contains(mBaseUrl)) {
				if (!TextUtils.isEmpty(mUrlParam) && !url.contains(mUrlParam)) {
					if (url.contains("?")) {
						url = String.format("%s&%s", url, mUrlParam);
	        		} else {
	        			url = String.format("%s?%s", url, mUrlParam);
	        		}
				}
				// Keep link inside app
				view.loadUrl(url);
				// Returning true after loading the possibly rewritten URL stops the WebView from
				// also loading the original one.
				return true;
			} else if (!allowInternalLinks && (url.startsWith("http://") || url.startsWith("https://"))) {
				// Open link in Browser
				view.getContext()
					.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// False lets the WebView load the URL itself: off-site http(s) links when internal is
			// set, and links of any other scheme.
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saving the WebView's history lets onRestoreInstanceState bring the page back without the
	    // load skipped in onCreate.
	    mWebView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    mWebView.restoreState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
	    // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
	    if (!mWebChromeClient.onBackPressed()) {
	        // WebView history is used before the activity's own back handling.
	        if (mWebView.canGoBack()) {
	            mWebView.goBack();
	        } else {
	            // Standard back button implementation (for example this could close the app)
	            super.onBackPressed();
	        }
	    }
	}
	
	/**
	 * Util function to extract the authority of a url, without "www.".
	 * @param url the full web url
	 * @return authority of the url, or an empty string
	 */
	public String getAuthority(String url) {
		if (url == null) return "";
		try {
			URL getUrl = new URL(url);
			return getUrl.getAuthority().replace("www.", "");
		} catch (Exception e) {
			return "";
		}
	}
	
	@Override
	public void logScreenView() {
		// Logs the last path component of the start URL, not of the page currently shown.
		FIRAnalytics.logScreenView(getScreenId(), mTitle, StringUtils.lastPathComponent(mUrlString));
	}
}
