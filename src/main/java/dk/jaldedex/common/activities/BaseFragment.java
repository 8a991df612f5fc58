/*
 * Gives fragments their host activity already cast to BaseActivity.
 */
package dk.jaldedex.common.activities;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}
}
