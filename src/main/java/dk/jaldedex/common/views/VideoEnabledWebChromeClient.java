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

	private boolean mIsVideoFullscreen;
	private View mVideoView;
	private CustomViewCallback mVideoViewCallback;
	private ToggledFullscreenCallback mToggledFullscreenCallback;

	/**
	 * @param nonVideoLayout the layout hidden while a video is full-screen (usually holds the web view)
	 * @param videoLayout the layout the full-screen video view is added to
	 * @param loadingView shown while a video loads, or null for the WebView default
	 * @param webView the web view that reports the end of a video, or null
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
		// Only one full-screen view at a time: a second request is refused at once.
		if (mIsVideoFullscreen) {
			callback.onCustomViewHidden();
			return;
		}

		mVideoView = view;
		mVideoViewCallback = callback;
		mIsVideoFullscreen = true;

		mNonVideoLayout.setVisibility(View.INVISIBLE);
		mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoLayout.setVisibility(View.VISIBLE);

		// The page tells the web view when its video ends, which leaves full-screen again
		if (mWebView != null) {
			mWebView.listenForVideoEnd();
		}

		if (mToggledFullscreenCallback != null) {
			mToggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		if (!mIsVideoFullscreen) {
			return;
		}

		mVideoLayout.setVisibility(View.INVISIBLE);
		mVideoLayout.removeView(mVideoView);
		mNonVideoLayout.setVisibility(View.VISIBLE);

		// Tell the web view the custom view is gone
		if (mVideoViewCallback != null) {
			mVideoViewCallback.onCustomViewHidden();
		}

		mIsVideoFullscreen = false;
		mVideoView = null;
		mVideoViewCallback = null;

		if (mToggledFullscreenCallback != null) {
			mToggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
			return mLoadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * Leaves full-screen if a video is shown. Returns true when it did, so the caller skips its
	 * own back handling.
	 */
	public boolean onBackPressed() {
		if (mIsVideoFullscreen) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
