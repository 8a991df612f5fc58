/*
 * Lists the videos of the first group of the app's language in a sticky-header list. The data is
 * parsed the same way as in VideoActivity: a config video.xml from ConfigData if one exists,
 * otherwise the raw video_data resource, read into ContentXMLHandler's shared data. Tapping a row
 * while connected opens youtube rows by id in the YouTube app or OpenYouTubePlayerActivity, and
 * any other row with a non-empty URL through ACTION_VIEW.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import dk.jaldedex.common.adapters.VideoListAdapter;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private StickyListHeadersListView mStickyList;
	private VideoListAdapter mAdapter;

	private ContentGroup mVideoData;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.sticky_header_list);

		// Set title
		setTitle(R.string.video_title);

		// Parse errors are only printed; the lookup below then runs on whatever the handler holds.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Create Handler to handle XML Tags
			xr.setContentHandler(new ContentXMLHandler());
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

		// Only group 0 of the language is listed; other groups in the file are not shown by this
		// screen.
		mVideoData = ContentXMLHandler.getContentData()
				.getLanguage(getString(R.string.app_language)).getGroup(0);

		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		// The empty view is shown when the adapter reports no rows.
		mStickyList.setEmptyView(findViewById(R.id.empty));

		mAdapter = new VideoListAdapter(this, mVideoData);
		mStickyList.setAdapter(mAdapter);
		mStickyList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isConnected()) {
			ContentRow videoItem = (ContentRow) mAdapter.getItem(position);
			if (videoItem.getType().equals("youtube")) {
				// The installed YouTube package decides between its vnd.youtube: URI and the
				// bundled player activity.
				if (FileUtils.isAppInstalled("com.google.android.youtube",
						getApplicationContext())) {
					startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoItem.getId())));
				} else {
					startActivity(new Intent(null, Uri.parse("ytv://" + videoItem.getId()),
							getApplicationContext(), OpenYouTubePlayerActivity.class));
				}
			} else if (videoItem.getUrl().length() > 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoItem.getUrl())));
			}
		} else {
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_NO_NETWORK);
		}
	}
}
