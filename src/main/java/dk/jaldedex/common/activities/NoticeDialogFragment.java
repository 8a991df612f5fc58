/*
 * Shows a modal notice with a title, a message and one OK button, picked by an integer id from the
 * constants below. A caller uses a static showDialog, which builds the fragment through
 * newInstance with the id and optional text stored in its arguments. onCreate maps the id to title
 * and message strings, and onCreateView fills the layout with them. The OK button or Back
 * dismisses the dialog and logs the close through FIRAnalytics. Two static fields, shared by every
 * instance, record the last dialog shown and its id, and are reset to null and 0 whenever a dialog
 * is closed.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.lib.R;

/**
 * The framework calls onAttach, then onCreate, then onCreateDialog and onCreateView, so mTitle and
 * mMessage are already set when the layout is filled.
 */
public class NoticeDialogFragment extends DialogFragment {

	/**
	 * Ids passed to showDialog, each matched by a case in onCreate; values only need to be
	 * distinct from one another.
	 */
	public final static int APP_DIALOG_NEW_VERSION			= 0;
	public final static int APP_DIALOG_OFFLINE				= 1;
	public final static int APP_DIALOG_NO_NETWORK			= 2;
	public final static int APP_DIALOG_NO_LOCATION			= 3;
	public final static int APP_DIALOG_UNKNOWN_ERROR 		= 4;
    public final static int APP_DIALOG_LOCATION_ACCESS		= 5;
	public final static int APP_DIALOG_LOCATION_RESTRICTED	= 6;

	/**
	 * Ids for the other screens sit in their own numeric ranges, such as the tracker ids from 70
	 * and the beacon ids from 110, so groups do not collide.
	 */
	public final static int RESULT_DIALOG_PRIVATE_RESULTS 	= 10;
	public final static int RESULT_DIALOG_NO_RESULTS 		= 11;
	public final static int RESULT_DIALOG_SOAP_ERROR 		= 12;
	public final static int RESULT_DIALOG_NO_FAVORITES 		= 17;
	public final static int RESULT_DIALOG_TOO_MANY_FAVORITES= 18;
	public final static int RESULT_DIALOG_MAX_SEARCH 		= 19;
	public final static int NEWS_DIALOG_PARSER_ERROR 		= 21;
	public final static int RESULT_DIALOG_WRONG_VERSION 	= 15;
	public final static int RESULT_DIALOG_WRONG_CONFIG	 	= 16;
	public final static int MAP_DIALOG_INFO		 			= 51;
	public final static int SOCIAL_DIALOG_PARSER_ERROR 		= 61;
	public final static int VIDEO_DIALOG_NO_DATA		 	= 31;
    public final static int RESULT_DIALOG_MAX_FAVORITES     = 14;
	public final static int TRACKER_DIALOG_AUTH_ERROR 		= 70;
	public final static int TRACKER_DIALOG_INFO 			= 71;
	public final static int TRACKER_DIALOG_NO_SERVICE 		= 72;
	public final static int SHARE_DIALOG_NO_IMAGE 			= 80;
	public final static int BEACON_DIALOG_ALERT 			= 110;
	public final static int PUSH_DIALOG_ALERT 			    = 100;
	public final static int BEACON_DIALOG_BLE_DISABLED 		= 111;
	public final static int BEACON_DIALOG_BLE_NOT_SUPPORTED = 112;
	public final static int BEACON_DIALOG_NO_LOCATION 		= 113;
	public final static int NOTIFICATIONS_UNKNOWN_ERROR 	= 120;

	/**
	 * The most recently shown dialog across all instances, used by showDialog to drop a duplicate
	 * of the same notice; null after any close.
	 */
	private static NoticeDialogFragment mVisibleDialog;
	/**
	 * Reset to 0 on close, which equals APP_DIALOG_NEW_VERSION, but it is only compared while
	 * mVisibleDialog is non-null and both fields are cleared together.
	 */
	private static int mVisibleDialogId;

	/**
	 * Read back from the arguments in onCreate and used in the analytics name, so id 12 logs as
	 * "notice_dialog_12".
	 */
	int mMessageId;
	/**
	 * Both stay null for an id that no case in onCreate handles.
	 */
	CharSequence mTitle;
	CharSequence mMessage;

	@SuppressWarnings("JavaDoc")
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(NoticeDialogFragment dialog);
	}

	/**
	 * Set in onAttach; null when the hosting activity does not implement the interface, in which
	 * case OK only closes the dialog.
	 */
	NoticeDialogListener mListener;

	/**
	 * Id and text go into the arguments Bundle rather than into fields, because the framework
	 * restores arguments when it recreates the fragment.
	 */
	static NoticeDialogFragment newInstance(int messageId, String message) {
		NoticeDialogFragment f = new NoticeDialogFragment();
		Bundle args = new Bundle();
		args.putInt("message_id", messageId);
		args.putString("message_text", message);
		f.setArguments(args);
		return f;
	}

	/**
	 * The new dialog is shown first under a fixed tag, and a previous one with the same id that is
	 * still visible is then dismissed, so two offline notices in a row leave one on screen, while
	 * notices with different ids stack.
	 */
	public static void showDialog(FragmentManager manager, int messageId) {
		NoticeDialogFragment frag = newInstance(messageId, "");
		frag.show(manager, "NoticeDialogFragment");

		// if visibleDialog is currently visible and it has the same content as the one we want to show, dismiss visibleDialog
		if (mVisibleDialog != null && mVisibleDialog.isVisible() && mVisibleDialogId == messageId) {
			mVisibleDialog.dismiss();
		}

		// Tracking always moves to the newest dialog, even when the earlier one had a different id
		// and stays open.
		mVisibleDialog = frag;
		mVisibleDialogId = messageId;

		Log.d("DEBUG", String.format("ShowDialog: %d", messageId));
	}
	/**
	 * The text reaches the screen only for BEACON_DIALOG_ALERT and PUSH_DIALOG_ALERT; every other
	 * id takes its text from string resources.
	 */
	public static void showDialog(FragmentManager manager, int messageId, String message) {
		NoticeDialogFragment frag = newInstance(messageId,message);
		frag.show(manager, "NoticeDialogFragment");

		// if visibleDialog is currently visible and it has the same content as the one we want to show, dismiss visibleDialog
		if (mVisibleDialog != null && mVisibleDialog.isVisible() && mVisibleDialogId == messageId) {
			mVisibleDialog.dismiss();
		}

		mVisibleDialog = frag;
		mVisibleDialogId = messageId;

		Log.d("DEBUG", String.format("ShowDialog: %s (%d)", message, messageId));
	}

	/**
	 * Lets a NoticeDialogListener distinguish notices, since the same callback serves every id.
	 */
	public int getMessageId() {
		return mMessageId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No framework title bar is used because dialog_alert contains its own title view.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialog);

		// Holds "" when the caller used the overload without text.
		String messageString = getArguments().getString("message_text");
		mMessageId = getArguments().getInt("message_id");

		mTitle = null;
		mMessage = null;

		// There is no default branch, so an unknown id leaves title and message empty rather than
		// throwing here.
		switch (mMessageId) {
			case APP_DIALOG_NEW_VERSION:
				mTitle = getActivity().getString(R.string.app_old_version_title);
				mMessage = getActivity().getString(R.string.app_old_version_message);
				break;

			case RESULT_DIALOG_PRIVATE_RESULTS:
				mTitle = getActivity().getString(R.string.participant_private_results_title);
				mMessage = getActivity().getString(R.string.participant_private_results_message);
				break;

			case APP_DIALOG_OFFLINE:
				mTitle = getActivity().getString(R.string.app_offline_alert_title);
				mMessage = getActivity().getString(R.string.app_offline_alert_mesage);
				break;

			case APP_DIALOG_NO_NETWORK:
				mTitle = getActivity().getString(R.string.app_no_network_alert_title);
				mMessage = getActivity().getString(R.string.app_no_network_alert_message);
				break;

			case APP_DIALOG_NO_LOCATION:
				mTitle = getActivity().getString(R.string.app_no_location_alert_title);
				mMessage = getActivity().getString(R.string.app_no_location_alert_message);
				break;

            case APP_DIALOG_UNKNOWN_ERROR:
                mTitle = getActivity().getString(R.string.app_unknown_error_alert_title);
                mMessage = getActivity().getString(R.string.app_unknown_error_alert_message);
                break;

            case APP_DIALOG_LOCATION_ACCESS:
				mTitle = getActivity().getString(R.string.android_location_access_title);
				mMessage = getActivity().getString(R.string.android_location_access_message);
				break;

            case APP_DIALOG_LOCATION_RESTRICTED:
				mTitle = getActivity().getString(R.string.android_location_access_restricted_title);
				mMessage = getActivity().getString(R.string.android_location_access_restricted_message);
				break;


			case RESULT_DIALOG_NO_RESULTS:
				mTitle = getActivity().getString(R.string.results_no_participants_alert_title);
				mMessage = getActivity().getString(R.string.results_no_participants_alert_message);
				break;

			case RESULT_DIALOG_SOAP_ERROR:
				mTitle = getActivity().getString(R.string.results_parser_error_title);
				mMessage = getActivity().getString(R.string.results_parser_error_message);
				break;

			case RESULT_DIALOG_NO_FAVORITES:
				mTitle = getActivity().getString(R.string.results_no_favorites_alert_title);
				mMessage = getActivity().getString(R.string.results_no_favorites_alert_message);
				break;

			case RESULT_DIALOG_TOO_MANY_FAVORITES:
				mTitle = getActivity().getString(R.string.results_max_favorites_tracker_alert_title);
				mMessage = getActivity().getString(R.string.results_max_favorites_tracker_alert_message);
				break;

            case RESULT_DIALOG_MAX_FAVORITES:
                mTitle = getActivity().getString(R.string.results_max_favorites_alert_title);
                mMessage = getActivity().getString(R.string.results_max_favorites_alert_message);
                break;

			case RESULT_DIALOG_MAX_SEARCH:
				mTitle = getActivity().getString(R.string.results_search_full_alert_title);
				mMessage = getActivity().getString(R.string.results_search_full_alert_message);
				break;

			// Reuses the same parser error strings as RESULT_DIALOG_SOAP_ERROR, so the two notices
			// look identical and differ only in id.
			case NEWS_DIALOG_PARSER_ERROR:
				mTitle = getActivity().getString(R.string.results_parser_error_title);
				mMessage = getActivity().getString(R.string.results_parser_error_message);
				break;

			case RESULT_DIALOG_WRONG_VERSION:
				mTitle = getActivity().getString(R.string.app_wrong_version_title);
				mMessage = getActivity().getString(R.string.app_wrong_version_message);
				break;
			case RESULT_DIALOG_WRONG_CONFIG:
				mTitle = getActivity().getString(R.string.events_config_error_title);
				mMessage = getActivity().getString(R.string.events_config_error_message);
				break;
			case MAP_DIALOG_INFO:
				mTitle = getActivity().getString(R.string.tracker_info_title);
				mMessage = getActivity().getString(R.string.tracker_info_message);
				break;
			case SOCIAL_DIALOG_PARSER_ERROR:
				mTitle = getActivity().getString(R.string.social_parser_error_title);
				mMessage = getActivity().getString(R.string.social_parser_error_message);
				break;
			case VIDEO_DIALOG_NO_DATA:
				mTitle = getActivity().getString(R.string.video_no_signal_title);
				mMessage = getActivity().getString(R.string.video_no_signal_message);
				break;
			case TRACKER_DIALOG_AUTH_ERROR:
				mTitle = getActivity().getString(R.string.ultimatelive_tracker_connect_error_title);
				mMessage = getActivity().getString(R.string.ultimatelive_tracker_connect_error_message);
				break;

			case TRACKER_DIALOG_INFO:
				mTitle = getActivity().getString(R.string.ultimatelive_tracker_info_alert_title);
				mMessage = getActivity().getString(R.string.ultimatelive_tracker_info_alert_message);
				break;

			case TRACKER_DIALOG_NO_SERVICE:
				mTitle = getActivity().getString(R.string.ultimatelive_tracker_no_location_alert_title);
				mMessage = getActivity().getString(R.string.ultimatelive_tracker_no_location_alert_message);
				break;

			case SHARE_DIALOG_NO_IMAGE:
				mTitle = getActivity().getString(R.string.share_no_image_title);
				mMessage = getActivity().getString(R.string.share_no_image_message);
				break;

			// Free-text alerts use the app name as title and show the caller's text unchanged.
			case BEACON_DIALOG_ALERT:
				mTitle = getActivity().getString(R.string.app_name);
				mMessage = messageString;
				break;

			case PUSH_DIALOG_ALERT:
				mTitle = getActivity().getString(R.string.app_name);
				mMessage = messageString;
				break;

			case BEACON_DIALOG_BLE_DISABLED:
				mTitle = getActivity().getString(R.string.app_beacon_bluetooth_disabled_title);
				mMessage = getActivity().getString(R.string.app_beacon_bluetooth_disabled_message);
				break;

			case BEACON_DIALOG_BLE_NOT_SUPPORTED:
				mTitle = getActivity().getString(R.string.app_beacon_bluetooth_not_supported_title);
				mMessage = getActivity().getString(R.string.app_beacon_bluetooth_not_supported_message);
				break;

			case BEACON_DIALOG_NO_LOCATION:
				mTitle = getActivity().getString(R.string.app_beacon_location_disabled_title);
				mMessage = getActivity().getString(R.string.app_beacon_location_disabled_message);
				break;

            case NOTIFICATIONS_UNKNOWN_ERROR:
                mTitle = getActivity().getString(R.string.participant_push_subscribe_error_title);
                mMessage = getActivity().getString(R.string.participant_push_subscribe_error_message);
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The activity is cast at attach time so a plain activity can still host the dialog; a
			// failed cast is swallowed and leaves no listener.
			mListener = (NoticeDialogListener) activity;
		}
		catch (ClassCastException e) {
			mListener = null;
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// An anonymous Dialog subclass is needed to intercept Back; it is built with getTheme so
		// the CustomDialog style set in onCreate applies.
		return new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				// Closing by Back clears the static tracking just as OK does, so a later
				// showDialog with this id does not try to dismiss it again.
				getDialog().dismiss();
				mVisibleDialog = null;
				mVisibleDialogId = 0;

				// The action label "onBackPressed" separates this close from an OK press, which
				// logs the button text instead.
				FIRAnalytics.logDialog(
						FIRAnalytics.getLastScreenId(),
						String.format("notice_dialog_%s", mMessageId),
						mTitle.toString(),
						"onBackPressed");
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// dialog_alert must contain views with ids dialog_title, dialog_message and ok, otherwise
		// the lookups below return null.
		View v = inflater.inflate(R.layout.dialog_alert, container);

		TextView title = ((TextView) v.findViewById(R.id.dialog_title));
		title.setText(mTitle);
		TextView message = ((TextView) v.findViewById(R.id.dialog_message));
		message.setText(mMessage);


		// Declared final so the click handler can read the button's label for the analytics event.
		final Button b = (Button) v.findViewById(R.id.ok);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs before dismissal, so it sees the fragment still attached and
				// can read its message id.
				if (mListener != null) {
					mListener.onDialogPositiveClick(NoticeDialogFragment.this);
				}
				getDialog().dismiss();
				mVisibleDialog = null;
				mVisibleDialogId = 0;

				// Logs the visible button label as the action, so the value follows whatever text
				// the layout gives the OK button.
				FIRAnalytics.logDialog(
						FIRAnalytics.getLastScreenId(),
						String.format("notice_dialog_%s", mMessageId),
						mTitle.toString(),
						b.getText().toString());
			}
		});

		return v;
	}
}
