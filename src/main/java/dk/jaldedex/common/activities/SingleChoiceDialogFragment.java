/*
 * Shows a dialog with a title and a list of strings, each with an optional icon, and reports which
 * row was tapped. The factory methods pack title, items and icons into the fragment's argument
 * bundle. onCreate reads them back into fields, and onCreateView builds the list from them through
 * SingleChoiceListAdapter. A tap is passed to the host activity only if onAttach found that it
 * implements SingleChoiceDialogListener, and the dialog then closes either way.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.jaldedex.lib.R;

public class SingleChoiceDialogFragment extends DialogFragment {

    /**
     * Callback for the host activity; position is the index of the tapped entry in the items array
     * given to showDialog.
     */
    public static interface SingleChoiceDialogListener {
        public void onDialogListItemClick(DialogFragment dialog, int position);
    }

    // Use this instance of the interface to deliver action events
    SingleChoiceDialogListener mListener;

    /**
     * Filled in onCreate from the argument bundle, so these values are restored with the arguments
     * when the framework recreates the fragment.
     */
    CharSequence mTitle;
    String[] mItems;
    int[] mIcons;

    /**
     * Create a new instance of SingleChoiceDialogFragment, providing items as an argument.
     */
    static SingleChoiceDialogFragment newInstance(String title, String[] items, int[] icons) {
        // The values go into the arguments rather than the constructor, because the framework
        // recreates fragments through the no-argument constructor and only keeps the bundle.
        SingleChoiceDialogFragment f = new SingleChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        // The icons key is left out when there are no icons, so getIntArray returns null in
        // onCreate and the adapter hides every image.
        if (icons != null) {
            args.putIntArray("icons", icons);
        }
        f.setArguments(args);

        return f;
    }

    /**
     * Both overloads use the same fragment tag; this one shows the list without icons.
     */
    public static void showDialog(FragmentManager fm, String title, String[] items) {
        DialogFragment newFragment = SingleChoiceDialogFragment.newInstance(title, items, null);
        newFragment.show(fm, "SingleChoiceDialogFragment");
    }

    public static void showDialog(FragmentManager fm, String title, String[] items, int[] icons) {
        DialogFragment newFragment = SingleChoiceDialogFragment.newInstance(title, items, icons);
        newFragment.show(fm, "SingleChoiceDialogFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Use the host activity as listener if it implements the callback interface
        try {
            // A host that does not implement the interface gets a null listener, so taps still
            // close the dialog but report nothing.
            mListener = (SingleChoiceDialogListener) activity;
        } catch (ClassCastException e) {
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system title bar is turned off because the layout has its own title view, which
        // onCreateView fills with mTitle.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
        mTitle = getArguments().getString("title");
        mItems = getArguments().getStringArray("items");
        mIcons = getArguments().getIntArray("icons");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_single_choice, container);

        ((TextView)rootView.findViewById(R.id.dialog_title)).setText(mTitle);
        ListView listOfItems = (ListView) rootView.findViewById(R.id.choiceList);

        // The adapter reads mItems and mIcons, so onCreate must have run first; the fragment
        // lifecycle ensures that.
        SingleChoiceListAdapter adapter = new SingleChoiceListAdapter(inflater, mItems, mIcons);
        listOfItems.setAdapter(adapter);
        listOfItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called before the dialog is dismissed, so the host receives the
                // position while the dialog still exists.
                if (mListener != null) {
                    mListener.onDialogListItemClick(SingleChoiceDialogFragment.this, position);
                }
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    /**
     * Feeds the string items, with optional icons, to the dialog's list; items must be non-null,
     * and a non-null icons array must be at least as long as items.
     */
    public static class SingleChoiceListAdapter extends BaseAdapter implements ListAdapter {

        String[] mItems;
        int[] mIcons;

        private final LayoutInflater mInflater;

        public SingleChoiceListAdapter(LayoutInflater inflater, String[] items, int[] icons) {
            mItems = items;
            mIcons = icons;
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int pos) {
            return mItems[pos];
        }

        @Override
        public int getItemViewType(int viewType) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Recycled row views are reused as they are; with one view type, any recycled row has
            // the right layout.
            if (itemView == null) {
                itemView = mInflater.inflate(R.layout.dialog_single_choice_item, parent, false);
            }

            ((TextView) itemView.findViewById(R.id.dialog_list_title)).setText(mItems[pos]);

            // An icon entry of 0, which is never a valid resource id, hides the image. The else
            // branch sets VISIBLE again because a recycled row may have had its image hidden.
            if (mIcons == null || mIcons[pos] == 0) {
                ((ImageView) itemView.findViewById(R.id.dialog_list_image)).setVisibility(View.GONE);
            } else {
                ((ImageView) itemView.findViewById(R.id.dialog_list_image)).setImageResource(mIcons[pos]);
                ((ImageView) itemView.findViewById(R.id.dialog_list_image)).setVisibility(View.VISIBLE);
            }
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its position, so clicks and ids share the same index.
            return position;
        }

    }

}
