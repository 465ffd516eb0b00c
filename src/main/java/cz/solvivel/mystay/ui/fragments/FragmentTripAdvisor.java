/*
 * Shows a menu page as a button that leads to a TripAdvisor web page, possibly after two question
 * dialogs. A tap first reads the time stored under MS_LAST_TRIPADVISOR_TM. If that time is under
 * an hour old, the questions are skipped. Otherwise a first dialog with response 0 records the
 * time and Q=0, then asks a second question: its response 0 opens TripAdvisor and any other
 * response opens the manager contact page. Any other first response records the time and Q=1, then
 * opens TripAdvisor. Opening the web page needs a network connection; without one, a short toast
 * is shown instead.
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
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.ManagerActivity;
import cz.solvivel.mystay.ui.activities.WebActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.OnDialogResponse;

import java.util.Calendar;
import java.util.Locale;

public class FragmentTripAdvisor extends MyStayFragment {

	public static FragmentTripAdvisor newInstance(MenuPage mp) {
		FragmentTripAdvisor fragment = new FragmentTripAdvisor();
		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(
				getActivity(), "fragment_button", R.layout.fragment_button);
		View rootView = inflater.inflate(layoutID, container, false);

		// Getting helpers for DB
		dbHelper = DatabaseManager.getHelper();

		mMenuPage = getArguments().getParcelable("fragment_type");

		TextView buttonText = (TextView) rootView
				.findViewById(R.id.buttonText);
		// The title is preferred and the name is used only when the title is empty; if both are
		// empty, the layout's own text stays.
		if (buttonText != null && mMenuPage != null) {
			if (!TextUtils.isEmpty(mMenuPage.title))
				buttonText.setText(mMenuPage.title);
			else if (!TextUtils.isEmpty(mMenuPage.name))
				buttonText.setText(mMenuPage.name);
			FontUtils.styleFont(buttonText, getActivity().getAssets());
		}

		LinearLayout ram = (LinearLayout) rootView
				.findViewById(R.id.buttonFrame);
		// The page itself is the tag and onClick reads it back, so when mMenuPage is null, taps do
		// nothing.
		ram.setTag(mMenuPage);
		ram.setOnClickListener(this);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
		layoutParams.gravity = Gravity.BOTTOM;
		rootView.setLayoutParams(layoutParams);

		return rootView;
	}

	/**
	 * Offline shows only the network_offline toast; online with a null page does nothing;
	 * otherwise WebActivity opens the given page.
	 */
	public void toTripAdvisor(MenuPage page) {
		if (!OSUtils.isOnline(getActivity())) {
			String tmp = getActivity().getResources().getString(
					R.string.network_offline);
			Toast toast = Toast.makeText(getActivity(), tmp,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			if (page != null) {
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("menu_page", page);
				startActivityForResult(intent, 3000);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		}
	}

	public void toManazer() {
		// The manager contact page is looked up by type rather than taken from the tapped button;
		// if none is stored, nothing happens.
		MenuPage mp = dbHelper.loadPageByType(false,
				MenuPage.PageType.ManagerContact);
		if (mp != null) {
			Intent intent = new Intent(getActivity(), ManagerActivity.class);
			intent.putExtra("menu_page", mp);
			startActivityForResult(intent, 3000);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	@Override
	public void onClick(View v) {
		boolean runQuestions = true;
		// One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
		long hour = 60 * 60 * 1000;

		if (v.getTag() != null) {

			// skip the questions if they were answered within the last hour
			Calendar now = Calendar.getInstance(Locale.getDefault());
			Calendar last = dbHelper.getConfigValueC("MS_LAST_TRIPADVISOR_TM");
			if (last != null) {
				// Example: an answer 30 minutes ago gives a diff of 1,800,000, which is below
				// 3,600,000, so the questions are skipped; after 2 hours (7,200,000), they run
				// again. With no stored time, they always run.
				long diff = now.getTimeInMillis() - last.getTimeInMillis();
				if (diff < hour)
					runQuestions = false;
			}

			final MenuPage mp = (MenuPage) v.getTag();
			if (mp != null)
				MyStayTracker.trackScreen(getActivity(), mp.getTitle());

			if (runQuestions) {
				ContextUtils.showQueryDialog(getActivity(),
						R.string.trip_question, R.string.trip_advisor,
						R.string.ano_str, R.string.ne_str, 0,
						new OnDialogResponse() {

							@Override
							public boolean OnResponse(int response, int dialogId) {
								// The time is saved on either answer, so both branches suppress
								// the questions for the next hour; Q records which branch was
								// taken, 0 here.
								if (response == 0) {
									Calendar cal = Calendar.getInstance(Locale
											.getDefault());
									dbHelper.setConfigValueC(
											"MS_LAST_TRIPADVISOR_TM", cal);
									dbHelper.setConfigValueI(
											"MS_LAST_TRIPADVISOR_Q", 0);

									// second question: go to TripAdvisor or contact the manager
									ContextUtils.showQueryDialog(
											getActivity(),
											R.string.trip_manager_q,
											R.string.trip_manager,
											R.string.ano_str,
											R.string.ne_str,
											0, new OnDialogResponse() {

												@Override
												public boolean OnResponse(
														int response,
														int dialogId) {
													// This is the only path that opens the manager page
													// instead of TripAdvisor.
													if (response == 0)
														toTripAdvisor(mp);
													else
														toManazer();
													return false;
												}
											});

								} else {
									Calendar cal = Calendar.getInstance(Locale
											.getDefault());
									dbHelper.setConfigValueC(
											"MS_LAST_TRIPADVISOR_TM", cal);
									dbHelper.setConfigValueI(
											"MS_LAST_TRIPADVISOR_Q", 1);
									// No second question on this branch; Q is set to 1 and
									// TripAdvisor opens straight away.
									toTripAdvisor(mp);
								}
								return false;
							}
						});
			} else
				toTripAdvisor(mp);
		}
	}

}
