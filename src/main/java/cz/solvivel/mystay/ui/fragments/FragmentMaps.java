/*
 * Opens the map detail screen for a menu page taken from a clicked view's tag. The page's id_link
 * is used to look up its child location categories, and the result decides which extras the screen
 * receives.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.LocationCategory;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.map.MapDetailActivityEx;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;

import java.util.List;

public class FragmentMaps extends MyStayFragment {


	public static FragmentMaps newInstance(MenuPage mp) {
		FragmentMaps fragment = new FragmentMaps();

		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onClick(final View v) {
		if (v.getTag() != null) {
			// The tag is cast without a check, so any tagged view that reaches this method must
			// carry a MenuPage.
			MenuPage mp = (MenuPage) v.getTag();

			MyStayTracker.trackScreen(getActivity(), mp.getTitle());

            List<LocationCategory> categories = dbHelper.loadLocationCategoriesByparent(mp.id_link);
			// Both branches start the same screen with the same page. Only when no categories
			// exist, whether the result is null or empty, is "categorie" set explicitly to 0.
			if (categories != null && categories.size() > 0) {
				Intent intent = new Intent(getActivity(), MapDetailActivityEx.class);
				intent.putExtra("mappage", mp);
				startActivityForResult(intent, 3000);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				Intent intent = new Intent(getActivity(), MapDetailActivityEx.class);
				intent.putExtra("mappage", mp);
				intent.putExtra("categorie", 0);
				startActivityForResult(intent, 3000);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
	}
}
