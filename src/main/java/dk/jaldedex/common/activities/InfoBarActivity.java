/*
 * Shows a tappable list of info entries read from an XML content file, and opens each entry in the
 * browser or an in-app web view. onCreate parses the file named by the "info.xml" intent extra, or
 * "info.xml" itself when the extra is absent. It takes the file from ConfigData, falls back to the
 * bundled info_data resource, and binds group 0 of the matching language and selected event to the
 * list. onItemClick routes a row by its extra flags and then logs the open.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.jaldedex.common.adapters.InfoBarListAdapter;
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

public class InfoBarActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private ContentData mInfoData;
	private InfoBarListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bar_list);
		setDefaultTitle(R.string.info_title);
		
		try {
			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        ContentXMLHandler handler = new ContentXMLHandler();
	        xr.setContentHandler(handler);					
			
			String infoFileData = getIntent().getStringExtra("info.xml");
			// A null stream from ConfigData selects the raw-resource branch below. Each branch
			// closes its own stream in finally, even when parsing throws.
			BufferedInputStream stream = ConfigData.getConfigFile(this, infoFileData == null ? "info.xml" : infoFileData);
			
	        if (stream != null) {
	        	try {
	        		xr.parse(new InputSource(stream));
	        	} finally {
	        		stream.close();
	        	}
	        } else {
	        	InputStream raw = getResources().openRawResource(R.raw.info_data);
	        	try {
	        		xr.parse(new InputSource(raw));
	        	} finally {
	        		raw.close();
	        	}
	        }

	        // The result is read from a static getter on ContentXMLHandler, not from the handler
	        // instance.
	        mInfoData = ContentXMLHandler.getContentData();
		} catch (Exception ex) {
			// A parse or I/O failure is only printed, which leaves mInfoData null so the check
			// below closes the screen.
			System.out.println(ex);
		}

		// The return is needed because finish() does not stop onCreate; without it, the list setup
		// would dereference the null data.
		if (mInfoData == null) {
			finish();
			return;
		}
		
		mListView = (ListView)findViewById(R.id.list);
		// Only the first group of the language chosen by the app_language string and the currently
		// selected event is shown.
		mAdapter = new InfoBarListAdapter(this, mInfoData.getLanguage(getString(R.string.app_language), App.getSelectedEventId()).getGroup(0));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		ContentRow screenData = (ContentRow) mAdapter.getItem(position);
		// A "browser" extra wins over "video": such rows leave the app through ACTION_VIEW and get
		// no transition animation.
		if (screenData.getExtra().contains("browser")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(screenData.getUrl()));
			startActivity(browserIntent);
		} else {
			Intent intent = null;
			
			// If we open a video then open special VideoWebView instead
			if (screenData.getExtra().contains("video")) {
				intent = new Intent(getApplicationContext(), VideoWebViewActivity.class);
			} else {
				intent = new Intent(getApplicationContext(), WebViewActivity.class);
			}
				
			intent.putExtra("dk.jaldedex.title", screenData.getTitle());
			intent.putExtra("dk.jaldedex.url_string", screenData.getUrl());
			// The whole extra string is forwarded unchanged as the config extra.
			intent.putExtra("dk.jaldedex.config", screenData.getExtra());   
	        startActivity(intent);
	        overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		
		// Logging happens for both branches under the "info" category, keyed by the part that
		// StringUtils.lastPathComponent takes from the row URL.
		logPageOpen(StringUtils.lastPathComponent(screenData.getUrl()), "info", screenData.getTitle());
	}
}
