/*
 * Renders a menu page as a single button and opens SubPageActivity for that page when it is
 * tapped. newInstance stores the page in the arguments under fragment_type, and onCreateView reads
 * it back into mMenuPage. The fragment therefore needs those arguments before its view is created.
 * The button frame gets an empty ExtraData tag only so that onClick's non-null tag check passes;
 * the page sent on is mMenuPage, not the tag.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.SubPageActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.FontUtils;

public class FragmentSubpage extends MyStayFragment {

	public static FragmentSubpage newInstance(MenuPage mp) {
		FragmentSubpage fragment = new FragmentSubpage();
		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The template name fragment_button is looked up, with the built-in fragment_button layout
		// passed as the fallback.
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(
				getActivity(), "fragment_button", R.layout.fragment_button);
		View rootView = inflater.inflate(layoutID, container, false);

		mMenuPage = getArguments().getParcelable("fragment_type");

		TextView buttonText = (TextView) rootView
				.findViewById(R.id.buttonText);
		if (buttonText != null && mMenuPage != null) {
			buttonText.setText(mMenuPage.title);
			FontUtils.styleFont(buttonText, getActivity().getAssets());
		}

		LinearLayout ram = (LinearLayout) rootView
				.findViewById(R.id.buttonFrame);
		ram.setTag(new ExtraData());
		ram.setOnClickListener(this);

		// The cast expects LinearLayout params from the container; gravity BOTTOM pins the button
		// to the bottom of its row.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
		layoutParams.gravity = Gravity.BOTTOM;
		rootView.setLayoutParams(layoutParams);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {
			Intent intent = new Intent(v.getContext(), SubPageActivity.class);
			// mMenuPage is sent even when null; only the tracking call is skipped in that case.
			intent.putExtra("menu_page", mMenuPage);
			if (mMenuPage != null)
				MyStayTracker.trackScreen(getActivity(), mMenuPage.getTitle());
			startActivityForResult(intent, 3000);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

}
