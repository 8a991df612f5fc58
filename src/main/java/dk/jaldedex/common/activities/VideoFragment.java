/*
 * One pager page showing a single video row taken from the fragment's arguments; newInstance
 * stores the row there so the framework can recreate the fragment with it. VideoActivity forwards
 * play taps here after its connectivity check. The fragment then refuses rows outside their date
 * window and otherwise dispatches on the row's type: youtube ids go to the installed YouTube app
 * or to OpenYouTubePlayerActivity, browser rows to ACTION_VIEW, and every other type to
 * VideoPlayerActivity with a start position.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

public class VideoFragment extends Fragment {
	public static final String  EXTRA_VIDEO_DATA = "dk.jaldedex.video_data";

	private ContentRow mVideoData;
	/**
	 * Host activity cast to VideoActivity, set in onCreateView and again in onActivityCreated;
	 * used for dialogs, intents and logging.
	 */
	private VideoActivity mContext;

	static VideoFragment newInstance(ContentRow videoData) {
		VideoFragment videoFragment = new VideoFragment();

		Bundle args = new Bundle();
		args.putParcelable(EXTRA_VIDEO_DATA, videoData);
		videoFragment.setArguments(args);

		return videoFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		View itemView = inflater.inflate(R.layout.video_details, parent, false);
		mVideoData = getArguments().getParcelable(EXTRA_VIDEO_DATA);
		mContext = (VideoActivity) getActivity();
		
		// An empty thumb string skips the image loader, leaving the ImageView as inflated.
		if (mVideoData.getThumb().length() > 0) {
			ImageView videoThumb = (ImageView) itemView.findViewById(R.id.videoThumb);
			ImageLoader imageLoader = new ImageLoader(mContext, false, false);
			imageLoader.DisplayImage(mVideoData.getThumb(), videoThumb);
		}

		TextView videoTitle = (TextView) itemView.findViewById(R.id.videoTitle);
		videoTitle.setText(mVideoData.getTitle());
		
		TextView videoDetails = (TextView) itemView.findViewById(R.id.videoDetails);
		videoDetails.setText(mVideoData.getDetails());
		
		return itemView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = (VideoActivity) getActivity();
	}
	
	/**
	 * No connectivity check here; VideoActivity.onVideoPlayClick does it before calling.
	 */
	public void onVideoPlayClick(View view) {
		// Check date
		if (mVideoData.getDate() != null &&
		    DateUtils.getTimeIntervalSinceNow(mVideoData.getDate()) > 0) {
			mContext.showNoticeDialog(NoticeDialogFragment.VIDEO_DIALOG_NO_DATA);
			return;
		}
		// Check end date
		if (mVideoData.getEndDate() != null &&
			DateUtils.getTimeIntervalSinceNow(mVideoData.getEndDate()) < 0) {
			mContext.showNoticeDialog(NoticeDialogFragment.VIDEO_DIALOG_NO_DATA);
			return;
		}
		if (mVideoData.getType().equals("youtube")) {
			// Whether the package com.google.android.youtube is installed decides between its
			// vnd.youtube: URI and the bundled player.
			if (FileUtils.isAppInstalled("com.google.android.youtube", mContext)) {
				startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mVideoData.getId())));
			} else {
				startActivity(new Intent(null, Uri.parse("ytv://" + mVideoData.getId()),
						mContext, OpenYouTubePlayerActivity.class));
			}
		} else if (mVideoData.getType().equals("browser")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoData.getUrl())));			
		} else {
			if (mVideoData.getUrl().length() > 0) {
				// The in-app player starts at (timeInterval - offset) times 1000, which
				// VideoPlayerActivity hands to VideoView.seekTo as milliseconds; for example an
				// interval of 95 and an offset of 5 give 90000. An empty URL starts nothing.
				Intent intent = new Intent(mContext, VideoPlayerActivity.class);
				intent.putExtra(VideoPlayerActivity.VIDEO_PATH, mVideoData.getUrl());
				// Adjust for Offset
				intent.putExtra(VideoPlayerActivity.VIDEO_SEEK_TO,
						(mVideoData.getTimeInterval() - mVideoData.getOffset()) * 1000);
				startActivity(intent);
			}
		}
		// Every call that passed the date checks is logged with the row's type, whichever branch
		// ran.
		mContext.logElement("video_play", null, mVideoData.getType());
	}
}
