/*
 * Builds the side menu from a content XML file and acts on a tapped row by its type. onCreate
 * parses sidebar.xml from config storage, or the bundled raw resource when none is found, and
 * keeps the first group for the app's language. onActivityCreated fills the adapter with the rows
 * of that group's first section and attaches the click listener. onItemClick opens a browser page,
 * web view, share screen, video, text share, settings or mail chooser according to the row type,
 * then logs the tap. The adapter turns each row's thumb name into a drawable id by reflection.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SidebarListFragment extends ListFragment implements AdapterView.OnItemClickListener
{
	private SidebarAdapter mAdapter;
	private ListView mListView;
	private ContentGroup mSidebarData;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load content XML
		try
		{
			// Any parse or lookup failure is printed and leaves mSidebarData null, which
			// onActivityCreated treats as an empty menu.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ContentXMLHandler myXMLHandler = new ContentXMLHandler();
			xr.setContentHandler(myXMLHandler);

			// A config copy of sidebar.xml wins over the bundled resource; each stream is closed
			// in finally even when parsing throws.
			BufferedInputStream dataStream = ConfigData.getConfigFile(getActivity(), "sidebar.xml");

			if (dataStream != null)
			{
				try { xr.parse(new InputSource(dataStream)); } finally { dataStream.close(); }
			}
			else
			{
				InputStream rawStream = getResources().openRawResource(
						R.raw.sidebar_data);
				try { xr.parse(new InputSource(rawStream)); } finally { rawStream.close(); }
			}

			// The parsed data is read back through a static accessor; the group taken is the first
			// one of the language named by app_language.
			mSidebarData = ContentXMLHandler.getContentData()
					.getLanguage(getString(R.string.app_language)).getGroup(0);
		}
		catch (Exception e)
		{
		  System.out.println(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The list found here is the one that gets the click listener once the activity exists.
		View v = inflater.inflate(R.layout.sidebar, null);
		mListView = (ListView) v.findViewById(android.R.id.list);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SidebarAdapter(getActivity());

		// Only rows of the first section are listed; a null section leaves the adapter empty.
		ContentSection cs = mSidebarData != null ? mSidebarData.getSection(0) : null;

		for (int i = 0; cs != null && i < cs.getRows().size(); i++)
		{
			mAdapter.add(cs.getRow(i));
		}
		
		setListAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		ContentRow item = mAdapter.getItem(position);

		// Types match ignoring case; a type matching none of these opens nothing but is still
		// logged as sidebar_<type>.
		if (item.getType().equalsIgnoreCase("home"))
		{
			((BaseActivity) getActivity()).toggleSidebar();
		}
		else if (item.getType().equalsIgnoreCase("browser"))
		{
			// Opens the URL in an outside app; the page is logged under the URL's last path
			// component.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(item.getUrl()));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
			((BaseActivity) getActivity()).logPageOpen(StringUtils.lastPathComponent(item.getUrl()), item.getType(), item.getTitle());
		}
		else if (item.getType().equalsIgnoreCase("webview"))
		{
			Intent intent = new Intent(getActivity().getApplicationContext(),WebViewActivity.class);
			intent.putExtra("dk.jaldedex.title", item.getTitle());
			intent.putExtra("dk.jaldedex.url_string", item.getUrl());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
			((BaseActivity) getActivity()).logPageOpen(StringUtils.lastPathComponent(item.getUrl()), item.getType(), item.getTitle());
		}
		else if (item.getType().equalsIgnoreCase("share"))
		{
			Intent intent = new Intent(getActivity().getApplicationContext(),ImageShareActivity.class);
			intent.putExtra("dk.jaldedex.extra_share_type", 200);		
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		else if (item.getType().equalsIgnoreCase("media"))
		{
			Intent intent = new Intent(getActivity().getApplicationContext(),VideoActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		else if (item.getType().equalsIgnoreCase("app_share"))
		{
			// Empty details share nothing; a URL, if present, follows the details after a CRLF,
			// e.g. 'Try it' plus a URL gives 'Try it\r\n' then the URL.
			if (item.getDetails().length() > 0)
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				// Create the text message with a string
				String txt = item.getDetails();
				if (item.getUrl() != null)
				{
					txt = String.format("%s\r\n%s", item.getDetails(), item.getUrl());
				}

				shareIntent.setType("text/plain");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Subject
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						App.getStringRessource(R.string.app_name));
				// Text
				shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
				// Start the Intent
				startActivity(Intent.createChooser(shareIntent, "Share to"));
			}
		}
		else if (item.getType().equalsIgnoreCase("settings"))
		{
			Intent intent = new Intent(getActivity().getApplicationContext(),SettingsActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		else if (item.getType().equalsIgnoreCase("mail"))
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			// The user field holds comma-separated recipients, split into the address array
			// EXTRA_EMAIL takes.
			i.putExtra(Intent.EXTRA_EMAIL, item.getUser().split(","));
			
			i.putExtra(Intent.EXTRA_SUBJECT, item.getExtra());
			
			// The version code fills a footer with device model and API level, given in both plain
			// and HTML form.
			int applicationVersion = 0;
			try {
			    applicationVersion = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			    // Version stays 0 if the package info is unavailable
			}
			
			i.putExtra(Intent.EXTRA_TEXT,String.format("\n\n------------------------------\nDevice: %s\nAPI: %d\nVersion: %d\n------------------------------\n\n", Build.MODEL, Build.VERSION.SDK_INT, applicationVersion)); 
			i.putExtra(Intent.EXTRA_HTML_TEXT,String.format("<br><br>------------------------------<br>Device: %s<br>API: %d<br>Version: %d<br>------------------------------<br><br>", Build.MODEL, Build.VERSION.SDK_INT, applicationVersion)); 
		
			// When no app can take the mail intent, a toast is shown instead of letting the
			// exception end the activity.
			try {
			    startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}

		((BaseActivity) getActivity()).logElement(String.format("sidebar_%s", item.getType()), item.getTitle());
	}

	public class SidebarAdapter extends ArrayAdapter<ContentRow>
	{
		public SidebarAdapter(Context context)
		{
			// Resource 0 because getView inflates sidebar_item itself.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused; icon visibility is set on every bind, so a reused row
			// never keeps a previous row's icon.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.sidebar_item, null);
			}

			ContentRow item = getItem(position);
			ImageView imgThumb = (ImageView) convertView
					.findViewById(R.id.row_icon);
			// A thumb name resolves to the drawable field of that name; e.g. 'ic_home' shows
			// R.drawable.ic_home if it exists, otherwise id 0 hides the icon.
			int id = getResourceId(item.getThumb(), R.drawable.class);

			if (id > 0)
			{
				imgThumb.setImageResource(id);
				imgThumb.setVisibility(ImageView.VISIBLE);
			}
			else
			{
				imgThumb.setVisibility(ImageView.GONE);
			}

			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(item.getTitle());

			return convertView;
		}
	}

	/**
	 * Reads a static int field of the given class by name through reflection; any failure,
	 * including a null or unknown name, returns 0, which is why callers test id > 0.
	 */
	static public int getResourceId(String pVariableName, Class<?> pResourcename) throws RuntimeException
	{
	    try 
	    {
	    	Field f = pResourcename.getDeclaredField(pVariableName);
	    	return f.getInt(f);
	    }
	    catch (Exception e) 
	    {
	    	return 0;
	    }
	}
}
