/*
 * Common base for the app's activities: sets up the toolbar or action bar when content is set,
 * turns back and Up into a plain finish with a fade animation, and holds one reusable progress
 * dialog. It tracks whether instance state has been saved so notice dialogs are not committed
 * after that point, and shows a notice when App reports an unexpected finish. Screen id and title
 * feed thin FIRAnalytics wrappers, with a screen view logged on every onStart. Implementing
 * ActionDialogListener with empty callbacks lets any subclass receive ActionDialogFragment
 * results.
 */
package dk.jaldedex.common.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.lib.R;

public class BaseActivity extends AppCompatActivity implements
	ActionDialogFragment.ActionDialogListener {

	/**
	 * True from onSaveInstanceState until the next onStart or onResume; notice dialogs are not
	 * shown while it is set.
	 */
	private boolean mSavedInstanceStateDone;
	public static final int DEFAULT_PROGRESS_DELAY = 250;

	public static final String EXTRA_TOOLBAR = "dk.jaldedex.toolbar";
	public static final String MESSAGE_EXTRA = "dk.jaldedex.message";

	/**
	 * One ProgressDialog per activity, created on first show and reused afterwards.
	 */
	private ProgressDialog mProgressBar = null;
	private String mScreenId;
	public Toolbar toolbar;
	/**
	 * Stays null until setTitle or setDefaultTitle runs with a non-null title; analytics reads it
	 * as the screen title.
	 */
	private String mScreenTitle;

	/**
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		super.setContentView(layoutResID);

		// A layout with a Toolbar of id toolbar gets it installed as the support action bar;
		// otherwise the theme's action bar, if any, gets the same Up, title and custom-view
		// settings.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
		} else {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setDisplayShowTitleEnabled(true);
				bar.setDisplayShowCustomEnabled(true);
			}
		}

		// A title in the launching intent's EXTRA_TITLE is applied here, and because mScreenTitle
		// is then set, later setDefaultTitle calls are ignored.
		String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		if (title != null)
			setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up does not navigate to a parent activity; it finishes this one exactly as back does.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.hold, R.anim.fade_out);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called; finish is used directly so the custom exit animation can follow it.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d("DEBUG", "onStart(" + getLocalClassName() + ")");

		// Reset here because after a restart the activity can accept fragment transactions again.
		mSavedInstanceStateDone = false;

		// Logged with whatever title is known now, which is null if no title was set before
		// onStart.
		logScreenView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("DEBUG", "onResume(" + getLocalClassName() + ")");
		mSavedInstanceStateDone = false;

		// The App flag is cleared right after the notice is requested, so only the first activity
		// to resume shows it.
		if (App.isUnexpectedFinish())
		{
			showNoticeDialog(NoticeDialogFragment.APP_DIALOG_UNKNOWN_ERROR);
			App.setUnexpectedFinish(false);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("DEBUG", "onRestart(" + getLocalClassName() + ")");
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Log.d("DEBUG", "onPause(" + getLocalClassName() + ")");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Log.d("DEBUG", "onStop(" + getLocalClassName() + ")");
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog's window closes while the activity still
		// exists.
		dismissProgressDialog(0);
		super.onDestroy();
		Log.d("DEBUG", "onDestroy(" + getLocalClassName() + ")");
	}

	/**
	 * A fragment transaction cannot be committed after this method returns, so the
	 * flag is set here and checked before showing dialogs.
	 *
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mSavedInstanceStateDone = true;
	}

	/**
	 * Sets the screen id for FIR Analytics
	 */
	public void setScreenId(String id) {
		mScreenId = id;
	}

	/**
	 * Gets the screen id for FIR Analytics
	 */
	public String getScreenId() {
		if (mScreenId == null) {
			// Derived once from the concrete class and cached; calling setScreenId before the
			// first call replaces it.
			mScreenId = FIRAnalytics.getScreenId(this.getClass());
		}

		return mScreenId;
	}

	/**
	 * Gets the screen title for FIR Analytics
	 */
	public String getScreenTitle() {
		return mScreenTitle;
	}

	public void setTitle(String title)
	{
		// A null title leaves both the stored title and the bar unchanged, so setDefaultTitle with
		// null does nothing either.
		if (title == null)
		{
			return;
		}

		// With config_enableUpperCaseHeaders on, the stored analytics title is lower-cased, e.g.
		// "Results" is kept as "results", while the bar still shows the string as passed.
		if (getResources().getBoolean(R.bool.config_enableUpperCaseHeaders))
		{
			mScreenTitle = title.toLowerCase();
		}
		else
		{
			mScreenTitle = title;
		}

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(title);
		}
		else if (getActionBar() != null)
		{
			getActionBar().setTitle(title);
		}
	}


	public void toggleSidebar()
	{
	}


	@Override
	public void setTitle(int titleId)
	{
		setTitle(getString(titleId));
	}

	public void setDefaultTitle(int titleId)
	{
		// Applies only when no title was set yet; e.g. after an intent EXTRA_TITLE the default is
		// skipped.
		if (mScreenTitle == null)
		{
			setTitle(getString(titleId));
		}
	}

	public void setDefaultTitle(String title)
	{
		if (mScreenTitle == null)
		{
			setTitle(title);
		}
	}

	public View findViewByName(String resourceName)
	{
		// getIdentifier returns 0 when no id resource has that name, so an unknown name yields
		// null.
		int id = getResources().getIdentifier(resourceName, "id", getPackageName());
		if (id > 0)
		{
			return findViewById(id);
		}

		return null;
	}

	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network, which counts as not
		// connected.
		return (networkInfo != null && networkInfo.isConnected());
	}

	public boolean isSavedInstanceStateDone() {
		return mSavedInstanceStateDone;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean isLocationEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				// From KitKat, location counts as on when LOCATION_MODE is anything other than
				// off; a missing setting is treated as off.
				return android.provider.Settings.Secure.getInt(getContentResolver(),
					android.provider.Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;

			} catch (android.provider.Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// Before KitKat, a non-empty list of allowed providers means at least one location
			// provider is enabled.
			boolean locationEnabled = !TextUtils.isEmpty(Settings.Secure
					.getString(getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
			return locationEnabled;
		}
	}

	public boolean isGooglePlayServiceAvailable(boolean displayErrorDialog) {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (errorCode == ConnectionResult.SUCCESS)
			return true;
		else {
			if (displayErrorDialog) {
				// Shown with request code 0 and this activity as host; the method still returns
				// false afterwards.
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0);
				errorDialog.show();
			}
			return false;
		}
	}

	// * Progress *** //

	public void showProgressDialog(String message, boolean recreate) {
		// With recreate, the existing instance is dismissed and reconfigured rather than replaced;
		// without it, an existing dialog only gets its new message and is reshown if hidden.
		if (recreate || mProgressBar == null) {
			if (mProgressBar == null)
				mProgressBar = new ProgressDialog(this);
			else
				mProgressBar.dismiss();

			mProgressBar.setIndeterminate(true);
			mProgressBar.setMessage(message);
			// Back cancels it but touches outside do not; clearing FLAG_DIM_BEHIND leaves the
			// screen behind undimmed.
			mProgressBar.setCancelable(true);
			mProgressBar.setCanceledOnTouchOutside(false);
			mProgressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			mProgressBar.show();
		} else {
			mProgressBar.setMessage(message);

			if (!mProgressBar.isShowing()) {
				mProgressBar.show();
			}
		}
	}

	public void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}

	public void dismissProgressDialog(int delay) {
		if (mProgressBar != null && mProgressBar.isShowing()) {
			// A positive delay is in milliseconds and is run by a Handler on the calling thread's
			// looper, which must exist; e.g. DEFAULT_PROGRESS_DELAY waits 250 ms before closing.
			if (delay > 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked again because the dialog may already have been closed during the
						// wait.
						if (mProgressBar.isShowing())
							mProgressBar.dismiss();
					}
				}, delay);
			} else {
				mProgressBar.dismiss();
			}
		}
	}


	// * Dialog *** //

	public void showNoticeDialog(final int noticeId) {
		// The saved-state flag is checked when the Runnable runs on the main thread, not when it
		// is posted, so a state save in between drops the notice.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Fragment transactions are not allowed once the instance state is saved
				if (!mSavedInstanceStateDone)
					NoticeDialogFragment.showDialog(getSupportFragmentManager(), noticeId);
			}
		});
	}

	public void showAlertDialog(int titleId, int msgId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(msgId)
				.setTitle(titleId)
				.setPositiveButton(this.getResources()
						.getString(R.string.app_ok), null);
		builder.show();
	}

	public void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(msg)
				.setTitle(title)
				.setPositiveButton(this.getResources()
						.getString(R.string.app_ok), null);
		builder.show();
	}

	public void showActionDialog(final Activity activity, int titleId, int msgId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		builder.setMessage(msgId)
				.setTitle(titleId)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(activity, "I am OK", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(activity, "I am Cancel", Toast.LENGTH_SHORT).show();
					}
				});
		builder.show();
	}

	// * FIR Analytics *** //
	public void logScreenView() {
		// Each analytics wrapper below passes this activity's screen id, derived lazily by
		// getScreenId.
		FIRAnalytics.logScreenView(getScreenId(), mScreenTitle, null);
	}

	public void logElement(String itemName) {
		FIRAnalytics.logElement(getScreenId(), itemName, null, null);
	}

	public void logElement(String itemName, String itemValue) {
		FIRAnalytics.logElement(getScreenId(), itemName, itemValue, null);
	}

	public void logElement(String itemName, String itemId, String itemValue) {
		FIRAnalytics.logElement(getScreenId(), itemName, itemId, itemValue);
	}

    public void logDialog(String dialogName, String element, String item) {
        FIRAnalytics.logDialog(getScreenId(), dialogName,  element, item);
    }

    public void logPageOpen(String pageName, String itemName, String itemValue) {
        FIRAnalytics.logPageOpen(getScreenId(), pageName, itemName, itemValue);
    }

    public void logNewsOpen(String film, String itemName, String itemValue) {
        FIRAnalytics.logNewsOpen(getScreenId(), film, itemName, itemValue);
    }

    public void logSettings(String item, String value) {
        FIRAnalytics.logSettings(getScreenId(), item, value);
    }

	public void logError(String errorId, String errorName, String errorValue) {
		FIRAnalytics.logError(getScreenId(), errorId, errorName, errorValue);
	}

	/**
	 * Empty defaults for the ActionDialogFragment callbacks; subclasses override them to act on a
	 * dialog's id.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int id) {
	}

	@Override
	public void onDialogCancelClick(DialogFragment dialog, int id) {
	}
}
