/*
 * Shows video content as swipeable tabs, one per content group of a single language. The language
 * comes from a parcelable extra or, failing that, from parsing video.xml into the shared data held
 * by ContentXMLHandler and picking the language keyed by the app_language string. TabPagerAdapter
 * builds one VideoFragment per group, and onVideoPlayClick forwards play taps to the fragment on
 * the current page after a connectivity check. Each page the user lands on is logged through
 * logElement.
 */
package dk.jaldedex.common.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class VideoActivity extends BaseDrawerActivity implements MediaPlayer.OnVideoSizeChangedListener {
	private ViewPager    mViewPager;
	private TabPagerAdapter mTabPagerAdapter;
	/**
	 * Source of every tab: each of its groups becomes one page, so it must be non-null before the
	 * adapter is created.
	 */
	private ContentLanguage mLanguageData;

	/**
	 * @params
	 *     dk.jaldedex.video-config: 
	 *         passes ContentLanguage object to activity to override default loading
	 *             
	 *     start_page
	 *         index of the tab shown first
	 */
	
	public static final String      VIDEO_CONFIG = "dk.jaldedex.video-config";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.fragment_tab_pager);

		// Set title
		setDefaultTitle(R.string.video_title);

		// Check for config override
		mLanguageData = getIntent().getParcelableExtra(VIDEO_CONFIG);
		// Load default video data
		if (mLanguageData == null) {
			// Parsing fills the data held by ContentXMLHandler, so it must run before
			// getContentData() below. A failure is only printed; a language that can't be found
			// closes the screen below.
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp;
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				// Create Handler to handle XML Tags
				xr.setContentHandler(new ContentXMLHandler());
				// A config file from ConfigData takes precedence over the bundled resource; the
				// raw video_data is read only when getConfigFile returns null, and each stream is
				// closed in finally even if parsing throws.
				BufferedInputStream bis = ConfigData.getConfigFile(this, "video.xml");
				if (bis != null) {
					try {
						xr.parse(new InputSource(bis));
					} finally {
						bis.close();
					}
				} else {
					InputStream raw = getResources().openRawResource(R.raw.video_data);
					try {
						xr.parse(new InputSource(raw));
					} finally {
						raw.close();
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			}

			// Reads whatever the handler collected, using the app_language string as the language
			// key; a null result is dealt with by the check below.
			mLanguageData = ContentXMLHandler.getContentData().getLanguage(
					getString(R.string.app_language));
		}

		// Without language data there are no tabs to build, so the screen closes; the return keeps
		// the rest of setup from running after finish().
		if (mLanguageData == null) {
			finish();
			return;
		}

		mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		//ViewPager and its adapters use support library fragments, so use getSupportFragmentManager.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageSelected(int position) {
				// Logs the title of the newly selected page, so every swipe or tab tap leaves one
				// log entry.
				logElement("video_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(position).toString());
			}
		});

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(mViewPager);
		tabs.setTextSize(BLUtils.px(13));
		// start_page defaults to 0 and is not checked here; ViewPager clamps it to the range of
		// existing pages.
		int startPage = getIntent().getIntExtra("start_page", 0);
		mViewPager.setCurrentItem(startPage);
		// Selecting page 0 while the pager is already on page 0 does not fire onPageSelected, so
		// the first tab's log entry is written by hand; other start pages are logged by the
		// listener.
		if (startPage == 0) {
			logElement("video_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(startPage).toString());
		}
		
		// Hide tabs if only one
		if (mLanguageData.getGroups().size() < 2) {
			// Zero-size layout params collapse the tab strip while it stays in the layout, so a
			// single video shows without a tab bar.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
			tabs.setLayoutParams(params);
		}
	}
	
	/**
	 * Tab count, titles and pages all come straight from mLanguageData's group list, so the order
	 * of groups in the data is the order of tabs.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		
		FragmentManager mFragmentManager;
		
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;
			
		}

		@Override
		public Fragment getItem(int position) {
			// Each page shows only row 0 of section 0 of its group; further rows or sections of
			// that group are not shown by this screen.
			ContentRow videoData = ((ContentGroup) mLanguageData.getGroups().get(position)).getSection(0).getRow(0);
			return VideoFragment.newInstance(videoData);
		}

		@Override
		public int getCount() {
			return mLanguageData.getGroups().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ((ContentGroup) mLanguageData.getGroups().get(position)).getName();
		}
		
		/**
		 * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds, with the default item
		 * id equal to the position; for example pager id 2131 and page 1 give
		 * "android:switcher:2131:1".
		 */
		private String makeFragmentName(int viewPagerId, int index) {
			return "android:switcher:" + viewPagerId + ":" + index;
		}
		
		/**
		 * Yields null while the current page's fragment has not been added to the fragment manager
		 * yet.
		 */
		public Fragment getActiveFragment(ViewPager container) {
			String name = makeFragmentName(container.getId(), container.getCurrentItem());
			return (Fragment) mFragmentManager.findFragmentByTag(name);
		}
	}
	
	/**
	 * Offline taps show the no-network notice and never reach the fragment; the fragment applies
	 * its own date checks before playing.
	 */
	public void onVideoPlayClick(View view) {
		if (isConnected()) {
			VideoFragment fragment = (VideoFragment) mTabPagerAdapter.getActiveFragment(mViewPager);
			if (fragment != null) fragment.onVideoPlayClick(view);
		} else {
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d("DEBUG", "onVideoSizeChanged called");
	}
}
