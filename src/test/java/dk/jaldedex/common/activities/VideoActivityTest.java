package dk.jaldedex.common.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.jaldedex.AppTestCase;
import dk.jaldedex.TestUtil;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.lib.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoActivityTest extends AppTestCase
{
	@Test
	public void playOpensYouTubeBrowserOrPlayerAtTheRunnersTime() throws Exception
	{
		// drawer row: the tabs of video_data, one per way of playing
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, MediaFlows.drawerRow("media")).setup();
		VideoActivity activity = controller.get();
		assertTrue(TestUtil.texts(activity.findViewById(R.id.tabs)).contains("Highlights\nCourse\nFinish"));
		Intent youtube = play(activity, 0), browser = play(activity, 1), player = play(activity, 2);
		assertEquals(OpenYouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
		assertEquals("ytv://cmvid001", youtube.getDataString());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8765/video/course.mp4", browser.getDataString());
		assertEquals("http://127.0.0.1:8765/video/finish.mp4", player.getStringExtra(VideoPlayerActivity.VIDEO_PATH));
		controller.pause().stop().destroy();

		// participant: the finish camera stream, from Anna's finish (9:00:12 + 2:45:10) less its start 11:30:00
		ActivityController<ParticipantActivity> participant = MediaFlows.participant(1001, "501");
		assertTrue(TestUtil.waitFor(() -> participant.get().findViewByName("video_button").isEnabled()));
		participant.get().findViewByName("video_button").performClick();
		controller = Robolectric.buildActivity(VideoActivity.class, shadowOf(participant.get()).getNextStartedActivity()).setup();
		player = play(controller.get(), 0);
		assertEquals(922000, player.getIntExtra(VideoPlayerActivity.VIDEO_SEEK_TO, 0));
		ActivityController<VideoPlayerActivity> playing = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup();
		VideoView view = (VideoView) playing.get().findViewById(R.id.videoView);
		assertEquals("http://127.0.0.1:8765/video/finish1001.mp4", shadowOf(view).getVideoURIString());
		assertEquals(922000, view.getCurrentPosition());
		playing.pause().stop().destroy();
		controller.pause().stop().destroy();
		participant.pause().stop().destroy();
	}

	@Test
	public void playBeforeTheVideosDateShowsTheNoVideoNotice()
	{
		ContentRow row = new ContentRow();
		row.setType("video");
		row.setUrl("http://127.0.0.1:8765/video/later.mp4");
		row.setDate("2099-01-01T00:00:00");
		ContentSection section = new ContentSection();
		section.addRow(row);
		ContentGroup group = new ContentGroup();
		group.setName("Later");
		group.addSection(section);
		ContentLanguage config = new ContentLanguage();
		config.addGroup(group);

		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra(VideoActivity.VIDEO_CONFIG, config)).setup();
		assertNull(play(controller.get(), 0));
		DialogFragment notice = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
		assertEquals(31, notice.getArguments().getInt("message_id"));
		controller.pause().stop().destroy();
	}

	/** Taps the video picture (it plays, as the Play button does) on that tab; returns what it starts. */
	private static Intent play(VideoActivity activity, int tab)
	{
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
		shadowOf(getMainLooper()).idle();
		activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.videoThumb).performClick();
		shadowOf(getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}
}
