package dk.jaldedex.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that shows HTML5 video full-screen. When the page asks for a custom (full-screen)
 * view, the view is put into videoLayout and nonVideoLayout is hidden; leaving full-screen
 * reverses that. The ToggledFullscreenCallback tells the activity, so it can hide its own chrome.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private View mNonVideoLayout;
	private ViewGroup mVideoLayout;
	private View mLoadingView;
	private VideoEnabledWebView mWebView;

	/**
	 * The full-screen video view, null while no video is full-screen.
	 */
	private View mVideoView;
	private CustomViewCallback mVideoViewCallback;
	private ToggledFullscreenCallback mToggledFullscreenCallback;

	/**
	 * @param nonVideoLayout the layout hidden while a video is full-screen (usually holds the web view)
	 * @param videoLayout the layout the full-screen video view is added to
	 * @param loadingView shown while a video loads
	 * @param webView the web view that reports the end of a video
	 */
	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
		mNonVideoLayout = nonVideoLayout;
		mVideoLayout = videoLayout;
		mLoadingView = loadingView;
		mWebView = webView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		mToggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		mVideoView = view;
		mVideoViewCallback = callback;

		mNonVideoLayout.setVisibility(View.INVISIBLE);
		mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoLayout.setVisibility(View.VISIBLE);

		// The page tells the web view when its video ends, which leaves full-screen again
		mWebView.listenForVideoEnd(this);

		mToggledFullscreenCallback.toggledFullscreen(true);
	}

	@Override
	public void onHideCustomView() {
		// A video that ends after back has left full-screen still reports its end
		if (mVideoView == null) {
			return;
		}

		mVideoLayout.setVisibility(View.INVISIBLE);
		mVideoLayout.removeView(mVideoView);
		mNonVideoLayout.setVisibility(View.VISIBLE);

		// Tell the web view the custom view is gone
		mVideoViewCallback.onCustomViewHidden();

		mVideoView = null;
		mVideoViewCallback = null;

		mToggledFullscreenCallback.toggledFullscreen(false);
	}

	@Override
	public View getVideoLoadingProgressView() {
		mLoadingView.setVisibility(View.VISIBLE);
		return mLoadingView;
	}

	/**
	 * Leaves full-screen if a video is shown. Returns true when it did, so the caller skips its
	 * own back handling.
	 */
	public boolean onBackPressed() {
		if (mVideoView != null) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
