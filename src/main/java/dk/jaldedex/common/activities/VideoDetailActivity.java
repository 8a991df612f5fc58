/*
 * Shows one video row passed in as a parcelable extra, filling a thumbnail, title and details, and
 * on a play tap opens the row's URL with an ACTION_VIEW intent. Play is allowed only when the
 * row's start and end dates permit it and the device is connected.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

public class VideoDetailActivity extends BaseDrawerActivity {
	public static final String EXTRA_VIDEO_DATA = "dk.jaldedex.video_data";
	
	private ContentRow mVideoData;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.video_details);

		// Set title
		setDefaultTitle(R.string.video_title);

		// Any failure while filling the views, including a missing extra, is printed and the
		// screen keeps whatever was set before the failure.
		try {
			Intent intent = getIntent();
			mVideoData = intent.getParcelableExtra(EXTRA_VIDEO_DATA);
			
			ImageView videoThumb = (ImageView) findViewById(R.id.videoThumb);
			ImageLoader imageLoader = new ImageLoader(getApplicationContext(), false, false);
			imageLoader.DisplayImage(mVideoData.getThumb(), videoThumb);
			
			TextView videoTitle = (TextView) findViewById(R.id.videoTitle);
			videoTitle.setText(mVideoData.getTitle());
			
			TextView videoDetails = (TextView) findViewById(R.id.videoDetails);
			videoDetails.setText(mVideoData.getDetails());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onVideoPlayClick(View view) {
		// Check date
		if (mVideoData.getDate() != null &&
		    DateUtils.getTimeIntervalSinceNow(mVideoData.getDate()) > 0) {
			// Play is refused with the no-data notice when getTimeIntervalSinceNow is positive for
			// the start date or, below, negative for the end date; a null date skips its check.
			showNoticeDialog(NoticeDialogFragment.VIDEO_DIALOG_NO_DATA);
			return;
		}
		// Check end date
		if (mVideoData.getEndDate() != null &&
			DateUtils.getTimeIntervalSinceNow(mVideoData.getEndDate()) < 0) {
			showNoticeDialog(NoticeDialogFragment.VIDEO_DIALOG_NO_DATA);
			return;
		}
		// Check connection
		if (isConnected()) {
			// An empty URL starts nothing, yet the play is still logged with the row's type.
			if (mVideoData.getUrl().length() > 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoData.getUrl())));
			}
			logElement("video_play", null, mVideoData.getType());
		} else {
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
		}
	}
}
