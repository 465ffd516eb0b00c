package cz.solvivel.mystay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.fragments.FragmentOffer;
import cz.solvivel.mystay.ui.fragments.FragmentOverlayMenu;
import cz.solvivel.mystay.utils.CameraStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with the offer template: full-screen offers that cross-fade one into the next, and a
 * left and a right overlay menu holding the main pages. Templates other than "old" use it.
 */
public abstract class MyStayMainActivity extends MyStayMainOldActivity {

	private static final String TAG = "MyStayMainActivity";

	private static final String OVERLAY_MENU_TAG = "overlay_menu";

	/** Overlay menu sides, as FragmentOverlayMenu reads its "side" argument. */
	private static final int SIDE_LEFT = 0;
	private static final int SIDE_RIGHT = 1;

	private final Handler mOfferHandler = new Handler();
	private List<Content> mOffers = new ArrayList<Content>();
	private int mOfferPosition;
	/** Id of the holder showing the current offer; the other one takes the next. */
	private int mFrontOfferId = R.id.offer1;

	private ArrayList<MenuPage> mLeftPages = new ArrayList<MenuPage>();
	private ArrayList<MenuPage> mRightPages = new ArrayList<MenuPage>();
	private int mOverlaySide;

	public static void verifyStoragePermissions(Activity activity) {
		CameraStorage.verifyStoragePermissions(activity);
	}

	protected void initOfferViews() {
		// Uses the template's "activity_main" layout when there is one, otherwise
		// activity_main_offer.
		int layoutID = getTemplateLayoutId(this, "activity_main", R.layout.activity_main_offer);

		setContentView(layoutID);
		setOnClick(R.id.btnLeftMenu, this);
		setOnClick(R.id.btnRightMenu, this);

		runApp = true;
		mInitialized = false;

		styleFont();
	}

	/**
	 * The left menu takes the first leftMenuPageCount main pages, the right menu the next
	 * rightMenuPageCount. Without any page a data reload is requested instead.
	 */
	protected void initOverlayMenu() {
		mLeftPages.clear();
		mRightPages.clear();

		List<MenuPage> pages = dbHelper.loadMainPages(false, dbHelper.loadIgnoredPages());
		if (pages != null) {
			int leftCount = DataSource.getLeftMenuPageCount();
			int rightCount = DataSource.getRightMenuPageCount();
			for (int i = 0; i < pages.size() && i < leftCount + rightCount; i++) {
				if (i < leftCount) {
					mLeftPages.add(pages.get(i));
				} else {
					mRightPages.add(pages.get(i));
				}
			}
		}

		setVisibility(R.id.btnLeftMenu, !mLeftPages.isEmpty());
		setVisibility(R.id.btnRightMenu, !mRightPages.isEmpty());

		if (mLeftPages.isEmpty() && mRightPages.isEmpty()) {
			Log.w(TAG, "Couldn't initialize overlay menu, requesting data reload");
			scheduleUpdate(UpdateService2.RequestType.RELOAD_CURRENT_LANG);
		}
	}

	/**
	 * Shows the first offer at once and starts the cross-fading: the first change comes after
	 * fadeStartDelay, then one every fadeTimeout, each fading for fadeDuration.
	 */
	protected void initOffers() {
		mOfferHandler.removeCallbacks(mNextOffer);

		mOffers = loadOffers();
		mOfferPosition = 0;
		mFrontOfferId = R.id.offer1;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int holderId : new int[] {R.id.offer1, R.id.offer2}) {
			Fragment old = getSupportFragmentManager().findFragmentById(holderId);
			if (old != null) {
				ft.remove(old);
			}
			// A fade still running from before the pause must not undo the reset below.
			findViewById(holderId).animate().cancel();
		}
		if (!mOffers.isEmpty()) {
			ft.add(R.id.offer1, FragmentOffer.newInstance(mOffers.get(0), 0));
		}
		ft.commit();
		findViewById(R.id.offer1).setAlpha(1f);
		findViewById(R.id.offer2).setAlpha(0f);

		if (mOffers.size() > 1) {
			mOfferHandler.postDelayed(mNextOffer, DataSource.getFadeStartDelay());
		}
	}

	/**
	 * The offers are the content of the Promotions page of the app's language, or the hotel's
	 * default offer when that page has none.
	 */
	private List<Content> loadOffers() {
		List<Content> offers = new ArrayList<Content>();

		for (MenuPage promotions : dbHelper.loadPagesByType(false, MenuPage.PageType.Promotions)) {
			if (DataSource.getLng().equals(promotions.getLng())) {
				List<Content> list = dbHelper.loadContentListByParent(promotions.getLinkId());
				if (list != null) {
					offers.addAll(list);
				}
				break;
			}
		}

		if (offers.isEmpty()) {
			Content defaultOffer = DataSource.getDefaultOffer();
			if (defaultOffer != null) {
				offers.add(defaultOffer);
			}
		}
		return offers;
	}

	private final Runnable mNextOffer = new Runnable() {
		@Override
		public void run() {
			mOfferPosition = (mOfferPosition + 1) % mOffers.size();

			// The next offer goes into the hidden holder, which then fades in over the shown one.
			int backId = (mFrontOfferId == R.id.offer1) ? R.id.offer2 : R.id.offer1;
			getSupportFragmentManager().beginTransaction()
					.replace(backId, FragmentOffer.newInstance(mOffers.get(mOfferPosition), mOfferPosition))
					.commit();

			int duration = DataSource.getFadeDuration();
			findViewById(backId).animate().alpha(1f).setDuration(duration);
			findViewById(mFrontOfferId).animate().alpha(0f).setDuration(duration);
			mFrontOfferId = backId;

			mOfferHandler.postDelayed(this, DataSource.getFadeTimeout());
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		mOfferHandler.removeCallbacks(mNextOffer);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btnLeftMenu) {
			showOverlayMenu(SIDE_LEFT, mLeftPages);
		} else if (viewId == R.id.btnRightMenu) {
			showOverlayMenu(SIDE_RIGHT, mRightPages);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Opens the overlay menu sliding in from its side.
	 */
	private void showOverlayMenu(int side, ArrayList<MenuPage> pages) {
		Bundle args = new Bundle();
		args.putParcelableArrayList("pages", pages);
		args.putInt("side", side);

		FragmentOverlayMenu menu = new FragmentOverlayMenu();
		menu.setArguments(args);

		mOverlaySide = side;
		int enter = (side == SIDE_LEFT) ? android.R.anim.slide_in_left : R.anim.slide_in_right;
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(enter, 0)
				.replace(R.id.overlayContainer, menu, OVERLAY_MENU_TAG)
				.commit();
	}

	/**
	 * Closes the open overlay menu, sliding it out to the side it came from.
	 */
	public void hideOverlayMenu() {
		Fragment menu = getSupportFragmentManager().findFragmentByTag(OVERLAY_MENU_TAG);
		if (menu != null) {
			int exit = (mOverlaySide == SIDE_LEFT) ? R.anim.slide_out_left : android.R.anim.slide_out_right;
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(0, exit)
					.remove(menu)
					.commit();
		}
	}
}
