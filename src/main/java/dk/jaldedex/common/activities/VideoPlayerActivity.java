/*
 * Plays one video URL in a VideoView. onCreate reads the path and a start position in milliseconds
 * from the intent, attaches a MediaController, seeks and starts playback. A buffering
 * ProgressDialog is shown at once, then toggled by MediaPlayer info events, closed on errors and
 * dismissed again in onDestroy. On Lollipop and later the status bar is tinted black.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import dk.jaldedex.lib.R;

public class VideoPlayerActivity extends Activity {
	private static final String  TAG = "VideoPlayer";
	
	public static final String  VIDEO_PATH = "dk.jaldedex.video_path";
	public static final String  VIDEO_SEEK_TO = "dk.jaldedex.video_seek_to";
	
	private String               mVideoPath;
	/**
	 * Start position in milliseconds; 0 plays from the beginning.
	 */
	private int                  mSeekTo = 0;
	private VideoView            mVideoView;
	private ProgressDialog       mBufferingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStatusBarColor(R.color.black);
		setContentView(R.layout.video_player);

		// Extras are read without a null check, so the activity must be started with extras, as
		// VideoFragment does; a missing VIDEO_PATH falls back to "".
		Bundle data = getIntent().getExtras();

		this.mVideoPath = data.getString(VIDEO_PATH, "");
		this.mSeekTo = data.getInt(VIDEO_SEEK_TO, 0);
		
		// The two true flags make the dialog indeterminate and cancelable, so the user can dismiss
		// it while the video keeps loading.
		final ProgressDialog bufferingDialog = ProgressDialog.show(VideoPlayerActivity.this, 
                getString(R.string.video_buffering_title), getString(R.string.video_buffering_message), true, true);
		// Kept in a field so onDestroy can dismiss it; the listeners below use the final local.
		mBufferingDialog = bufferingDialog;

		mVideoView = (VideoView) findViewById(R.id.videoView);
		Uri videoUri = Uri.parse(mVideoPath);
        mVideoView.setVideoURI(videoUri);
        mVideoView.setMediaController(new MediaController(this));
        // Called before start(): VideoView keeps the position and applies it once the player is
        // prepared.
        mVideoView.seekTo(mSeekTo);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                    }
                });
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
          			@Override
           			public boolean onInfo(MediaPlayer mp, int what, int extra) {
        			  if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
        			    // show buffering dialog
        			    bufferingDialog.show();
        			  }
        			  if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
        			    // dismiss the buffering dialog
        			    bufferingDialog.dismiss();
        			  }
        			  // Dismissing on the first rendered frame also clears the dialog shown in
        			  // onCreate when no buffering events arrive.
        			  if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
        			    // dismiss the buffering dialog
        			    bufferingDialog.dismiss();
        			  }
        			  return false;
        			}
        		});
			}
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets VideoView go on to its default error handling after the
				// buffering dialog is closed.
				bufferingDialog.dismiss();
				return false;
			}
        });
        mVideoView.start();
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog is not left attached to the window of a destroyed activity.
		if (mBufferingDialog != null) {
			mBufferingDialog.dismiss();
		}
		super.onDestroy();
	}

	private void setStatusBarColor(int colorId) {
		// CONFIGURE SYSTEM BAR COLOR IF LOLLIPOP ------------------------------------------
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Translucent status must be cleared and system-bar background drawing enabled for the
			// status bar color to take effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, colorId));
		}
	}

	private void hideStatusBar() {
		// Hide title and status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(   
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
