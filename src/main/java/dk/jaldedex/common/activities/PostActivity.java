/*
 * Shows a sticky-header list of posts parsed from XML and opens each tapped row in a browser or a
 * web view. onCreate parses a config file named by the "post.xml" intent extra (defaulting to that
 * name), or the bundled raw resource when ConfigData returns no file. It then reads the parsed
 * result from ContentXMLHandler's static accessor and binds group 0 of the app language to the
 * adapter. onItemClick routes on the row's extra string and logs each opened page.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.PostListAdapter;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PostActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

	private PostListAdapter mAdapter;

	private StickyListHeadersListView mStickyList;
	/**
	 * Null when parsing fails; onCreate then leaves the list without an adapter, so only the empty
	 * view shows.
	 */
	private ContentData mPostData;
	/**
	 * Optional "base_url" extra, passed on to the web view activities; stays null when the caller
	 * gives none.
	 */
	private String mBaseUrl;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticky_header_list);
        setDefaultTitle(R.string.info_title);

        try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(new ContentXMLHandler());

            String configKey = getIntent().getStringExtra("post.xml");
            if (configKey == null) configKey = "post.xml";

            BufferedInputStream file = ConfigData.getConfigFile(this, configKey);
			if (file != null) {
				try {
					// Each branch closes its own stream in finally, so the stream is released even
					// when parsing throws.
					reader.parse(new InputSource(file));
				} finally {
					file.close();
				}
			} else {
				InputStream raw = getResources().openRawResource(R.raw.post_data);
				try {
					reader.parse(new InputSource(raw));
				} finally {
					raw.close();
				}
			}
			// The parsed tree is fetched from the handler class statically, not from the instance
			// given to the reader, so this must come after parse completes.
			mPostData = ContentXMLHandler.getContentData();
			mBaseUrl = getIntent().getStringExtra("base_url");

		} catch (Exception e) {
			System.out.println(e);
		}

		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		// Set before the null check so that a failed parse still shows the empty view.
		mStickyList.setEmptyView(findViewById(R.id.empty));
		if (mPostData == null) {
			return;
		}

		ContentLanguage language = mPostData.getLanguage(getString(R.string.app_language));
		ContentGroup group = language.getGroup(0);

		mAdapter = new PostListAdapter(this, group);
		mStickyList.setAdapter(mAdapter);
		mStickyList.setOnItemClickListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentRow row = (ContentRow)mAdapter.getItem(position);

		// An extra containing "browser" hands the URL to an external viewer; otherwise "video"
		// picks the video web view and anything else the plain one. Example: "browser,video" opens
		// externally, since browser is tested first.
		if (row.getExtra().contains("browser")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(row.getUrl())));
		} else {
			Intent intent;
			if (row.getExtra().contains("video")) {
				intent  = new Intent(this.getApplicationContext(), VideoWebViewActivity.class);
			} else {
				intent  = new Intent(this.getApplicationContext(), WebViewActivity.class);
			}
			intent.putExtra("dk.jaldedex.title", row.getTitle());
			intent.putExtra("dk.jaldedex.url_string", row.getUrl());
            intent.putExtra("dk.jaldedex.config", row.getExtra());
            if (mBaseUrl != null) {
                intent.putExtra("dk.jaldedex.base_url", mBaseUrl);
            }
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}

		logPageOpen(StringUtils.lastPathComponent(row.getUrl()), "post", row.getTitle());
	}

}
