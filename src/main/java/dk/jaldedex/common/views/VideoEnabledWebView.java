package dk.jaldedex.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * WebView for pages with HTML5 video. While a video is full-screen, the page reports the end of
 * the video, so the chrome client leaves full-screen.
 */
public class VideoEnabledWebView extends WebView {

	private static final String JS_INTERFACE_NAME = "_VideoEnabledWebView";

	private VideoEnabledWebChromeClient mVideoEnabledWebChromeClient;

	@SuppressLint("SetJavaScriptEnabled")
	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		// An interface reaches the page from the next page load on, so it is added here
		addJavascriptInterface(new VideoEndInterface(), JS_INTERFACE_NAME);
	}

	/**
	 * Asks every video element of the page to report its end through the JavaScript interface.
	 * Called by the chrome client when a video goes full-screen.
	 */
	public void listenForVideoEnd(VideoEnabledWebChromeClient client) {
		mVideoEnabledWebChromeClient = client;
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
					mVideoEnabledWebChromeClient.onHideCustomView();
				}
			});
		}
	}
}
