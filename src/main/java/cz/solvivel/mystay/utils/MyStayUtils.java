/*
 * Helpers for the menu UI: a string equality check that treats nulls as values, and a factory that
 * turns a MenuPage into the fragment that displays it. selectFragment switches on the page's type.
 * Most cases pass the page, a fragment class and an activity class to a three-argument
 * newInstance. The rest call a one-argument newInstance on the fragment class itself. A null page,
 * or a page type with no case, yields null, so callers must check the result before showing it.
 */
package cz.solvivel.mystay.utils;

import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.CameraActivity;
import cz.solvivel.mystay.ui.activities.DetailHtmlActivity;
import cz.solvivel.mystay.ui.activities.ExchangeActivity;
import cz.solvivel.mystay.ui.activities.FormActivity;
import cz.solvivel.mystay.ui.activities.GalleryActivity;
import cz.solvivel.mystay.ui.activities.GuestBookActivity;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.ManagerActivity;
import cz.solvivel.mystay.ui.activities.PlannerActivity;
import cz.solvivel.mystay.ui.activities.PostcardActivity;
import cz.solvivel.mystay.ui.activities.WebActivity;
import cz.solvivel.mystay.ui.activities.chat.ChatActivity;
import cz.solvivel.mystay.ui.activities.facebook.FBCheckInExt2Activity;
import cz.solvivel.mystay.ui.fragments.FragmentAdvertisement;
import cz.solvivel.mystay.ui.fragments.FragmentAppInfo;
import cz.solvivel.mystay.ui.fragments.FragmentChat;
import cz.solvivel.mystay.ui.fragments.FragmentCheckIn;
import cz.solvivel.mystay.ui.fragments.FragmentContact;
import cz.solvivel.mystay.ui.fragments.FragmentCurrency;
import cz.solvivel.mystay.ui.fragments.FragmentGallery;
import cz.solvivel.mystay.ui.fragments.FragmentGuestbook;
import cz.solvivel.mystay.ui.fragments.FragmentList;
import cz.solvivel.mystay.ui.fragments.FragmentManagerContact;
import cz.solvivel.mystay.ui.fragments.FragmentMaps;
import cz.solvivel.mystay.ui.fragments.FragmentMiniButtons;
import cz.solvivel.mystay.ui.fragments.FragmentPhoto;
import cz.solvivel.mystay.ui.fragments.FragmentPostcard;
import cz.solvivel.mystay.ui.fragments.FragmentSinglePage;
import cz.solvivel.mystay.ui.fragments.FragmentSubpage;
import cz.solvivel.mystay.ui.fragments.FragmentTicker;
import cz.solvivel.mystay.ui.fragments.FragmentTripAdvisor;
import cz.solvivel.mystay.ui.fragments.FragmentURL;
import cz.solvivel.mystay.ui.fragments.FragmentWeather;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;

public class MyStayUtils {

	/**
	 * Returns true when both strings are null, or when both are non-null and equal by equals. For
	 * example, (null, null) gives true, (null, "a") gives false and ("a", "a") gives true, so a
	 * null never matches a real string.
	 */
	public static boolean compareNullStr(String s1, String s2){
		boolean successful = false;
		if ((s1 == null) && (s2 == null)) {
			successful = true;
		} else {
			if ((s1 != null) && (s2 != null) && (s1.equals(s2)))
				successful = true;
		}
		return successful;
	}

    /**
     * The declared InstantiationException and IllegalAccessException are not caught here, so any
     * of them thrown while building the fragment reaches the caller.
     */
    public static MyStayFragment selectFragment(MenuPage menuPage) throws InstantiationException, IllegalAccessException {
        MyStayFragment fragment;

        // The null check comes first so that getPageType is never called on a null page.
        if (menuPage == null){
            fragment = null;
        } else {
            // A switch on an enum value throws NullPointerException if getPageType returns null,
            // so a page must always carry a type.
            switch (menuPage.getPageType()) {
                case SinglePage:
                    // SinglePage and URL both pair with WebActivity and differ only in the
                    // fragment class, so changing that activity affects both page types.
                    fragment = FragmentSinglePage.newInstance(menuPage, FragmentSinglePage.class, WebActivity.class);
                    break;
                case Ticker:
                    fragment = FragmentTicker.newInstance(menuPage, FragmentTicker.class, ListActivity.class);
                    break;
                case Contact:
                    // Contact, Map, TripAdvisor, MiniButtons, Weather, Subpage, List and Ad use
                    // one-argument factories with no activity class, so any activity they open is
                    // chosen inside those fragments.
                    fragment = FragmentContact.newInstance(menuPage);
                    break;
                case Form:
                    // Form and Planner have no fragment subclass of their own. Both build a plain
                    // MyStayFragment, and only the activity class passed with it tells them apart.
                    fragment = MyStayFragment.newInstance(menuPage, MyStayFragment.class, FormActivity.class);
                    break;
                case Photo:
                    fragment = FragmentPhoto.newInstance(menuPage, FragmentPhoto.class, CameraActivity.class);
                    break;
                case Converter:		//Currency
                    fragment = FragmentCurrency.newInstance(menuPage, FragmentCurrency.class, ExchangeActivity.class);
                    break;
                case Planner:
                    fragment = MyStayFragment.newInstance(menuPage, MyStayFragment.class, PlannerActivity.class);
                    break;
                case Map:
                    fragment = FragmentMaps.newInstance(menuPage);
                    break;
                case Postcard:
                    fragment = FragmentPostcard.newInstance(menuPage, FragmentPostcard.class, PostcardActivity.class);
                    break;
                case FacebookCheckIn:
                    fragment = FragmentCheckIn.newInstance(menuPage, FragmentCheckIn.class, FBCheckInExt2Activity.class);
                    break;
                case TripAdvisor:
                    fragment = FragmentTripAdvisor.newInstance(menuPage);
                    break;
                case AppInfo:
                    fragment = FragmentAppInfo.newInstance(menuPage, FragmentAppInfo.class, DetailHtmlActivity.class);
                    break;
                case Guestbook:
                    fragment = FragmentGuestbook.newInstance(menuPage, FragmentGuestbook.class,GuestBookActivity.class);
                    break;
                case Chat:
                    fragment = FragmentChat.newInstance(menuPage, FragmentChat.class, ChatActivity.class);
                    break;
                case ManagerContact:
                    fragment = FragmentManagerContact.newInstance(menuPage, FragmentManagerContact.class, ManagerActivity.class);
                    break;
                case URL:
                    fragment = FragmentURL.newInstance(menuPage, FragmentURL.class, WebActivity.class);
                    break;
                case MiniButtons:
                    fragment = FragmentMiniButtons.newInstance(menuPage);
                    break;
                case Weather:
                    fragment = FragmentWeather.newInstance(menuPage);
                    break;
                case Gallery:
                    fragment = FragmentGallery.newInstance(menuPage, FragmentGallery.class, GalleryActivity.class);
                    break;
                case Subpage:		//Subpages (kapitoly)
                    fragment = FragmentSubpage.newInstance(menuPage);
                    break;
                case List:
                    fragment = FragmentList.newInstance(menuPage);
                    break;
                case Ad:
                    fragment = FragmentAdvertisement.newInstance(menuPage);
                    break;
                // Page types without a case fall through to null, the same result as a null page.
                // A new page type therefore shows nothing until a case is added here.
                default:
                    fragment = null;
                    break;
            }
        }

        // Every branch assigns fragment exactly once, so this single return covers all paths.
        return fragment;
    }
}
