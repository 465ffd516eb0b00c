/*
 * Shows a menu page as a single styled button that opens ListActivity. onCreateView reads the
 * MenuPage from the arguments into the inherited mMenuPage field. onClick then forwards that page
 * to the list screen.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.FontUtils;

public class FragmentList extends MyStayFragment {

	public static FragmentList newInstance(MenuPage mp) {
		FragmentList fragment = new FragmentList();

		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_button", R.layout.fragment_button);
		View rootView = inflater.inflate(layoutID, container, false);

		// mMenuPage is set only here, so onClick sees it only after the view has been created.
		mMenuPage = getArguments().getParcelable("fragment_type");

		TextView buttonText = (TextView) rootView.findViewById(R.id.buttonText);

		if (buttonText != null && mMenuPage != null) {
			// The title is preferred over the name, and if both are empty the layout's own text is
			// kept.
			if (!TextUtils.isEmpty(mMenuPage.title)) {
				buttonText.setText(mMenuPage.title);
			} else if (!TextUtils.isEmpty(mMenuPage.name)) {
				buttonText.setText(mMenuPage.name);
			}

			FontUtils.styleFont(buttonText, getActivity().getAssets());
		}

		LinearLayout ram = (LinearLayout)rootView.findViewById(R.id.buttonFrame);
		// The tag's only role here is to be non-null, which is what onClick checks before acting.
		ram.setTag(new ExtraData());
		ram.setOnClickListener(this);

		// This cast assumes the root view got LinearLayout parameters from the container passed to
		// inflate, and gravity BOTTOM pins the button to the bottom of that parent.
		LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) rootView.getLayoutParams();
		layoutParams.gravity = Gravity.BOTTOM;
		rootView.setLayoutParams(layoutParams);

		return rootView;
	}

	@Override
	public void onClick(final View v) {
		if (v.getTag() != null) {
			Intent i = new Intent(getActivity(), ListActivity.class);

			if (mMenuPage != null) {
				// Tracking is skipped without a page, but the possibly null page is still passed
				// as the "menu_page" extra.
				MyStayTracker.trackScreen(getActivity(), mMenuPage.getTitle());
			}

			i.putExtra("menu_page", mMenuPage);
			// The request code 3000 is the same one FragmentMaps uses when it starts its own
			// screen.
			startActivityForResult(i, 3000);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

}
