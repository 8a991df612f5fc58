/*
 * Pages through the photos of a social stream, one page per record, loading each record's picture
 * URL into a TouchImageView through ImageLoader. instantiateItem inflates the page, attaches it
 * and returns its root as the page key. isViewFromObject matches that key by identity, and
 * destroyItem detaches it again.
 */
package dk.jaldedex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.SocialRecord;
import dk.jaldedex.common.data.SocialStream;
import dk.jaldedex.common.objects.TouchImageView;
import dk.jaldedex.lib.R;

public class PhotoSetBrowserAdapter extends PagerAdapter {
	private Activity mActivity;
	private SocialStream mPhotoData;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	/**
	 * Overwritten by every instantiateItem call, so it refers only to the most recently created
	 * page.
	 */
	private TouchImageView mImageView;
	
	public PhotoSetBrowserAdapter(Activity activity, SocialStream photoData, boolean enableDiskCache) {
		mActivity = activity;
		mPhotoData = photoData;
        mImageLoader = new ImageLoader(activity.getApplicationContext(), R.drawable.social_default, false, enableDiskCache);
	}
	 
	@Override
	public int getCount() {
		return mPhotoData.getStream().size();
	}
 
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The cast requires the page layout's root to be a RelativeLayout, which destroyItem also
		// assumes.
		return (view == (RelativeLayout) object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View imgLayout = mInflater.inflate(R.layout.photoset_browser_page, container, false);
 
		mImageView = (TouchImageView) imgLayout.findViewById(R.id.imgDisplay);

		SocialRecord photo = (SocialRecord) mPhotoData.getStream().get(position);
		mImageLoader.DisplayImage(photo.getPictureUrl(), mImageView);
		((ViewPager) container).addView(imgLayout);
 
		return imgLayout;
	}
 
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
