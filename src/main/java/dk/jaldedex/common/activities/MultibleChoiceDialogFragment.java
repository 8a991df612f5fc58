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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.jaldedex.lib.R;

public class MultibleChoiceDialogFragment extends DialogFragment {

    MultibleChoiceDialogListener   mListener;

    // Data
    String[]    mItems;
    int[]       mIcons;
    boolean[]   mSelected;
    CharSequence mTitle;

    /**
     * Create a new instance of MultibleChoiceDialogFragment, providing "items", "icons" and "selected".
     * <br/>The items array is used as names of the list items and the icons are used to draw an icon next to the item name.
     * <br/>The selected array indicates whether the items are selected and has to be the same length as items and icons.
     */
    static MultibleChoiceDialogFragment newInstance(String title, String[] items, int[] icons, boolean[] selected) {
        MultibleChoiceDialogFragment f = new MultibleChoiceDialogFragment();

        // Supply the dialog data as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putIntArray("icons", icons);
        args.putBooleanArray("selected", selected);
        f.setArguments(args);

        return f;
    }

    static void showDialog(FragmentManager fm, String title, String[] items, int[] icons, boolean[] selected){
        DialogFragment newFragment = MultibleChoiceDialogFragment.newInstance(title, items, icons, selected);
        newFragment.show(fm, "MultibleChoiceDialogFragment");
    }

    /* The activity that creates an instance of this dialog fragment must
         * implement this interface in order to receive event callbacks.
         * Each method passes the DialogFragment in case the host needs to query it. */
    public interface MultibleChoiceDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, boolean[] selected);
    }

    // Override the Fragment.onAttach() method to instantiate the MultibleChoiceDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MultibleChoiceDialogListener so we can send events to the host
            mListener = (MultibleChoiceDialogListener) activity;
        } catch (ClassCastException e) {
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);

        mTitle = getArguments().getString("title");
        mItems = getArguments().getStringArray("items");
        mIcons = getArguments().getIntArray("icons");
        mSelected = getArguments().getBooleanArray("selected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_multible_choice, container);
        TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
        title.setText(mTitle);

        ListView listView = (ListView) rootView.findViewById(R.id.choiceList);
        listView.setAdapter(new MultibleChoiceListAdapter(inflater, mItems, mIcons, mSelected));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                return;
            }
        });

        Button yesButton = (Button) rootView.findViewById(R.id.ok);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.onDialogPositiveClick(MultibleChoiceDialogFragment.this, mSelected);
                }
                getDialog().dismiss();
            }
        });

        return rootView;
    }


    //Classes
    public static class MultibleChoiceListAdapter extends BaseAdapter implements ListAdapter {
        String[] mItems;
        int[] mIcons;
        boolean[] mSelected;
        private final LayoutInflater mInflater;

        public MultibleChoiceListAdapter(LayoutInflater inflater, String[] items, int[] icons, boolean[] selected){
            super();
            mInflater = inflater;
            mItems = items;
            mIcons = icons;
            mSelected = selected;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.dialog_multible_choice_item, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.dialog_list_title);
            title.setText(mItems[position]);

            ImageView image = (ImageView) convertView.findViewById(R.id.dialog_list_image);
            image.setImageResource(mIcons[position]);

            final CheckBox check = (CheckBox) convertView.findViewById(R.id.dialog_list_checkBox);
            check.setChecked(mSelected[position]);
            check.setTag(Integer.toString(position));

            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.dialog_list_checkBox);
            checkbox.setChecked(mSelected[position]);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = Integer.parseInt((String) v.getTag());
                    mSelected[i] = !mSelected[i];     // Flip
                }
            });

            return convertView;

        }
    }

}
