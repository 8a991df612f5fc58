/*
 * Builds the navigation drawer list from a sidebar XML file and turns each tap into a screen
 * switch, share sheet, mail draft or browser launch. onCreate parses the config copy of
 * sidebar.xml, or the bundled sidebar_data resource, and keeps group 0 for the app language.
 * onActivityCreated then fills SidebarAdapter with the rows of section 0 of that group, and
 * onItemClick dispatches on each row's type. Most screen switches go through toogleActivity, which
 * clears the task so the chosen screen becomes the only one. The fragment must be hosted by a
 * BaseActivity, because onItemClick casts its activity to that type for logging.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

public class LeftMenuListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private SidebarAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Stays null when parsing fails; onActivityCreated then builds an empty list instead of
	 * crashing.
	 */
	private ContentGroup mSidebarData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		try {
			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        ContentXMLHandler handler = new ContentXMLHandler();
	        xr.setContentHandler(handler);
			
			BufferedInputStream stream = ConfigData.getConfigFile(getActivity(), "sidebar.xml");
			if (stream != null) {
				try {
					xr.parse(new InputSource(stream));
				} finally {
					stream.close();
				}
			} else {
				InputStream raw = getResources().openRawResource(R.raw.sidebar_data);
				try {
					xr.parse(new InputSource(raw));
				} finally {
					raw.close();
				}
			}

			// The fragment lifecycle runs onCreate before onActivityCreated, so this value is
			// ready when the adapter is filled. A failure anywhere in this chain is printed and
			// leaves mSidebarData null.
			mSidebarData = ContentXMLHandler.getContentData().getLanguage(getString(R.string.app_language)).getGroup(0);
		} catch (Exception ex) {
			System.out.println(ex);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.leftmenu, null);
		// The list must keep the id android.R.id.list so that ListFragment's setListAdapter binds
		// to it.
		mListView = (ListView) v.findViewById(android.R.id.list);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SidebarAdapter(getActivity());
		
		// Add rows for section 0 only
		ContentSection section = mSidebarData != null ? mSidebarData.getSection(0) : null;
		
		// The null check sits in the loop condition, so missing data or a missing section simply
		// yields zero rows.
		for(int i = 0; section != null && i < section.getRows().size(); i++)
			mAdapter.add(section.getRow(i));
		
		setListAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	/**
	 * Rows are inflated from sidebar_item and show the row title plus an optional icon, whose
	 * drawable field name is the row's thumb text.
	 */
	public class SidebarAdapter extends ArrayAdapter<ContentRow> {

		public SidebarAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, which is why the icon's visibility is reset on every
			// branch below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, null);
			}
			
			ContentRow row = getItem(position);
			ImageView image = (ImageView)convertView.findViewById(R.id.row_icon);
			if (row.getThumb().length() > 0) {
				try {
					// VISIBLE is set first so that a recycled row hidden earlier shows its icon
					// again. If the thumb names no field in R.drawable, getResourceId throws and
					// the icon is hidden instead.
					image.setVisibility(View.VISIBLE);
					image.setImageResource(getResourceId(row.getThumb(), R.drawable.class));					
				} catch(Exception ex) {
					image.setVisibility(View.GONE);
				}
			} else {
				image.setVisibility(View.GONE);
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.row_title);
			title.setText(row.getTitle());
			
			return convertView;
		}
		
	}
	
	public void toogleActivity(Intent intent, String type) {
		// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK. The
		// pair removes every activity of the current task, so back does not return to the screen
		// the drawer was opened from.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		ContentRow sr = mAdapter.getItem(position);

		// Type matching ignores case, and a type not listed here falls through to only the logging
		// at the end.
		if (sr.getType().equalsIgnoreCase("overview")) {
			Intent intent = new Intent();
			// The overview target is resolved by name as the application package plus
			// ".MainActivity", so the app package must contain a class with that name.
			intent.setComponent(new ComponentName(getActivity().getPackageName(),getActivity().getPackageName() + ".MainActivity"));
			toogleActivity(intent, sr.getType());
		} else if (sr.getType().equalsIgnoreCase("results")) {
			toogleActivity(new Intent(getActivity().getApplicationContext(), ResultActivity.class), sr.getType());
		} else if (sr.getType().equalsIgnoreCase("training")) {
			// Training and schedule open the same ProgramActivity and differ only in the XML file
			// name and the screen_id they pass along.
			Intent intent = new Intent(getActivity().getApplicationContext(), ProgramActivity.class);   
			intent.putExtra("program.xml", "training.xml");
			intent.putExtra("screen_id", sr.getType());
			toogleActivity(intent, sr.getType());
		} else if (sr.getType().equalsIgnoreCase("schedule")) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ProgramActivity.class);   
			intent.putExtra("program.xml", "program.xml");
			intent.putExtra("screen_id", sr.getType());
			toogleActivity(intent, sr.getType());
		} else if (sr.getType().equalsIgnoreCase("post")) {
			Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);   
			intent.putExtra("post.xml", "post.xml");
			toogleActivity(intent, sr.getType());
		} else if (sr.getType().equalsIgnoreCase("info")) {
			Intent intent = new Intent(getActivity().getApplicationContext(), InfoActivity.class);   
			intent.putExtra("info.xml", "info.xml");
			toogleActivity(intent, sr.getType());
		} else if (sr.getType().equalsIgnoreCase("news")) {
			toogleActivity(new Intent(getActivity().getApplicationContext(), NewsActivity.class), sr.getType());
		} else if (sr.getType().equalsIgnoreCase("share")) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ImageShareActivity.class);   
			intent.putExtra("dk.jaldedex.extra_share_type", 200);
			toogleActivity(intent, sr.getType());
		} else if (sr.getType().equalsIgnoreCase("social")) {
			toogleActivity(new Intent(getActivity().getApplicationContext(), SocialActivity.class), sr.getType());
		} else if (sr.getType().equalsIgnoreCase("pace")) {
			toogleActivity(new Intent(getActivity().getApplicationContext(), PaceActivity.class), sr.getType());
		} else if (sr.getType().equalsIgnoreCase("map")) {
			toogleActivity(new Intent(getActivity().getApplicationContext(), MapsActivity.class), sr.getType());
		} else if (sr.getType().equalsIgnoreCase("map_select")) {
			toogleActivity(new Intent(getActivity().getApplicationContext(), MapBarActivity.class), sr.getType());
		} else if (sr.getType().equalsIgnoreCase("browser")) {
			// Browser rows skip toogleActivity, so the app task stays intact and the external app
			// opens on top of it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sr.getUrl()));
			startActivity(browserIntent);
			((BaseActivity)getActivity()).logPageOpen(StringUtils.lastPathComponent(sr.getUrl()), sr.getType(), sr.getTitle());
		} else if (sr.getType().equalsIgnoreCase("webview")) {
			Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);   
			intent.putExtra("dk.jaldedex.title", sr.getTitle());
			intent.putExtra("dk.jaldedex.url_string", sr.getUrl());     
			toogleActivity(intent, sr.getType());
			((BaseActivity)getActivity()).logPageOpen(StringUtils.lastPathComponent(sr.getUrl()), sr.getType(), sr.getTitle());
		} else if (sr.getType().equalsIgnoreCase("app_share")) {
			// Sharing only happens when the row has details text. When a URL is present it goes on
			// a new line, e.g. details "Join us" and URL "u" become "Join us\r\nu".
			if (sr.getDetails().length() > 0) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				String shareText = sr.getDetails();
				if (sr.getUrl() != null) {
					shareText = String.format("%s\r\n%s", sr.getDetails(), sr.getUrl());
				}
				 
				intent.setType("text/plain");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_SUBJECT, App.getStringRessource(R.string.app_name));    
				intent.putExtra(Intent.EXTRA_TEXT, shareText);    		 
				startActivity(Intent.createChooser(intent, "Share to"));
			}
		} else if (sr.getType().equalsIgnoreCase("settings")) {
			// Settings is started without the clear-task flags, so it stacks on the current
			// screen.
			Intent intent = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);    
			startActivity(intent);
		} else if (sr.getType().equalsIgnoreCase("mail")) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("message/rfc822");

            // The user field holds the recipients as a comma-separated list; e.g. "a,b" gives two
            // addresses, and any spaces around them are kept.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, sr.getUser().split(","));

            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sr.getExtra());            
            
            // Stays 0 when the package lookup fails, so the footer then reports version 0.
            int versionCode = 0;
            
            try {
            	PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            	versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
            
            // The same device footer is supplied as both plain and HTML text, so mail apps that
            // read either extra receive it.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("\n\n" +
            		"------------------------------\n" +
            		"Device: %s\n" +
            		"API: %d\n" +
            		"Version: %d\n" + 
            		"------------------------------\n\n", Build.MODEL, Build.VERSION.SDK_INT, versionCode));
            
            intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, String.format("<br><br>" +
            		"------------------------------<br>" +
            		"Device: %s<br>" +
            		"API: %d<br>" +
            		"Version: %d<br>" + 
            		"------------------------------<br><br>", Build.MODEL, Build.VERSION.SDK_INT, versionCode));

            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                // If starting the chooser throws ActivityNotFoundException, a toast is shown
                // instead of the screen crashing.
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }	
		}
		
		((BaseActivity)getActivity()).logElement(String.format("sidebar_%s", sr.getType()), sr.getTitle());		
	}

	/**
	 * Looks up a static int field by name on a generated resource class such as R.drawable. For a
	 * static field, the object passed to getInt is ignored. Any failure, such as an unknown name,
	 * is rethrown as a RuntimeException naming the field and class.
	 */
	public static int getResourceId(String pVariableName, Class<?> pResourcename) {
		try {
			Field idField = pResourcename.getDeclaredField(pVariableName);
			return idField.getInt(idField);
		} catch(Exception e) {
			throw new RuntimeException("No resource ID found for: "	+ pVariableName + " / " + pResourcename, e);
		}
	}
}
