/*
 * Shows a schedule as swipeable tabs, one for each content group parsed from XML. onCreate picks
 * the file from the "program.xml" extra, defaulting to program.xml; the name "training.xml"
 * switches the title and the bundled fallback resource. The language entry for the app language
 * and the selected event becomes mLanguageData, which the inner adapter reads on every call for
 * count, titles and fragments. Tab switches are logged, and the tab strip collapses when there are
 * fewer than two groups.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.BLUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ProgramActivity extends BaseDrawerActivity {

	private ViewPager mViewPager;
	private TabPagerAdapter mTabPagerAdapter;
	/**
	 * Set only on a successful parse; onCreate finishes the activity when it is null, so the
	 * adapter and the page listener are only created once it is set.
	 */
	private ContentLanguage mLanguageData;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tab_pager);
        setDefaultTitle(R.string.schedule_title);

        String screenId = getIntent().getStringExtra("screen_id");
        if (!TextUtils.isEmpty(screenId)) {
            // Only a non-empty extra overrides the screen id; null or "" keeps the inherited one.
            setScreenId(screenId);
        }

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(new ContentXMLHandler());

            String programFile = getIntent().getStringExtra("program.xml");
            if (programFile == null) programFile = "program.xml";

            BufferedInputStream file = ConfigData.getConfigFile(this, programFile);
            // in tracks whichever stream gets parsed, the config file or a raw resource, so one
            // finally closes it in every branch.
            InputStream in = file;
            try {
                if (programFile.equals("training.xml")) {
                    setTitle(R.string.schedule_training_title);
                    if (file != null) {
                        reader.parse(new InputSource(file));
                    } else {
                        in = getResources().openRawResource(R.raw.training_data);
                        reader.parse(new InputSource(in));
                    }
                } else {
                    setTitle(R.string.schedule_title);
                    if (file != null) {
                        reader.parse(new InputSource(file));
                    } else {
                        in = getResources().openRawResource(R.raw.program_data);
                        reader.parse(new InputSource(in));
                    }
                }
            } finally {
                if (in != null) in.close();
            }

			// Selects the entry matching both the app language string and the event id held in
			// App; a null result ends the activity below.
			mLanguageData = ContentXMLHandler.getContentData().getLanguage(getString(R.string.app_language), App.getSelectedEventId());
		} catch (Exception e) {
			System.out.println(e);
		}

		if (mLanguageData == null) {
			finish();
            return;
		}

		// Initialize the ViewPager and set an adapter
		mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                // Logs the group name of the newly shown tab together with the screen title.
                logElement("schedule_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(page).toString());
            }
        });

		// Bind the tabs to the ViewPager
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(mViewPager);
        tabs.setTextSize(BLUtils.px(13));
        tabs.setDividerColorResource(R.color.lightgrey);
        tabs.setUnderlineColorResource(R.color.lightgrey);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorColorResource(R.color.colorPrimary);

	    int startPage = getIntent().getIntExtra("start_page", 0);
        // Defaults to page 0 when no "start_page" extra is given.
        mViewPager.setCurrentItem(startPage);
        // Page 0 is already current on a new pager, so setCurrentItem(0) brings no page-selected
        // callback and the first view is logged here instead; other start pages reach the
        // listener.
        if (startPage == 0) {
            logElement("schedule_toggle_group", getScreenTitle(), mTabPagerAdapter.getPageTitle(startPage).toString());
        }

        // With one group or none, a tab strip adds nothing, so it is shrunk to zero width and
        // height instead of being removed from the layout.
        if (mLanguageData.getGroups().size() < 2) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
            tabs.setLayoutParams(layoutParams);
        }
	}

	/**
	 * Builds one ProgramFragment per group; FragmentPagerAdapter calls getItem only when the
	 * fragment manager holds no fragment for that position yet.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return ProgramFragment.newInstance(mLanguageData.getGroups().get(i));
		}

		@Override
		public int getCount() {
			return mLanguageData.getGroups().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mLanguageData.getGroups().get(position).getName();
		}
	}
}
