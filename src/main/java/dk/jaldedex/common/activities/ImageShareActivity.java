package dk.jaldedex.common.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ConfigData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLanguage;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.ContentXMLHandler;
import dk.jaldedex.common.data.EventData;
import dk.jaldedex.common.data.Results;
import dk.jaldedex.common.data.Runner;
import dk.jaldedex.common.data.SimpleImageDownloader;
import dk.jaldedex.common.helpers.FileUtils;
import dk.jaldedex.lib.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Composes a picture and shares it. With a participant it is a result card (name, event, time and
 * rank) drawn over the participant's photo when there is one; otherwise (the drawer's share row
 * with share type 200, the social menu) it is the app's share logo.
 */
public class ImageShareActivity extends BaseDrawerActivity {

	private static final String SHARE_FILE_NAME = "image_share.jpg";
	private static final int CARD_SIZE = 1080;
	private static final int CARD_MARGIN = 60;

	private ImageView mImageView;
	private Bitmap mShareImage;
	private Runner mRunner;
	private EventData mEvent;
	private String mShareMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_share);
		setDefaultTitle(R.string.share_share_label);

		mImageView = (ImageView) findViewById(R.id.share_image);

		mRunner = getIntent().getParcelableExtra(Runner.EXTRA_PARTICIPANT_DATA);
		mEvent = App.getSelectedEvent();

		if (mRunner == null) {
			showImage(BitmapFactory.decodeResource(getResources(), R.drawable.share_default));
			return;
		}

		mShareMessage = readShareMessage();
		showImage(createParticipantCard(null));

		// The participant photo becomes the card background once it is downloaded
		String photoUrl = getPhotoUrl();
		if (photoUrl != null) {
			showProgressDialog(getString(R.string.app_loading_message));
			new SimpleImageDownloader(this, photoUrl, null, new SimpleImageDownloader.ImageLoaderListener() {
				@Override
				public void onImageDownloaded(Bitmap photo) {
					dismissProgressDialog(0);
					showImage(createParticipantCard(photo));
				}
			}).execute();
		}
	}

	private void showImage(Bitmap bitmap) {
		mShareImage = bitmap;
		mImageView.setImageBitmap(bitmap);
	}

	/**
	 * Photo URL as Runner.hasPhoto counts it: PhotoUrl when set, otherwise the first picture.
	 */
	private String getPhotoUrl() {
		if (mRunner.getPhotoUrl() != null && mRunner.getPhotoUrl().length() > 6) {
			return mRunner.getPhotoUrl();
		} else if (mRunner.getPictures() != null && mRunner.getPictures().size() > 0) {
			return mRunner.getPictures().get(0);
		}
		return null;
	}

	/**
	 * Share text from the image-share config (share.xml or R.raw.share_data, group layout 101):
	 * row 0 before the finish, row 1 after it, its DETAILS filled with the participant's fields.
	 */
	private String readShareMessage() {
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setContentHandler(new ContentXMLHandler());

			BufferedInputStream xml = ConfigData.getConfigFile(this, "share.xml");
			InputStream in = (xml != null) ? xml : getResources().openRawResource(R.raw.share_data);
			try {
				xr.parse(new InputSource(in));
			} finally {
				in.close();
			}

			ContentLanguage language = ContentXMLHandler.getContentData().getLanguage(getString(R.string.app_language));
			for (ContentGroup group : language.getGroups()) {
				if (group.getLayout() == 101) {
					ContentSection section = group.getSection(0);
					ContentRow row = section.getRow(mRunner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED ? 1 : 0);
					if (row.getDetails().length() > 0)
						return mRunner.getFieldValue(row.getDetails());
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Square result card. The photo, if given, fills the card (centre crop); otherwise the card is
	 * the primary colour. The texts sit on a dark band at the bottom.
	 */
	private Bitmap createParticipantCard(Bitmap photo) {
		Bitmap card = Bitmap.createBitmap(CARD_SIZE, CARD_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(card);

		if (photo != null) {
			int side = Math.min(photo.getWidth(), photo.getHeight());
			int left = (photo.getWidth() - side) / 2;
			int top = (photo.getHeight() - side) / 2;
			canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side), new Rect(0, 0, CARD_SIZE, CARD_SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));
		} else {
			canvas.drawColor(getResources().getColor(R.color.colorPrimary));
		}

		Paint band = new Paint();
		band.setColor(Color.argb(160, 0, 0, 0));
		canvas.drawRect(0, CARD_SIZE * 0.55f, CARD_SIZE, CARD_SIZE, band);

		Results results = mRunner.getResults();
		String eventTitle = (mEvent != null) ? mEvent.getTitle() : mRunner.getEventTitle();

		float y = CARD_SIZE * 0.55f + 120;
		y = drawTextLine(canvas, mRunner.getName(), y, 84, true);
		y = drawTextLine(canvas, eventTitle, y, 52, false);
		y = drawTextLine(canvas, mRunner.getDistanceTitle(), y, 52, false);

		if (results.getRaceStatus() != Results.RACE_STATUS_NOT_STARTED) {
			String time = (results.getRaceStatus() == Results.RACE_STATUS_COMPLETED) ? results.getFinishTime() : results.getLastTimeRace();
			drawTextLine(canvas, String.format("%s %s   %s %s", getString(R.string.participant_time_label), time,
					getString(R.string.image_share_rank_label), results.getRankName()), y + 20, 60, true);
		}

		return card;
	}

	/**
	 * Draws one line of white text, shrunk to fit the card width, and returns the y of the next line.
	 */
	private float drawTextLine(Canvas canvas, String text, float y, float textSize, boolean bold) {
		if (text == null || text.length() == 0) return y;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSize(textSize);
		float maxWidth = CARD_SIZE - 2 * CARD_MARGIN;
		if (paint.measureText(text) > maxWidth) {
			paint.setTextSize(textSize * maxWidth / paint.measureText(text));
		}
		canvas.drawText(text, CARD_MARGIN, y, paint);

		return y + textSize * 1.3f;
	}

	public void onShareButtonClick(View view) {
		FileUtils.writeImageToCache(mShareImage, SHARE_FILE_NAME, Bitmap.CompressFormat.JPEG);
		Uri uri = FileUtils.getCachedFileUri(SHARE_FILE_NAME);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		if (mShareMessage != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
		}

		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.results_share_menu_title)));
	}
}
