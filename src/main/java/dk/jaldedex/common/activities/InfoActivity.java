package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.InfoListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentData;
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

/**
 * Lists group 0 of the info content for the selected event as a sticky-header list, one header
 * per section. The same data and row taps as InfoBarActivity, which shows it as a plain list.
 */
public class InfoActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

	private StickyListHeadersListView mStickyList;
	private ContentData mInfoData;
	private InfoListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticky_header_list);
		setDefaultTitle(R.string.info_title);

		try {
			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(new ContentXMLHandler());

			// The "info.xml" extra may name another config file; without it "info.xml" is used.
			String infoFileData = getIntent().getStringExtra("info.xml");
			BufferedInputStream stream = ConfigData.getConfigFile(this, infoFileData == null ? "info.xml" : infoFileData);

			// A config file from ConfigData wins. The bundled raw resource is only the fallback.
			InputStream in = stream != null ? stream : getResources().openRawResource(R.raw.info_data);
			try {
				xr.parse(new InputSource(in));
			} finally {
				in.close();
			}

			mInfoData = ContentXMLHandler.getContentData();
		} catch (Exception ex) {
			System.out.println(ex);
		}

		if (mInfoData == null) {
			finish();
			return;
		}

		mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
		mStickyList.setEmptyView(findViewById(R.id.empty));

		mAdapter = new InfoListAdapter(this, mInfoData.getLanguage(getString(R.string.app_language), App.getSelectedEventId()).getGroup(0));
		mStickyList.setAdapter(mAdapter);
		mStickyList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentRow screenData = (ContentRow) mAdapter.getItem(position);
		// Substring checks on the extra; "browser" wins over "video".
		if (screenData.getExtra().contains("browser")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(screenData.getUrl())));
		} else {
			Intent intent;

			// If we open a video then open special VideoWebView instead
			if (screenData.getExtra().contains("video")) {
				intent = new Intent(getApplicationContext(), VideoWebViewActivity.class);
			} else {
				intent = new Intent(getApplicationContext(), WebViewActivity.class);
			}

			intent.putExtra("dk.jaldedex.title", screenData.getTitle());
			intent.putExtra("dk.jaldedex.url_string", screenData.getUrl());
			intent.putExtra("dk.jaldedex.config", screenData.getExtra());
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}

		logPageOpen(StringUtils.lastPathComponent(screenData.getUrl()), "info", screenData.getTitle());
	}
}
