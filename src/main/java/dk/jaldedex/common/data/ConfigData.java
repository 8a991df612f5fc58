/*
 * Holds one app configuration: a version string, the app version and analytics setting, a date, a
 * set of content URLs and a list of ConfigEvent entries. It passes between Android components as a
 * Parcelable. The static getLatestConfig parses both the config bundled as a raw resource and any
 * config.xml saved in app-private storage with ConfigXMLHandler, then chooses which one to return.
 * On an app upgrade, or when the saved copy is not newer than the bundled one, deleteStoredConfig
 * removes the saved config and each cached file named by the constants here, and the "config"
 * preferences drop configVersion.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ConfigData implements Parcelable {
	
	/**
	 * Compared against the other copy's version in getLatestConfig, where a longer string counts
	 * as newer.
	 */
	private String version;
	private int appVersion;
	private int mainEvent;
	private int analyticsConfig;
	private Date date;
	
	private String imageUrl;
	private String mainUrl;
	private String sidebarUrl;
	private String trainingUrl;
	private String programUrl;
	private String newsUrl;
	private String socialUrl;
	private String photoUrl;
	private String shareUrl = "";
	private String postUrl;
	private String infoUrl;
	private String info2Url;
	private String info3Url;
	private String resultsUrl;
	private String videoUrl;
	private String mapUrl;
	private String routeUrl;
	private String overlayUrl;
	private String annotationsUrl;
	private String stafetUrl;
	/**
	 * This initializer also runs for the Parcel constructor, which skips the no-argument one, so
	 * readFromParcel always has a list to read into.
	 */
	private List<ConfigEvent> events = new ArrayList<ConfigEvent>();
	
	/**
	 * Name of the SharedPreferences file. getLatestConfig keeps the installed app's version code
	 * there under "appVersion" and removes "configVersion" whenever stored files are deleted.
	 */
	public static final String CONFIG_PREFS = "config";
	public static final String CONFIG_START_PAGE = "start_page";
	/**
	 * Name of the downloaded config in app-private storage. It and each file constant below are
	 * removed together by deleteStoredConfig.
	 */
	public static final String CONFIG_FILE = "config.xml";
	public static final String CONFIG_MAIN_FILE = "main.xml";
	public static final String CONFIG_INFO_FILE = "info.xml";
	public static final String CONFIG_INFO2_FILE = "info2.xml";
	public static final String CONFIG_INFO3_FILE = "info3.xml";
	public static final String CONFIG_NEWS_FILE = "news.xml";
	public static final String CONFIG_ROUTE_FILE = "route.csv";
	public static final String CONFIG_PHOTO_FILE = "photo.xml";
	public static final String CONFIG_SOCIAL_FILE = "social.xml";
	public static final String CONFIG_PROGRAM_FILE = "program.xml";
	public static final String CONFIG_TRAINING_FILE = "training.xml";
	public static final String CONFIG_MAP_FILE = "map.xml";
	public static final String CONFIG_VIDEO_FILE = "video.xml";
	public static final String CONFIG_ANNOTATIONS_FILE = "annotations.csv";
	public static final String CONFIG_STAFET_FILE = "stafet.csv";
	
	public static final String CONFIG_SHARE_FILE = "share.xml";
	public static final String CONFIG_POST_FILE = "post.xml";
	public static final String CONFIG_SIDEBAR_FILE = "sidebar.xml";
	public static final String CONFIG_EVENT_FILE = "event.xml";
	
	public static final String CONFIG_OVERLAY_FILE = "overlay.png";
	
	public ConfigData() {
		this.version = "";
		this.appVersion = 0;
		this.mainEvent = 0;
		this.analyticsConfig = 0;
		this.date = null;
		
		this.imageUrl = "";
		
		this.mainUrl = "";
		this.sidebarUrl = "";
		this.trainingUrl = "";
		this.programUrl = "";
		this.newsUrl = "";
		this.socialUrl = "";
		this.photoUrl = "";
		this.shareUrl = "";
		this.postUrl = "";
		this.infoUrl = "";
		this.info2Url = "";
		this.info3Url = "";
		this.resultsUrl = "";
		this.videoUrl = "";
		this.mapUrl = "";
		this.routeUrl = "";
		
		this.overlayUrl = "";
		this.annotationsUrl = "";
		this.stafetUrl = "";
		
		this.events = new ArrayList<ConfigEvent>();
	}
	
	public ConfigData(Parcel in) {
		readFromParcel(in);
	}
	
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	
	public int getAppVersion() { return this.appVersion; }
	public void setAppVersion(int appVersion) { this.appVersion = appVersion; }
	
	public int getAnalyticsConfig() { return this.analyticsConfig; }
	public void setAnalyticsConfig(int analyticsConfig) { 
		this.analyticsConfig = analyticsConfig;
		// Each call also passes the value to FIRAnalytics.setFIRConfig. readFromParcel sets the
		// field directly, so an unparcelled copy does not reapply it.
		FIRAnalytics.setFIRConfig(analyticsConfig);
	}
	
	public int getMainEvent() { return mainEvent; }
	public void setMainEvent(int mainEvent) { this.mainEvent = mainEvent; }
	
	public Date getDate() { return date; }
	@SuppressLint("SimpleDateFormat")
	public void setDate(String dateString) { 
		// The pattern has no zone, so the text is read in the formatter's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			this.date = sdf.parse(dateString);
        } catch (ParseException ex) {}
	}
	
	public String getImageUrl() { return this.imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	
	public String getMainUrl() { return mainUrl; }
	public void setMainUrl(String mainUrl) { this.mainUrl = mainUrl; }
	
	public String getSidebarUrl() { return sidebarUrl; }
	public void setSidebarUrl(String sidebarUrl) { this.sidebarUrl = sidebarUrl; }
	
	public String getProgramUrl() { return programUrl; }
	public void setProgramUrl(String programUrl) { this.programUrl = programUrl; }
	
	public String getTrainingUrl() { return trainingUrl; }
	public void setTrainingUrl(String trainingUrl) { this.trainingUrl = trainingUrl; }
	
	public String getNewsUrl() { return newsUrl; }
	public void setNewsUrl(String newsUrl) { this.newsUrl = newsUrl; }
	
	public String getSocialUrl() { return socialUrl; }
	public void setSocialUrl(String socialUrl) { this.socialUrl = socialUrl; }
	
	public String getPhotoUrl() { return photoUrl; }
	public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
	
	public String getShareUrl() { return shareUrl; }
	public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }
	
	public String getPostUrl() { return postUrl; }
	public void setPostUrl(String postUrl) { this.postUrl = postUrl; }
	
	public String getInfoUrl() { return infoUrl; }
	public void setInfoUrl(String infoUrl) { this.infoUrl = infoUrl; }
	
	public String getInfo2Url() { return info2Url; }
	public void setInfo2Url(String info2Url) { this.info2Url = info2Url; }

	public String getInfo3Url() { return this.info3Url; }
	public void setInfo3Url(String info3Url) { this.info3Url = info3Url; }
		
	public String getResultsUrl() { return resultsUrl; }
	public void setResultsUrl(String resultsUrl) { this.resultsUrl = resultsUrl; }
	
	public String getVideoUrl() { return videoUrl; }
	public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
	
	public String getMapUrl() { return mapUrl; }
	public void setMapUrl(String mapUrl) { this.mapUrl = mapUrl; }
	
	public String getOverlayUrl() { return overlayUrl; }
	public void setOverlayUrl(String overlayUrl) { this.overlayUrl = overlayUrl; }
	
	public String getRouteUrl() { return routeUrl; }
	public void setRouteUrl(String routeUrl) { this.routeUrl = routeUrl; }
	
	public String getAnnotationsUrl() { return annotationsUrl; }
	public void setAnnotationsUrl(String annotationsUrl) { this.annotationsUrl = annotationsUrl; }
	
	public String getStafetUrl() { return stafetUrl; }
	public void setStafetUrl(String stafetUrl) { this.stafetUrl = stafetUrl; }
	
	public void addEvent(ConfigEvent event) { 
		events.add(event);
	}
	public List<ConfigEvent> getEvents() { return events; }
	/**
	 * Returns the event with this id, or else the first event as a fallback. The result is null
	 * only when there are no events; with ids 4 and 7, asking for 9 returns event 4.
	 */
	public ConfigEvent getEventForId(int eventId) {
		ConfigEvent defaultEvent = null; 
		if (events.size() > 0) {
			defaultEvent = events.get(0);
			for (ConfigEvent event : events) {
				if (event.getEventId() == eventId) {
					defaultEvent = event;
					break;
				}
			}
		}
		return defaultEvent;
	}
	
	/**
	 * Linear scan for the smallest distance, starting from the first event. Only a strictly
	 * smaller distance replaces the current choice, so ties go to the earlier event. A null
	 * location returns the first event, and an empty list returns null.
	 */
	public ConfigEvent getClosestEvent(Location location) {
		ConfigEvent defaultEvent = null;
		if (events.size() > 0) {
			if (location != null) {
				defaultEvent = events.get(0);
				float distance = defaultEvent.getDistanceToLocation(location);
				for (ConfigEvent event : events) {
					// The distance is computed twice for a winning event: once to compare and once
					// to store.
					if (event.getDistanceToLocation(location) < distance) {
						distance = event.getDistanceToLocation(location);
						defaultEvent = event;
					}
				}
			}
			else {
				defaultEvent = events.get(0);
			}
		}
		return defaultEvent;
	}
	
	@Override
	public int describeContents() { return 0; }
	/**
	 * The order must match readFromParcel exactly. It differs from the field declarations, with
	 * analyticsConfig before mainEvent and overlayUrl before routeUrl.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(version);
		out.writeInt(appVersion);
		out.writeInt(analyticsConfig);
		out.writeInt(mainEvent);
		
		// writeValue records a type tag, so a null date and a set date both round-trip.
		out.writeValue(date);
		
		out.writeString(imageUrl);
		
		out.writeString(mainUrl);
		out.writeString(sidebarUrl);
		out.writeString(trainingUrl);
		out.writeString(programUrl);
		out.writeString(newsUrl);
		out.writeString(socialUrl);
		out.writeString(photoUrl);
		out.writeString(shareUrl);
		out.writeString(postUrl);
		out.writeString(infoUrl);
		out.writeString(info2Url);
		out.writeString(info3Url);
		out.writeString(resultsUrl);
		out.writeString(videoUrl);
		out.writeString(mapUrl);
		
		out.writeString(overlayUrl);
		out.writeString(routeUrl);
		out.writeString(annotationsUrl);
		out.writeString(stafetUrl);
		out.writeList(events);
	}
	
	private void readFromParcel(Parcel in) {
		version = in.readString();
		appVersion = in.readInt();
		analyticsConfig = in.readInt();
		mainEvent = in.readInt();
		
		// Reads the date back by the tag that writeValue wrote, giving null when none was set.
		date = (Date)in.readValue(Date.class.getClassLoader());
		
		imageUrl = in.readString();
		
		mainUrl = in.readString();
		sidebarUrl = in.readString();
		trainingUrl = in.readString();
		programUrl = in.readString();
		newsUrl = in.readString();
		socialUrl = in.readString();
		photoUrl = in.readString();
		shareUrl = in.readString();
		postUrl = in.readString();
		infoUrl = in.readString();
		info2Url = in.readString();
		info3Url = in.readString();
		resultsUrl = in.readString();
		videoUrl = in.readString();
		mapUrl = in.readString();
		
		overlayUrl = in.readString();
		routeUrl = in.readString();
		annotationsUrl = in.readString();
		stafetUrl = in.readString();
		// readList appends to the list that the field initializer created.
		in.readList(events,ConfigEvent.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<ConfigData> CREATOR = new Parcelable.Creator<ConfigData>() {
		public ConfigData createFromParcel(Parcel in) {
			return new ConfigData(in);
		}
		public ConfigData[] newArray(int size) {
			return new ConfigData[size];
		}
	};
	 
	/**
	 * Opens a file from app-private storage. It returns null when the file is missing, after
	 * logging it, and the caller must close the stream it gets.
	 */
	public static BufferedInputStream getConfigFile(Context context, String fileName) {
		BufferedInputStream bis = null;
		
		try {
			FileInputStream fis;
			fis = context.openFileInput(fileName);
			bis = new BufferedInputStream(fis);
		} catch (FileNotFoundException e) {
			Log.d("DEBUG",e.toString());
		}
		
		return bis;
	}
	
	/**
	 * Parses the bundled raw config, then any stored config.xml, and returns the stored one only
	 * when its version is newer than the bundled version.
	 */
	public static ConfigData getLatestConfig(Context context) {
		ConfigData configData = null; 
		ConfigData storedConfigData = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ConfigXMLHandler configXMLHandler = new ConfigXMLHandler();
			xr.setContentHandler(configXMLHandler);
			// The bundled config is closed in the finally block even if parsing fails. Any failure
			// here leaves configData null.
			InputStream is = context.getResources().openRawResource(R.raw.config);
			try {
				xr.parse(new InputSource(is));
			} finally {
				is.close();
			}
			configData = configXMLHandler.getConfigData();
        } catch (Exception e) {
           System.out.println(e);
        }
		
		try {
			// The saved copy is optional. storedConfigData is set only after a full parse, and the
			// stream is closed either way.
			BufferedInputStream bis = ConfigData.getConfigFile(context, CONFIG_FILE);
			if (bis != null) {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					ConfigXMLHandler configXMLHandler = new ConfigXMLHandler();
					xr.setContentHandler(configXMLHandler);
					xr.parse(new InputSource(bis));
					storedConfigData = configXMLHandler.getConfigData(); 
				} finally {
					bis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		PackageManager m = context.getPackageManager();
		try {
			PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
			int appVersion = p.versionCode;
			
			SharedPreferences prefs = context.getSharedPreferences(ConfigData.CONFIG_PREFS, 0);
			// With no saved value the default is 0, so on the first run any positive version code
			// counts as an upgrade.
			int storedAppVersion = prefs.getInt("appVersion", 0);
			// After an upgrade, for example from saved 12 to installed 13, every stored file is
			// deleted and the saved copy is discarded, so the bundled config of the new build is
			// used. The new version code is then saved so the wipe happens once per upgrade.
			if (appVersion > storedAppVersion) {
				ConfigData.deleteStoredConfig(context);
				storedConfigData = null;
				
				Editor editor = prefs.edit();
				editor.putInt("appVersion", appVersion);
				editor.remove("configVersion");
				editor.commit();
			}
			
		} catch (NameNotFoundException e) {
			System.out.println(e);
		}
			
		// Without a usable saved copy, the bundled config is returned as it is.
		if (storedConfigData == null) {
			return configData;
		}
		else {
			// Versions are whole numbers: a longer one is larger, so "10" is newer than "9", and
			// those of the same length compare as strings.
			String version = configData.getVersion(), storedVersion = storedConfigData.getVersion();
			// Bundled "9" against saved "10" returns the saved copy by length, and "12" against
			// "13" returns it by string order. Equal versions fall to the else branch.
			if (version.length() < storedVersion.length()
					|| (version.length() == storedVersion.length() && version.compareTo(storedVersion) < 0)) {
				return storedConfigData;
			}
			else {
				// A saved copy that is equal or older is deleted together with every cached file,
				// and configVersion is forgotten, so only the bundled config stays in use.
				ConfigData.deleteStoredConfig(context);
				Editor editor = context.getSharedPreferences(ConfigData.CONFIG_PREFS, 0).edit();
				editor.remove("configVersion");
				editor.commit();
				return configData;
			}
		}
	}
	
	/**
	 * Removes the file named by each file constant of this class. Context.deleteFile returns false
	 * for a file that does not exist, so missing files do not stop the sequence.
	 */
	private static void deleteStoredConfig(Context context) {
		context.deleteFile(CONFIG_FILE);
		
		context.deleteFile(CONFIG_EVENT_FILE);
		context.deleteFile(CONFIG_MAIN_FILE);
		context.deleteFile(CONFIG_PHOTO_FILE);
		context.deleteFile(CONFIG_OVERLAY_FILE);
		context.deleteFile(CONFIG_SIDEBAR_FILE);
		context.deleteFile(CONFIG_TRAINING_FILE);
		context.deleteFile(CONFIG_PROGRAM_FILE);
		context.deleteFile(CONFIG_POST_FILE);
		context.deleteFile(CONFIG_INFO_FILE);
		context.deleteFile(CONFIG_INFO2_FILE);
		context.deleteFile(CONFIG_INFO3_FILE);
		context.deleteFile(CONFIG_NEWS_FILE);
		context.deleteFile(CONFIG_SOCIAL_FILE);
		context.deleteFile(CONFIG_SHARE_FILE);
		context.deleteFile(CONFIG_VIDEO_FILE);
		context.deleteFile(CONFIG_MAP_FILE);
		
		context.deleteFile(CONFIG_ANNOTATIONS_FILE);
		context.deleteFile(CONFIG_STAFET_FILE);
		context.deleteFile(CONFIG_ROUTE_FILE);
	}
}
