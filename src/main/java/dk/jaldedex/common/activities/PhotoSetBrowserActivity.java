/*
 * Pages full-screen through a photo stream passed by intent, starting at the requested position.
 * When the intent also carries a share message, a share button appears. Pressing it decodes the
 * current photo from the file cache, re-encodes it as a JPEG cache file and offers it through the
 * system share chooser together with the message. The close button finishes the activity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import dk.jaldedex.common.adapters.PhotoSetBrowserAdapter;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.common.helpers.FileCache;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PhotoSetBrowserActivity extends BaseDrawerActivity {
	
	public static final String EXTRA_PHOTOSET_DATA = "dk.jaldedex.photoset_data";
	public static final String EXTRA_PHOTOSET_POS = "dk.jaldedex.photoset_pos";
	public static final String EXTRA_PHOTOSET_MESSAGE = "dk.jaldedex.photoset_message";
	
	private PhotoSetBrowserAdapter mAdapter;
	private SocialStream mPhotoData;
	private FileCache mFileCache;
	/**
	 * Replaced in onCreate by the intent extra, which is null when absent; null hides the share
	 * button and tells the adapter that sharing is off.
	 */
	private String mShareMessage = "Hej";
	private int mPos;
	private ViewPager mViewPager;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
	  
		setContentView(R.layout.photoset_browser);
		
		// Hiding the action bar leaves the whole screen to the pager.
		getSupportActionBar().hide();
		
		// Extract information about photoset
    	try {
    		Intent intent = getIntent();
    		mPhotoData = intent.getParcelableExtra(EXTRA_PHOTOSET_DATA);
       		mShareMessage = intent.getStringExtra(EXTRA_PHOTOSET_MESSAGE);
       		mPos = intent.getIntExtra(EXTRA_PHOTOSET_POS, 0);
       		// The third argument is true only when a share message was passed.
       		mAdapter = new PhotoSetBrowserAdapter(this, mPhotoData, (mShareMessage != null));

            // Setup view pager
        	mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(mPos);    		
    	} catch(Exception e) {
    		System.out.println(e);
    	}
    	
    	// Hook up file cache for share
    	mFileCache = new FileCache(this);
    	
    	Button btnShare = (Button)findViewById(R.id.btnShare);
    	if (mShareMessage != null) {
    		btnShare.setVisibility(View.VISIBLE);
    		btnShare.setOnClickListener(new View.OnClickListener() {
    	    	public void onClick (View v)
    	    	{
      			   int pos = mViewPager.getCurrentItem();
      			   // Guards against a pager position past the end of the stream.
      			   if (pos >= mPhotoData.getStream().size()) return;

      			   SocialRecord record = (SocialRecord) mPhotoData.getStream().get(pos);
                   try {
                   	   // Share the picture
                   	   File photo = mFileCache.getFile(record.getPictureUrl(), true);
	                   FileInputStream in = new FileInputStream(photo);
	                   Bitmap bb;
	                   try {
	                       // The bitmap is decoded fully before the stream is closed in finally,
	                       // whatever the outcome.
	                       bb = BitmapFactory.decodeStream(in, null, null);
	                   } finally {
	                       try { in.close(); } catch (IOException ignored) { }
	                   }
	                   // A fixed file name is used, so each share overwrites the previous file,
	                   // and the URI points at that file.
	                   FileUtils.writeImageToCache(bb, "photo_share.jpg", Bitmap.CompressFormat.JPEG);
	                   Uri uri = FileUtils.getCachedFileUri("photo_share.jpg");
      	    		
	                   // Setup share intent
	                   Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                   shareIntent.setType("image/*");
	                   shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	                   shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
	                   // Add message
	           	       shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
	           	       // The app name goes in as the subject and the passed message as the text.
	           	       shareIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage);

	           	       // Trigger actual share in android system
	                   startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_share_label)));
	               } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
	               } catch (FileNotFoundException e) {
					e.printStackTrace();
    	    	}
            }
    		});
    	}
    	
    	Button btnClose = (Button)findViewById(R.id.btnClose);
    	btnClose.setOnClickListener(new View.OnClickListener() {
	    	public void onClick (View v) {
	    		// Closes the browser with the default transition, without the fade used elsewhere.
	    		finish();
            }
    	});
    }
}
