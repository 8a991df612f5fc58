package dk.jaldedex.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView for pages with HTML5 video. It keeps its VideoEnabledWebChromeClient and, while a video
 * is full-screen, lets the page report the end of the video, so the client leaves full-screen.
 */
public class VideoEnabledWebView extends WebView {

	private static final String JS_INTERFACE_NAME = "_VideoEnabledWebView";

	private VideoEnabledWebChromeClient mVideoEnabledWebChromeClient;

	public VideoEnabledWebView(Context context) {
		super(context);
		init();
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new VideoEndInterface(), JS_INTERFACE_NAME);
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		if (client instanceof VideoEnabledWebChromeClient) {
			mVideoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
		} else {
			mVideoEnabledWebChromeClient = null;
		}
		super.setWebChromeClient(client);
	}

	/**
	 * Asks every video element of the page to report its end through the JavaScript interface.
	 * Called by the chrome client when a video goes full-screen.
	 */
	public void listenForVideoEnd() {
		loadUrl("javascript:(function(){var v=document.getElementsByTagName('video');"
				+ "for(var i=0;i<v.length;i++){v[i].onended=function(){" + JS_INTERFACE_NAME + ".notifyVideoEnd();};}})()");
	}

	private class VideoEndInterface {
		@JavascriptInterface
		public void notifyVideoEnd() {
			// Called on a JavaScript thread: hide the video on the UI thread
			post(new Runnable() {
				@Override
				public void run() {
					if (mVideoEnabledWebChromeClient != null) {
						mVideoEnabledWebChromeClient.onHideCustomView();
					}
				}
			});
		}
	}
}
