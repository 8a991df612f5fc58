/*
 * Two-button dialog that reports its outcome to the host activity by an integer id. showDialog
 * builds an instance through newInstance, whose arguments onCreate reads back into fields, and
 * onAttach takes the host as ActionDialogListener when it implements it. onCreateView picks a
 * layout by whether a title exists and wires the OK and cancel buttons. Closing by OK, cancel or
 * back calls the listener, dismisses, clears the shared static reference and logs a dialog event
 * to FIRAnalytics.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.jaldedex.common.helpers.FIRAnalytics;
import dk.jaldedex.lib.R;

public class ActionDialogFragment extends DialogFragment {

	/**
	 * Values live in the arguments Bundle so they survive when the system recreates the fragment;
	 * onCreate reads them, so instances must come from here.
	 */
	static ActionDialogFragment newInstance(int id, String title, String message) {
		ActionDialogFragment frag = new ActionDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialog_id", id);
		args.putString("dialog_title", title);
		args.putString("dialog_message", message);
		frag.setArguments(args);
		return frag;
	}

	public interface ActionDialogListener {
		void onDialogPositiveClick(DialogFragment dialog, int id);
		void onDialogCancelClick(DialogFragment dialog, int id);
	}

	/**
	 * Shared by every instance in the process: the dialog most recently shown, set to null
	 * whenever any dialog closes through OK, cancel or back.
	 */
	private static ActionDialogFragment mVisibleDialog;

	public static void showDialog(FragmentManager manager, int id, String title, String message) {
		ActionDialogFragment newDialog = ActionDialogFragment.newInstance(id, title, message);
		// The new dialog is shown before the previous one is dismissed; a previous dialog that is
		// not currently visible is left alone.
		newDialog.show(manager, "ActionDialogFragment");

		if (mVisibleDialog != null && mVisibleDialog.isVisible()) {
			mVisibleDialog.dismiss();
		}

		mVisibleDialog = newDialog;
	}

	// Use this instance of the interface to deliver action events
	ActionDialogListener mListener;

	int mDialogId;
	CharSequence mMessage;
	CharSequence mTitle;

	// Override the Fragment.onAttach() method to instantiate the ActionDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ActionDialogListener so we can send events to the host
			mListener = (ActionDialogListener) activity;

		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, so no events are delivered
			mListener = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialog);

		// getArguments() is non-null only for fragments built by newInstance, so this line depends
		// on that.
		mDialogId = getArguments().getInt("dialog_id");
		mMessage = getArguments().getString("dialog_message");
		mTitle = getArguments().getString("dialog_title");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A Dialog subclass so back can be intercepted: it reports a cancel to the listener like
		// the cancel button, with "onBackPressed" as the logged item.
		Dialog d = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				if (mListener != null)
					mListener.onDialogCancelClick(ActionDialogFragment.this,
						mDialogId);
				getDialog().dismiss();
				mVisibleDialog = null;
				// The event name embeds the id, e.g. id 7 gives "action_dialog_7"; the title is
				// logged when there is one, otherwise null.
				FIRAnalytics.logDialog(FIRAnalytics.getLastScreenId(),
					String.format("action_dialog_%s", mDialogId),
					mTitle != null ? mTitle.toString() : null,
					"onBackPressed");
			}
		};

		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View view;

		// Both layouts must contain dialog_message, ok and cancel views, because those are looked
		// up by id without null checks.
		if (mTitle != null) {
			view = inflater.inflate(R.layout.dialog_action, container);

			TextView title = (TextView) view.findViewById(R.id.dialog_title);
			title.setText(mTitle);

			TextView message = (TextView) view
				.findViewById(R.id.dialog_message);
			message.setText(mMessage);
		} else {
			view = inflater.inflate(R.layout.dialog_action_no_title, container);

			TextView message = (TextView) view
				.findViewById(R.id.dialog_message);
			message.setText(mMessage);
		}

		final Button ok = (Button) view.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is called before dismissal, so the host receives the fragment while
				// its dialog is still open.
				if (mListener != null)
					mListener.onDialogPositiveClick(ActionDialogFragment.this,
						mDialogId);
				getDialog().dismiss();
				mVisibleDialog = null;
				FIRAnalytics.logDialog(FIRAnalytics.getLastScreenId(),
					String.format("action_dialog_%s", mDialogId),
					mTitle != null ? mTitle.toString() : null,
					ok.getText().toString());
			}
		});

		final Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null)
					mListener.onDialogCancelClick(ActionDialogFragment.this,
						mDialogId);
				getDialog().dismiss();
				mVisibleDialog = null;
				FIRAnalytics.logDialog(FIRAnalytics.getLastScreenId(),
					String.format("action_dialog_%s", mDialogId),
					mTitle != null ? mTitle.toString() : null,
					cancel.getText().toString());
			}
		});

		return view;
	}
}
