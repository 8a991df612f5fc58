/*
 * Checks how the video screen starts playback. A drawer row's video tabs each play in a different
 * way: YouTube player, browser or in-app player. A participant's videos play from the runner's own
 * time, and a video dated in the future gives a notice instead. The play helper switches the pager
 * to a tab, taps that page's thumbnail and returns the intent the screen asked to start, so each
 * check reads the result of exactly one tap.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import org.junit.Test;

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
		VideoActivity activity = start(VideoActivity.class, TestUtil.drawerRow("media")).get();
		assertTrue(TestUtil.texts(activity.findViewById(R.id.tabs)).contains("Highlights\nCourse\nFinish"));
		// One tap per tab, in tab order, so each intent shows how that tab plays.
		Intent youtube = play(activity, 0), browser = play(activity, 1), player = play(activity, 2);
		assertEquals(OpenYouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
		assertEquals("ytv://cmvid001", youtube.getDataString());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8765/video/course.mp4", browser.getDataString());
		// The in-app player gets the stream address as a path extra rather than as intent data.
		assertEquals("http://127.0.0.1:8765/video/finish.mp4", player.getStringExtra(VideoPlayerActivity.VIDEO_PATH));

		// participant: the streams whose time window holds the runner's time at their timing point (finish 11:45:22,
		// 10 km 9:39:02); the finish camera plays from Anna's finish (9:00:12 + 2:45:10) less its start 11:30:00
		ParticipantActivity participant = openParticipant("City Marathon", "Hansen");
		assertTrue(TestUtil.waitFor(() -> participant.findViewByName("video_button").isEnabled()));
		participant.findViewByName("video_button").performClick();
		activity = start(VideoActivity.class, shadowOf(participant).getNextStartedActivity()).get();
		assertTrue(TestUtil.texts(activity.findViewById(R.id.tabs)).contains("Finish camera\n10 km camera"));
		player = play(activity, 0);
		// 9:00:12 plus 2:45:10 is 11:45:22; less the stream's start 11:30:00 that is 15 min 22 s,
		// or 922 s, passed in milliseconds.
		assertEquals(922000, player.getIntExtra(VideoPlayerActivity.VIDEO_SEEK_TO, 0));
		VideoView view = (VideoView) start(VideoPlayerActivity.class, player).get().findViewById(R.id.videoView);
		assertEquals("http://127.0.0.1:8765/video/finish1001.mp4", shadowOf(view).getVideoURIString());
		// The player opens the participant's own finish stream and seeks to that offset when
		// started.
		assertEquals(922000, view.getCurrentPosition());
	}

	@Test
	public void playBeforeTheVideosDateShowsTheNoVideoNotice()
	{
		ContentRow row = new ContentRow();
		row.setType("video");
		row.setUrl("http://127.0.0.1:8765/video/later.mp4");
		// A date far beyond the present, so this row is not yet playable.
		row.setDate("2099-01-01T00:00:00");
		ContentSection section = new ContentSection();
		section.addRow(row);
		ContentGroup group = new ContentGroup();
		group.setName("Later");
		group.addSection(section);
		ContentLanguage config = new ContentLanguage();
		config.addGroup(group);

		VideoActivity activity = start(VideoActivity.class, new Intent().putExtra(VideoActivity.VIDEO_CONFIG, config)).get();
		// Nothing is started for a video before its date.
		assertNull(play(activity, 0));
		DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
		// The notice carries message id 31 in its arguments.
		assertEquals(31, notice.getArguments().getInt("message_id"));
	}

	/** Taps the video picture (it plays, as the Play button does) on that tab; returns what it starts. */
	private static Intent play(VideoActivity activity, int tab)
	{
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
		// Idling lets the pager create the page for the new tab before its view is looked up.
		shadowOf(getMainLooper()).idle();
		// FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
		// position, which is how the tapped page is found.
		activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.videoThumb).performClick();
		shadowOf(getMainLooper()).idle();
		// Null when the tap started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}
}
