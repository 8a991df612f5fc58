/*
 * Builds each screen inside a shared layout that can include a left navigation drawer, and turns
 * drawer taps into navigation. The drawer flag is read from the intent in onCreate, so
 * setContentView must run after it. With the drawer on, setContentView picks a layout and inflates
 * the caller's layout into the content frame. It then wires the drawer toggle to the inherited
 * toolbar and loads drawer rows from a configured sidebar.xml, or from a bundled raw resource if
 * that fails. A tap schedules the drawer to close, checks the row and passes its position to
 * toggleDrawer. toggleDrawer maps the row type to an intent and usually starts it through
 * toogleActivity.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import dk.jaldedex.common.adapters.DrawerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.helpers.StringUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BaseDrawerActivity extends BaseActivity {
	/**
	 * toogleActivity sets this extra to true on every intent it starts, so screens opened from the
	 * drawer show the drawer too.
	 */
	public static final String EXTRA_NAVIGATION_DRAWER = "dk.jaldedex.navigation.drawer";
	/**
	 * Used when the launching intent carries no drawer extra; onCreate overwrites it with the
	 * extra's value when present.
	 */
	protected boolean hasDrawerMenu = false;

	private ListView drawerList;
	protected DrawerLayout drawerLayout;
	private DrawerListAdapter adapter;
	protected FrameLayout frameLayout;
	/**
	 * Group 0 of the content for the app language; if loading throws it keeps its previous value
	 * (null on first load) and is passed to the adapter as is.
	 */
	private ContentGroup drawerData;
	/**
	 * Created in onCreate and used only to delay closing the drawer after a row tap.
	 */
	private Handler toggleHandler;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasDrawerMenu = getIntent().getBooleanExtra(EXTRA_NAVIGATION_DRAWER, hasDrawerMenu);
		toggleHandler = new Handler();
	}

	public void setContentView(int layoutId) {
		setContentView(layoutId, false);
	}

	/**
	 * The branch depends on hasDrawerMenu, which is only final after onCreate; both branches
	 * inflate layoutId into content_frame with attach set to true, so the caller's views end up
	 * inside the shared layout.
	 */
	public void setContentView(int layoutId, boolean isTranslucent) {
		if (hasDrawerMenu) {
			// Setup basic layout including navigation drawer
			if (isTranslucent) {
				super.setContentView(R.layout.activity_drawer_translucent);
			} else {
				super.setContentView(R.layout.activity_drawer_base);
			}
			frameLayout = (FrameLayout) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(layoutId, frameLayout, true);
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			// Attach navigation drawer to toolbar
			ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.android_navigation_drawer_open, R.string.android_navigation_drawer_close);
			// The toggle listens to drawer slides so the toolbar icon follows the drawer;
			// syncState sets the icon to the drawer's current open or closed state.
			drawerLayout.setDrawerListener(drawerToggle);
			drawerToggle.syncState();

			// Load navigation drawer content
			try {
				// ContentXMLHandler receives the SAX events, but the parsed result is read back
				// later through the static getContentData, not from this handler instance.
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				ContentXMLHandler handler = new ContentXMLHandler();
				xr.setContentHandler(handler);

				BufferedInputStream bis = null;
				try {
					// Any exception while opening or parsing the configured sidebar.xml drops to
					// the catch below, which parses the bundled raw default with the same reader
					// and handler.
					bis = ConfigData.getConfigFile(this, "sidebar.xml");
					xr.parse(new InputSource(bis));
				}
				// Fall to defaults on error
				catch (Exception ex) {
					InputStream ins = getResources().openRawResource(R.raw.sidebar_data);
					try {
						xr.parse(new InputSource(ins));
					} finally {
						ins.close();
					}
				}
				finally {
					// bis stays null when getConfigFile itself threw, so only a stream that was
					// opened gets closed; errors on close are ignored.
					if (bis != null) {
						try {
							bis.close();
						} catch (Exception closeEx) {
						}
					}
				}

				// Get content for the app language
				drawerData = ContentXMLHandler.getContentData().getLanguage(getString(R.string.app_language))
						.getGroup(0);
			}
			catch (Exception ex) {
				// Catches failures in reader setup, in the fallback parse and in the language or
				// group lookup; drawerData then keeps its old value and the drawer is still built
				// below.
				System.out.println(ex);
			}

			// Attach content to drawer
			drawerList = (ListView) findViewById(R.id.left_drawer);
			// The adapter receives the current config event along with drawerData; reloadDrawer
			// later passes both again.
			adapter = new DrawerListAdapter(this, drawerData, App.getConfigEvent());
			drawerList.setAdapter(adapter);
			drawerList.setOnItemClickListener(new DrawerItemClickListener());
		}
		// No navigation drawer, add regular toolbar and actionbar
		else {
			// Without a drawer the plain layout is used, and the action bar shows the up arrow and
			// the title.
			super.setContentView(R.layout.activity_base);
			frameLayout = (FrameLayout) findViewById(R.id.content_frame);
			getLayoutInflater().inflate(layoutId, frameLayout, true);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Settings always get the plain layout, whatever hasDrawerMenu says; the fragment fills
	 * content_frame, and frameLayout and the drawer fields are left unset.
	 */
	public void setContentViewForSettings() {
		super.setContentView(R.layout.activity_base);

		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsActivity.SettingsFragment()).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	/**
	 * adapter is created only in the drawer branch of setContentView, so this needs that branch to
	 * have run first; it reuses the already loaded drawerData.
	 */
	public void reloadDrawer() {
		adapter.reload(drawerData, App.getConfigEvent());
	}

	/**
	 * Helper to take care of activity transitons, as some activities are
	 * considered subviews to other activites.
	 * 
	 * @param activity
	 * @param title
	 * @param up
	 */
	public void toogleActivity(Intent activity, String title, boolean up) {

		// Every screen started this way shows the drawer, whatever extras the caller set.
		activity.putExtra(EXTRA_NAVIGATION_DRAWER, true);

		activity.putExtra(Intent.EXTRA_TITLE, title);
		startActivity(activity);
		// up is true only for the event_select row, which slides in from the bottom; all other
		// rows fade in while the current screen holds still.
		if (up) {
			overridePendingTransition(R.anim.bottom_to_up, R.anim.hold);
		} else {
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		// Non-main screens finish after starting the next one, so drawer moves do not pile up on
		// the back stack; the main screen stays underneath.
		if (!isMainActivity()) {
			finish();

		}
	}

	/**
	 * Subclasses return true to stay alive when toogleActivity starts another screen.
	 */
	public boolean isMainActivity() {
		return false;
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// The drawer closes without animation 500 ms after the tap, while the new screen is
			// started at once below.
			toggleHandler.postDelayed(new Runnable() {
				public void run() {
					drawerLayout.closeDrawer(Gravity.LEFT, false);
				}
			}, 500);

			drawerList.setItemChecked(position, true);

			toggleDrawer(position);
		}
	}

	protected void toggleDrawer(int position) {

		// The row is read from whatever adapter the list has now; a null row does nothing and is
		// not logged.
		ContentRow cd = (ContentRow) drawerList.getAdapter().getItem(position);
		if (cd == null) {
			return;
		}

		// Types match case-insensitively and the first match wins; a type with no branch starts
		// nothing but is still logged at the end.
		if (cd.getType().equalsIgnoreCase("overview")) {
			Intent intent = new Intent();
			// The main screen is found by class name inside the running app's package, so the app
			// must define packageName.MainActivity.
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivity"));
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("results")) {
			// The results row and the map row both clear the selected event before opening their
			// screen.
			App.setSelectedEvent(null);
			toogleActivity(new Intent(getApplicationContext(), ResultActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("event_bar")) {
			toogleActivity(new Intent(getApplicationContext(), EventBarActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("event_select")) {
			toogleActivity(new Intent(getApplicationContext(), EventSelectActivity.class), cd.getTitle(), true);
		} else if (cd.getType().equalsIgnoreCase("training")) {
			Intent intent = new Intent(getApplicationContext(), ProgramActivity.class);
			// The training and schedule rows both open ProgramActivity and differ only in the
			// program file named in the extra; screen_id carries the row type.
			intent.putExtra("program.xml", "training.xml");
			intent.putExtra("screen_id", cd.getType());
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("schedule")) {
			Intent intent = new Intent(getApplicationContext(), ProgramActivity.class);
			intent.putExtra("program.xml", "program.xml");
			intent.putExtra("screen_id", cd.getType());
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("post")) {
			Intent intent = new Intent(getApplicationContext(), PostActivity.class);
			intent.putExtra("post.xml", "post.xml");
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("info")) {
			Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
			intent.putExtra("info.xml", "info.xml");
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("info_bar")) {
			Intent intent = new Intent(getApplicationContext(), InfoBarActivity.class);
			intent.putExtra("info.xml", "info.xml");
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("news")) {
			toogleActivity(new Intent(getApplicationContext(), NewsActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("share")) {
			Intent intent = new Intent(getApplicationContext(), ImageShareActivity.class);
			intent.putExtra("dk.jaldedex.extra_share_type", 200);
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("social")) {
			toogleActivity(new Intent(getApplicationContext(), SocialActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("media")) {
			toogleActivity(new Intent(getApplicationContext(), VideoActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("pace")) {
			toogleActivity(new Intent(getApplicationContext(), PaceActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("map")) {
			Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
			App.setSelectedEvent(null);
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("map_select")) {
			toogleActivity(new Intent(getApplicationContext(), MapBarActivity.class), cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("offline_map")) {
			Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
			intent.putExtra("enable_offline_map", true);
			toogleActivity(intent, cd.getTitle(), false);
		} else if (cd.getType().equalsIgnoreCase("browser")) {
			// The browser row opens the URL in an outside app through ACTION_VIEW without
			// toogleActivity, so this screen stays open; the log uses the URL's last path
			// component.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cd.getUrl())));
			logPageOpen(StringUtils.lastPathComponent(cd.getUrl()), cd.getType(), cd.getTitle());
		} else if (cd.getType().equalsIgnoreCase("webview")) {
			Intent openWebView = new Intent(getApplicationContext(), WebViewActivity.class);
			openWebView.putExtra("dk.jaldedex.title", cd.getTitle());
			openWebView.putExtra("dk.jaldedex.url_string", cd.getUrl());
			openWebView.putExtra("dk.jaldedex.config", cd.getExtra());
			toogleActivity(openWebView, cd.getTitle(), false);
			logPageOpen(StringUtils.lastPathComponent(cd.getUrl()), cd.getType(), cd.getTitle());
		} else if (cd.getType().equalsIgnoreCase("app_share")) {
			// Nothing is shared when details are empty; with a URL the text is details, CRLF, URL,
			// so details "Try it" and URL "u" give "Try it\r\nu".
			if (cd.getDetails().length() > 0) {
				Intent i = new Intent(Intent.ACTION_SEND);

				String txt = cd.getUrl() != null ? String.format("%s\r\n%s", cd.getDetails(), cd.getUrl())
						: cd.getDetails();

				i.setType("text/plain");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(Intent.EXTRA_SUBJECT, App.getStringRessource(R.string.app_name));
				i.putExtra(Intent.EXTRA_TEXT, txt);

				startActivity(Intent.createChooser(i, "Share to"));
			}
		} else if (cd.getType().equalsIgnoreCase("settings")) {
			// Settings open without the drawer extra and without finishing this screen.
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else if (cd.getType().equalsIgnoreCase("mail")) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			// The user field holds comma-separated recipients, so "a,b" gives two addresses; the
			// row's extra becomes the subject.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, cd.getUser().split(","));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, cd.getExtra());

			// Add debug info to mail body
			int versionCode = 0;
			// versionCode stays 0 when the package lookup fails, and the mail body then shows
			// Version: 0.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// html text
			String HTMLBody = String.format(
					"<br><br>------------------------------<br>Device: %s<br>API: %d<br>Version: %d<br>------------------------------<br><br>",
					Build.MODEL, Build.VERSION.SDK_INT, versionCode);
			// The same device, API and version block is sent as both HTML and plain text, so the
			// mail app can use either.
			emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, HTMLBody);

			// plain text
			String nonHTMLBody = String.format(
					"\n\n------------------------------\nDevice: %s\nAPI: %d\nVersion: %d\n------------------------------\n\n",
					Build.MODEL, Build.VERSION.SDK_INT, versionCode);
			emailIntent.putExtra(Intent.EXTRA_TEXT, nonHTMLBody);

			// A toast is shown instead of crashing if no activity can handle the chooser.
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}

		// Every row that gets past the null check is logged here, matched or not; type "news" is
		// logged as "sidebar_news".
		logElement(String.format("sidebar_%s", cd.getType()), cd.getTitle());
	}
}
