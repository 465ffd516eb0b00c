/*
 * Blocks the base fragment's click handling while the device is offline and shows a short
 * network_offline toast instead; online taps pass to MyStayFragment unchanged.
 */
package cz.solvivel.mystay.ui.fragments;

import android.view.View;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.OSUtils;

public class FragmentCheckIn extends MyStayFragment {
	
	@Override
    public void onClick(View v) {
		if(!OSUtils.isOnline(getActivity())) {
			String tmp = getResources().getString(R.string.network_offline);
			Toast.makeText(getActivity(), tmp, Toast.LENGTH_SHORT).show();
		}else {
			super.onClick(v);
		}
    }
}
