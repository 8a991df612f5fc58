/*
 * Loads one social feed in the background for a SocialActivity and hands it to the loader
 * framework as a SocialStream. loadInBackground reads the type of row 0 of the ContentSection and
 * sends the work to one reader per network. Each reader builds its request from row 0's url,
 * fetches it (through downloadUrl for the JSON feeds, through twitter4j for Twitter) and maps each
 * item to a SocialRecord. The last delivered stream is cached in mSocialData, so a restart
 * delivers it again without reloading. Readers catch their own errors and return whatever records
 * they collected; most of them also show a parser-error dialog through the current activity.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import dk.jaldedex.common.activities.NoticeDialogFragment;
import dk.jaldedex.common.activities.SocialActivity;
import dk.jaldedex.common.helpers.FIRConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class SocialDataLoader extends android.support.v4.content.AsyncTaskLoader<SocialStream> {

    final PackageManager mPm;
	/**
	 * Set by the constructor's cast, so the Context passed in must be a SocialActivity or
	 * construction throws ClassCastException; it serves the connectivity check and the dialogs.
	 */
	SocialActivity mContext;
    /**
     * Holds the last result passed to deliverResult; it is null until the first load and again
     * after reset, and onStartLoading uses it to decide whether a load is needed.
     */
    SocialStream mSocialData;		
    /**
     * Only row 0 is read: its type picks the reader, and its url, encoding, user, thumb and
     * blocked values shape the request and the records.
     */
    ContentSection mConfig;
	
    public SocialDataLoader(Context context, ContentSection cs) {
        super(context);
        mPm = getContext().getPackageManager();
        mContext = (SocialActivity) context;
        mConfig = cs;
    }

    /**
     * The loader outlives a rotation; the new screen hands itself in, so the old one is let go and
     * dialogs go through the screen that is shown.
     */
    public void setContext(SocialActivity context) {
        mContext = context;
    }
    
    @Override
    public SocialStream loadInBackground() {
    	
    	// Returns null when offline and also when row 0's type matches none of the five names; the
    	// comparison is case-sensitive, so "Twitter" also ends in null.
    	if (mContext.isConnected()) 
    	{
	    	if(mConfig.getRow(0).getType().equals("facebook")) 
	    	{
	    		return readFBStream();
	    	}
	    	if(mConfig.getRow(0).getType().equals("twitter")) 
	    	{
	    		return readTwitterStream();
	    	}
	    	if(mConfig.getRow(0).getType().equals("instagram")) 
	    	{
	    		return readInstagramStream();
	    	}
	    	if(mConfig.getRow(0).getType().equals("youtube")) 
	    	{
	    		return readYouTubeStream();
	    	}
	    	if(mConfig.getRow(0).getType().equals("flickr")) 
	    	{
	    		return readFlickrStream();
	    	}
    	}
    	
        return null;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(SocialStream data) {
        if (isReset() && data != null) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            onReleaseResources(data);
            return;
        }
        // The previous stream is released only after the new one is stored and, if started,
        // delivered.
        SocialStream oldData = mSocialData;
        mSocialData = data;
        
        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mSocialData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mSocialData);
        }

        if (takeContentChanged() || mSocialData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }
    
    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A load that finishes after cancelLoad arrives here instead of at deliverResult, so its
     * stream is released and never cached.
     */
    @Override public void onCanceled(SocialStream data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mSocialData != null) {
            onReleaseResources(mSocialData);
            mSocialData = null;
        }
    }
    
    protected void onReleaseResources(SocialStream data) {
        // Nothing to release.
    }
    
    /**
     * Returns "" when the status is not 200 or the connection fails. The callers' JSON parsing
     * then throws, which their outer catch handles. Lines are joined with "\n" whatever the server
     * used, and utf-8 is used unless row 0 configures an encoding.
     */
    private String downloadUrl(URL url) throws IOException {
    	String result = "";

        InputStream in = null;
        HttpURLConnection urlConnection = null;
		try 
    	{
    		urlConnection = (HttpURLConnection) url.openConnection();
			// Connecting and reading each time out after 10000 ms; a connect timeout is caught
			// just below and a read timeout in the reading block, and either way the result stays
			// empty.
			urlConnection.setReadTimeout(10000);
		    urlConnection.setConnectTimeout(10000);
		    urlConnection.setRequestMethod("GET");
		    urlConnection.setDoInput(true);
		    urlConnection.setUseCaches(true);
		    urlConnection.connect();

		    int mStatusCode = urlConnection.getResponseCode();
            if (mStatusCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
              }
	            	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if( in !=null)
        {
	    	try 
	    	{
	    		String encoding = "utf-8";
	    		
	    		// An empty encoding string in row 0 keeps utf-8; an unknown encoding name makes
	    		// InputStreamReader throw, which is logged and leaves the result empty.
	    		if(mConfig.getRow(0).getEncoding().length()>0) {
	    			encoding = mConfig.getRow(0).getEncoding();
	    		}
	    		
	    		// The 8 only sizes the reader's internal buffer; readLine still returns whole
	    		// lines.
	    		BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, encoding), 8);
	    		StringBuilder responseStrBuilder = new StringBuilder();
	    		String inputStr;
	    		while ((inputStr = streamReader.readLine()) != null)
	    		    responseStrBuilder.append(inputStr + "\n");
	    		
	    		in.close();
	    		result = responseStrBuilder.toString();
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e("StringBuilding & BufferedReader", "Error converting result "+e.toString());
	    	}
	    	finally
	    	{
	    		try { in.close(); } catch (IOException e) { }
	    	}
        }
		
        // The connection is disconnected only after the body has been read into the builder.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
		
        return result;
    }
    
    @SuppressLint("SimpleDateFormat") 
    private SocialStream readFBStream() {
    	
    	SocialStream socialStream = new SocialStream(SocialStream.STREAM_TYPE_FB);
    	try {
    		//Encode the entire URL, replace the key placeholder with the configured key and decode the URL delimiters again
    		String urlstr = URLEncoder.encode(mConfig.getRow(0).getUrl(), "utf-8")
    				.replace("FBK", FIRConfig.getKeyValue("BL_FBK_URL"))
    				.replaceAll("%3A", ":")
    				.replaceAll("%2F", "/")
    				.replaceAll("%3F", "?")
    				.replaceAll("%3D", "=")
    				.replaceAll("%26", "&")
    				.replaceAll("%25", "%")
    				.replaceAll("%40", "@");
    		
    		// Because %25 is turned back into % only after the other codes, an escape already in
    		// the configured URL survives: "a%3Ab" encodes to "a%253Ab", which no earlier replace
    		// matches, and ends as "a%3Ab" again. Characters other than the listed delimiters stay
    		// encoded, and a space stays as "+".
    		URL url = new URL(urlstr);
    				
    		Log.d("DEBUG", "Loading FB stream: "+mConfig.getRow(0).getUrl());
    		// An empty response makes the JSONObject constructor throw, so a failed download ends
    		// in the outer catch with an empty stream and the parser-error dialog.
    		String response = downloadUrl(url);

    		JSONArray posts = new JSONObject(response).getJSONArray("data");
			// One formatter serves every post; a date that fails to parse throws inside the
			// per-post try and drops only that post.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
			
			for (int i = 0; i < posts.length(); i++) {
		    	  JSONObject post = posts.getJSONObject(i);
		    	  
		    	  SocialRecord sr = new SocialRecord(SocialStream.STREAM_TYPE_FB);
		    	  
		    	  try {
		    	  
					// Posts whose message is missing, null or empty are skipped silently, without
					// reaching the inner catch.
					if(post.has("message") && !post.isNull("message")) 
					{
						sr.setMessage(post.getString("message"));
					
						if(sr.getMessage().length()>0) 
						{
							sr.setPubDate(sdf.parse(post.getString("created_time")));
							sr.setPostId(post.getString("id"));
							
							// With a from object, the author, profile id and picture come from the
							// post's sender; without one, they fall back to row 0's user and
							// thumb, and the profile id stays unset.
							if(post.has("from")) {
								JSONObject from = post.getJSONObject("from");
								sr.setAuther(from.getString("name"));
								sr.setProfileId(from.getString("id"));
								sr.setProfilePicUrl(String.format("https://graph.facebook.com/%s/picture?type=normal&height=102&width=102", sr.getProfileId()));
							}
							else
							{
								sr.setAuther(mConfig.getRow(0).getUser());
								sr.setProfilePicUrl(mConfig.getRow(0).getThumb());
							}
							
							// The link is built from row 0's user, not from the sender, so each
							// added post links under the configured page.
							sr.setLink(String.format("https://www.facebook.com/%s/posts/%s", mConfig.getRow(0).getUser(), sr.getPostId()));
							
							// For photo posts the Graph picture of object_id is the main image and
							// full_picture becomes the alternate; other posts use full_picture, if
							// present, as the main image.
							if(post.has("type") && post.getString("type").equalsIgnoreCase("photo")) 
							{
								sr.setPictureId(post.getString("object_id"));
								sr.setPictureUrl(String.format("https://graph.facebook.com/%s/picture",sr.getPictureId()));

								if(post.has("full_picture")) 
								{
									sr.setAltPictureUrl(post.getString("full_picture"));
								}
							}
							else
							{
								if(post.has("full_picture")) 
								{
									sr.setPictureUrl(post.getString("full_picture"));
								}	
							}
							
							Log.d("DEBUG", "PictureUrl: "+sr.getPictureUrl());
							Log.d("DEBUG", "AltPictureUrl: "+sr.getAltPictureUrl());
							
							socialStream.addStreamRecord(sr);
						}
					}
		    	  }
		    	  catch(Exception e) {
		    		  Log.d("DEBUG", "Error parsing JSONObject for FB");
		    	  }
			}
    	} 
    	catch (Exception e) 
    	{
    		Log.d("DEBUG", "Error loading FB stream");
    		e.printStackTrace();
    		// Reached for failures outside the per-post try, such as in the URL, the download, the
    		// top-level JSON or fetching one post object; records added before the failure are
    		// still returned.
    		NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.SOCIAL_DIALOG_PARSER_ERROR);
    	}
    	
    	return socialStream;
    }
    
    private SocialStream readInstagramStream() {

    	SocialStream socialStream = new SocialStream(SocialStream.STREAM_TYPE_INSTAGRAM);
    	try {
    		String urlstr = URLEncoder.encode(mConfig.getRow(0).getUrl(), "utf-8")
    						.replace("INK", FIRConfig.getKeyValue("BL_INK_URL"))
    						.replaceAll("%3A", ":")
    			    		.replaceAll("%2F", "/")
    			    		.replaceAll("%3F", "?")
    			    		.replaceAll("%3D", "=")
    			    		.replaceAll("%26", "&")
    			    		.replaceAll("%25", "%")
    			    		.replaceAll("%40", "@");
    		
    		// The URL is built as in readFBStream, with the INK token replaced instead.
    		URL url = new URL(urlstr);
    		Log.d("DEBUG", "Loading Instagram stream: "+mConfig.getRow(0).getUrl());
    		String response = downloadUrl(url);

	    	JSONArray posts = new JSONObject(response).getJSONArray("data");
	    	
			for (int i = 0; i < posts.length(); i++) {

		    	  JSONObject post = posts.getJSONObject(i);
		    	  
				SocialRecord sr = new SocialRecord(SocialStream.STREAM_TYPE_INSTAGRAM);
				
				// Posts without a non-null caption are skipped, because the caption supplies both
				// the message and the picture id.
				if(post.has("caption") && !post.isNull("caption")) {
				
					try {
						JSONObject caption = post.getJSONObject("caption");
						sr.setMessage(caption.getString("text"));
						sr.setPictureId(caption.getString("id"));
						// created_time is in seconds and Date wants milliseconds; the long operand
						// keeps the product in long, so 1500000000 becomes 1500000000000.
						long itemCreatedTime = 1000 * post.getLong("created_time");
						sr.setPubDate(new Date(itemCreatedTime));
						sr.setPostId(post.getString("id"));
						sr.setLink(post.getString("link"));
						
						JSONObject user = post.getJSONObject("user");
						sr.setAuther(user.getString("full_name"));
						sr.setScreenName(user.getString("username"));
						sr.setProfilePicUrl(user.getString("profile_picture"));
						
						// low_resolution becomes the main picture and standard_resolution the
						// alternate; a missing images entry throws and the inner catch drops the
						// post.
						sr.setPictureUrl(post.getJSONObject("images").getJSONObject("low_resolution").getString("url"));
						sr.setAltPictureUrl(post.getJSONObject("images").getJSONObject("standard_resolution").getString("url"));
						
						boolean hideData = false; 
						// Blocked is a comma-separated list checked entry by entry: an exact match
						// on the profile id, or a substring of the lower-cased author name or
						// screen name. With "spam,bot", a post whose screen name is "dailyspam" is
						// hidden.
						if(mConfig.getRow(0).getBlocked().length()>0) 
						{
							String[] blocked= mConfig.getRow(0).getBlocked().split(",");
							
							for (String block : blocked) {
							
								if(block.equals(sr.getProfileId()) || sr.getAuther().toLowerCase().contains(block) || sr.getScreenName().toLowerCase().contains(block) ) {
									hideData = true;
									break;
								}
							}
						}
						
						if(hideData==false) {
							socialStream.addStreamRecord(sr);
						}
					}
			    	catch(Exception e) {
			    		Log.d("DEBUG", "Error parsing JSONObject for Instagrem");
					}
				}
			}
    	}
    	catch (Exception e) {
    		Log.d("DEBUG", "Error loading Instagram stream");
    		e.printStackTrace();
    		NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.SOCIAL_DIALOG_PARSER_ERROR);
    	}
    	
    	return socialStream;
    }
    
    private SocialStream readTwitterStream() {
    	
    	SocialStream socialStream = new SocialStream(SocialStream.STREAM_TYPE_TWITTER);
    	try{
    		ConfigurationBuilder cb = new ConfigurationBuilder();
    		// Application-only auth needs just the consumer key and secret; getOAuth2Token has to
    		// run before search so that the search request has a bearer token.
    		cb.setApplicationOnlyAuthEnabled(true);
    		cb.setOAuthConsumerKey(FIRConfig.getKeyValue("BL_TWK_URL"));
    		cb.setOAuthConsumerSecret(FIRConfig.getKeyValue("BL_TWS_URL"));
    		 
    		Twitter twitter = new TwitterFactory(cb.build()).getInstance();
    		twitter.getOAuth2Token();
    				
    		// Here row 0's url holds a search expression rather than a URL; appending " -RT" asks
    		// the search to leave out retweets.
    		Query query = new Query(mConfig.getRow(0).getUrl().concat(" -RT"));
  			QueryResult result = twitter.search(query);
  			Log.d("DEBUG", "Searching Twitter for query: "+query.getQuery());
  			
  			String screenName = mConfig.getRow(0).getUrl().replace("#", "").replace("@", "");
  			
  	    	// Only the tweets returned by this one search are read; no further page is requested.
  	    	for (twitter4j.Status tweet : result.getTweets()) 
  	    	{
  	    		SocialRecord sr = new SocialRecord(SocialStream.STREAM_TYPE_TWITTER);
  	    		sr.setMessage(tweet.getText());
  	    		
  	    		if(sr.getMessage().length()>0) 
  	    		{
  	    			sr.setPubDate(tweet.getCreatedAt());
  	    			sr.setPostId(Long.toString(tweet.getId()));
  	    			sr.setProfileId(Long.toString(tweet.getUser().getId()));
  	    			sr.setAuther(tweet.getUser().getName());
  	    			sr.setScreenName(tweet.getUser().getScreenName());
  	    			sr.setProfilePicUrl(tweet.getUser().getProfileImageURL());

  	    			// When a tweet carries several photos, each one overwrites the previous, so
  	    			// the last photo is kept.
  	    			for(MediaEntity me : tweet.getMediaEntities()) 
  	    			{
  	    				if(me.getType().equalsIgnoreCase("photo")) 
  	    				{
  	    					sr.setPictureId(Long.toString(me.getId()));
  	    					sr.setPictureUrl(me.getMediaURL());
  	    				}
  	    			}
  	    			
  	    			sr.setLink(String.format("https://twitter.com/%s/statuses/%s", screenName, sr.getPostId()));
  	    			
  	    			boolean hideData = false; 
					// Same blocked-list rule as the Instagram reader; here the profile id is the
					// numeric user id, so an id entry hides exactly that account.
					if(mConfig.getRow(0).getBlocked().length()>0) 
					{
						String[] blocked= mConfig.getRow(0).getBlocked().split(",");
						
						for (String block : blocked) {
						
							if(block.equals(sr.getProfileId()) || sr.getAuther().toLowerCase().contains(block) || sr.getScreenName().toLowerCase().contains(block) ) {
								hideData = true;
								break;
							}
						}
					}
					
					if(hideData==false) {
						socialStream.addStreamRecord(sr);
					}
  	    		}
  	    	}
    	}
    	catch (Exception e) {
    		Log.d("DEBUG", "Error searching Twitter");
    		e.printStackTrace();
    		// There is no per-tweet try, so an exception on one tweet ends the loop here; records
    		// already added are still returned.
    		NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.SOCIAL_DIALOG_PARSER_ERROR);
    	}
    	
    	return socialStream;
    }

    @SuppressLint("SimpleDateFormat") 
    private SocialStream readYouTubeStream() {

        SocialStream socialStream = new SocialStream(SocialStream.STREAM_TYPE_YOUTUBE);
    	try {
    		// The URL is built as in readFBStream, with the YTK token replaced instead.
    		String urlstr = URLEncoder.encode(mConfig.getRow(0).getUrl(), "utf-8")
    				.replace("YTK", FIRConfig.getKeyValue("BL_YTK_URL"))
    				.replaceAll("%3A", ":")
    	    		.replaceAll("%2F", "/")
    	    		.replaceAll("%3F", "?")
    	    		.replaceAll("%3D", "=")
    	    		.replaceAll("%26", "&")
    	    		.replaceAll("%25", "%")
    	    		.replaceAll("%40", "@");
    		
    		URL url = new URL(urlstr);
    		Log.d("DEBUG", "Loading YouTube stream: "+mConfig.getRow(0).getUrl());
    		String response = downloadUrl(url);
    		
            JSONArray posts = new JSONObject(response).getJSONArray("items");
			// The pattern has no zone, so the time is read as UTC and any
			// trailing zone text is ignored. A value without the ".SSS" part fails to parse, and
			// that item is dropped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
	    	for (int i = 0; i < posts.length(); i++) {
		    	  JSONObject post = posts.getJSONObject(i);
		    	  
		    	  SocialRecord sr = new SocialRecord(SocialStream.STREAM_TYPE_YOUTUBE);
		    	  
					// Items without a non-null snippet are skipped, since the title, text, author
					// and date all come from it.
					if(post.has("snippet") && !post.isNull("snippet")) {
					
						try 
						{
							JSONObject snippet = post.getJSONObject("snippet");
							sr.setTitle(snippet.getString("title"));
							sr.setMessage(snippet.getString("description"));
							sr.setAuther(snippet.getString("channelTitle"));
							sr.setPubDate(sdf.parse(snippet.getString("publishedAt")));
							
							// Items that have snippet.resourceId take videoId from it; others read
							// it from the item's id object, and an item with neither throws and is
							// dropped.
							if(snippet.has("resourceId")) {
								JSONObject resourceId = snippet.getJSONObject("resourceId");
								sr.setPostId(resourceId.getString("videoId"));
							}
							else
							{
								JSONObject id = post.getJSONObject("id");
								sr.setPostId(id.getString("videoId"));
							}
							
							sr.setLink(String.format("https://www.youtube.com/watch?v=%s", sr.getPostId()));
							// The medium thumbnail is required; an item without it is dropped by
							// the inner catch.
							sr.setPictureUrl(snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url"));

							sr.setProfilePicUrl(mConfig.getRow(0).getThumb());
							socialStream.addStreamRecord(sr);
				    	}
				    	catch(Exception e) {
				    		Log.d("DEBUG", "Error parsing JSONObject for Youtube");
						}
					}
			}
    	}
    	catch (Exception e) {
    		// Unlike the other readers, this one only logs a failure and shows no dialog.
    		Log.d("DEBUG", "Error loading YouTube stream");
    		e.printStackTrace();
    	}
    	
    	return socialStream;
    }

    private SocialStream readFlickrStream() {
    	SocialStream socialStream = new SocialStream(SocialStream.STREAM_TYPE_FLICKR);
    	
		try {
    		String urlstr = URLEncoder.encode(mConfig.getRow(0).getUrl(), "utf-8")
    				.replace("FLK", FIRConfig.getKeyValue("BL_FLK_URL"))
					.replaceAll("%3A", ":")
		    		.replaceAll("%2F", "/")
		    		.replaceAll("%3F", "?")
		    		.replaceAll("%3D", "=")
		    		.replaceAll("%26", "&")
		    		.replaceAll("%25", "%")
		    		.replaceAll("%40", "@");
    		
    		URL url = new URL(urlstr);
    		Log.d("DEBUG", "Loading Flickr stream: "+mConfig.getRow(0).getUrl());
    		String response = downloadUrl(url);
    		
    		// collections.collection is a list of groups, each with a set list; each set becomes
    		// one record that carries its group's title as author.
    		JSONArray posts = new JSONObject(response).getJSONObject("collections").getJSONArray("collection");

	    	for (int i = 0; i < posts.length(); i++) 
	    	{
	    		JSONObject post = posts.getJSONObject(i);
	      	  
		    	// This read sits outside the per-set try, so a group without a set array ends the
		    	// whole loop in the outer catch; records added earlier are kept.
		    	JSONArray sets = post.getJSONArray("set");
		    	
				for (int j = 0; j < sets.length(); j++) {
					
					JSONObject set = sets.getJSONObject(j);
					
					try 
					{
				    	SocialRecord sr = new SocialRecord(SocialStream.STREAM_TYPE_FLICKR);
				    	sr.setAuther(post.getString("title"));
				    	sr.setTitle(set.getString("title"));
				    	sr.setMessage(set.getString("description"));
				    	sr.setPostId(set.getString("id"));
				    	sr.setProfilePicUrl(mConfig.getRow(0).getThumb());
				    	// The sets give no date here, so each one gets the epoch, time 0, as its
				    	// publication date.
				    	sr.setPubDate(new Date(0L));
						socialStream.addStreamRecord(sr);
			    	}
			    	catch(Exception e) {
			    		Log.d("DEBUG", "Error parsing JSONObject for Flickr");
					}
				}
	    	}
		} 
		catch (Exception e) 
		{
    		Log.d("DEBUG", "Error loading FLickr stream");
    		e.printStackTrace();
    		NoticeDialogFragment.showDialog(mContext.getSupportFragmentManager(), NoticeDialogFragment.SOCIAL_DIALOG_PARSER_ERROR);
		}
    	
    	return socialStream;
    }
}
