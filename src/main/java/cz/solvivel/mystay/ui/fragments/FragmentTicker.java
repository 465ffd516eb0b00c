/*
 * Shows the titles of a menu page's content items as a rotating ticker and opens ListActivity for
 * the page on any tap. Each onResume reloads the items from the database by the page's id_link.
 * When none are stored, it fetches them from the server with AQuery, parses them, saves them under
 * the page id and language, and fills the flipper in the callback. The flipper is cleared before
 * each fill, so repeated resumes do not stack duplicate titles. onCreateView must run first, since
 * it reads mMenuPage from the fragment_type argument and creates mFlipper.
 */
package cz.solvivel.mystay.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.FontUtils;

import java.util.List;

import org.json.JSONObject;

public class FragmentTicker extends MyStayFragment implements ViewSwitcher.ViewFactory {

	/**
	 * Holds one TextView per content title, animated with the platform slide-in-left and
	 * slide-out-right animations set in onCreateView.
	 */
	private ViewFlipper mFlipper;

	/**
	 * Latest item list, taken from the database or from the parsed server response.
	 */
	private List<Content> mContents;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(
				getActivity(), "fragment_ticker", R.layout.fragment_ticker);
		View rootView = inflater.inflate(layoutID, container, false);

		mMenuPage = getArguments().getParcelable("fragment_type");

		mFlipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.slide_in_left));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.slide_out_right));

		RelativeLayout ram = (RelativeLayout) rootView
				.findViewById(R.id.buttonFrame);
		// Empty ExtraData tag; this class's onClick never reads the tag.
		ram.setTag(new ExtraData());
		ram.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The database is read first on every resume; only an empty result triggers the network
		// request, so once items are stored, later resumes need no request.
		mContents = dbHelper.loadContentListByParent(mMenuPage.id_link);
		if (mContents != null && mContents.size() > 0) {
			mFlipper.removeAllViews();
			for (int i = 0; i < mContents.size(); i++) {
				Content cont = mContents.get(i);
				TextView tv0 = new TextView(getActivity());
				tv0.setText(cont.title);
				tv0.setTextColor(getResources().getColor(R.color.mystay_base));
				tv0.setGravity(Gravity.CENTER);
				tv0.setBackgroundColor(Color.TRANSPARENT);
				// 18 sp text with MATCH_PARENT params makes each centred title fill the flipper.
				tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
				FontUtils.styleFont(tv0, getActivity().getAssets());

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				tv0.setLayoutParams(param);
				mFlipper.addView(tv0);
			}
			// Rotation starts only after every title view has been added.
			mFlipper.startFlipping();

		} else {
			// nothing stored yet, load the ticker items from the server
			String detailUrl = DataSource.getLinkByIdUrl(mMenuPage.id_link,
					DataSource.ApiMode.Basic);
			AQuery aq = new AQuery(getActivity());
			aq.ajax(detailUrl, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// A null json leaves the flipper and the database untouched, and so
							// does a response that parses to no items.
							if (json != null) {
								mContents = Content.parseContentList(json);

								if (mContents != null && mContents.size() > 0) {
									// Items are saved before display, so the next onResume finds
									// them in the database and skips the request.
									dbHelper.storeContent(mContents,
											mMenuPage.id_link, mMenuPage.getLng());
									mFlipper.removeAllViews();
									for (int i = 0; i < mContents.size(); i++) {
										Content cont = mContents.get(i);
										TextView tv0 = new TextView(
												getActivity());
										tv0.setText(cont.title);
										tv0.setTextColor(getResources()
												.getColor(R.color.mystay_base));
										tv0.setGravity(Gravity.CENTER);
										tv0.setBackgroundColor(Color.TRANSPARENT);
										tv0.setTextSize(TypedValue.COMPLEX_UNIT_SP,
												18.0F);
										FontUtils.styleFont(tv0, getActivity()
												.getAssets());

										LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.MATCH_PARENT);
										tv0.setLayoutParams(param);
										mFlipper.addView(tv0);
									}
									mFlipper.startFlipping();
								}
							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		// The tag and the tapped view are ignored; every tap opens the full list for the same page
		// with request code 3000.
		Intent intent = new Intent(getActivity(), ListActivity.class);
		intent.putExtra("menu_page", mMenuPage);
		startActivityForResult(intent, 3000);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	public View makeView() {
		// Factory view for ViewSwitcher: a white, centred, 18 sp label with the fixed text Ticker
		// and the app font.
		TextView t = new TextView(getActivity());
		t.setTextColor(Color.parseColor("#ffffffff"));
		t.setGravity(Gravity.CENTER);
		t.setText("Ticker");
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
		FontUtils.styleFont(t, getActivity().getAssets());
		return t;
	}

}
