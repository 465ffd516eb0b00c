/*
 * Shows a single menu page and, on a tap, opens the matching screen for it. A web link opens
 * through WebViewOpener when the tapped page has a URL. A location detail screen opens when the
 * first content item is a Location. A web screen opens otherwise. onResume caches the first
 * content item in mContent, so the location branch depends on onResume having found a non-empty
 * list before the tap.
 */
package cz.solvivel.mystay.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataLocation;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.DetailHtmlActivity;
import cz.solvivel.mystay.ui.activities.WebActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;

import java.util.List;

public class FragmentSinglePage extends MyStayFragment {

	/**
	 * First content item of the page, set by onResume and read by onClick to choose the location
	 * branch and fill its extras; null until a non-empty list is found.
	 */
	private Content mContent;

	@Override
	public void onResume() {
		super.onResume();

		if (mMenuPage != null) {
			List<Content> list = mMenuPage.getContent();
			// The page's own content list is used; the database is read only when it has none.
			if (list == null || list.size() == 0) {
				list = dbHelper.loadContentListByParent(mMenuPage.id_link);
			}
			// Only item 0 is kept, so a list of three items stores the first and ignores the rest;
			// a null or empty list leaves mContent unchanged.
			if (list != null && list.size() > 0)
				mContent = list.get(0);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null && v.getTag() != null) {
			// The tapped view's tag must be a MenuPage; it supplies the tracked title and the URL
			// checked below, while the location branch reads mContent and mMenuPage instead.
			MenuPage mp = (MenuPage) v.getTag();
			Activity activity = getActivity();
			if (activity != null)
				MyStayTracker.trackScreen(getActivity(), mp.getTitle());
			
			// A non-empty URL wins over everything else, so a page with a URL never reaches the
			// location screen even when its content is a Location.
			if (!TextUtils.isEmpty(mp.getUrl()) && activity != null) {
				WebViewOpener opener = new WebViewOpener(activity);
				opener.shouldOverrideUrlLoading(null, mp.getUrl(), null);
				
			} else if (mContent != null
					&& mContent.getContentType() == Content.ContentType.Location) {
				Intent intent = new Intent(getActivity(),
						DetailHtmlActivity.class);
				intent.putExtra("content", mContent.content);
				intent.putExtra("title", mContent.title);
				intent.putExtra("image", mContent.annotation_image);
				intent.putExtra("thumb", mContent.annotation_image_thumb);
				intent.putExtra("id", mContent.id_content);
				// The audio extra is added only for a non-empty sound, so the detail screen gets
				// no audio key at all otherwise.
				if (!TextUtils.isEmpty(mContent.annotation_sound))
					intent.putExtra("audio", mContent.annotation_sound);

				if (mMenuPage != null)
					intent.putExtra("parent_id", mMenuPage.id_link);

				List<ExtraData> list = mContent.getExtraData();
				if (list != null && list.size() > 0) {
					// Only the first extra-data entry is read, as an ExtraDataLocation; info falls
					// back to the content title when the location title is empty.
					ExtraDataLocation loc = (ExtraDataLocation) list.get(0);
					if (loc != null) {
						intent.putExtra("lat", loc.lat);
						intent.putExtra("lon", loc.lon);
						intent.putExtra(
								"info",
								TextUtils.isEmpty(loc.title) ? mContent.title
										: loc.title);
					}
				}

				startActivityForResult(intent, 3000);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				// Fallback for pages with no URL and no location content: the tagged page itself
				// is handed to WebActivity.
				Intent intent = new Intent(v.getContext(), WebActivity.class);
				intent.putExtra("menu_page", mp);
				startActivityForResult(intent, 3000);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		}
	}

}
