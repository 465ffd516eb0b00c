package cz.solvivel.mystay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataLocation;
import cz.solvivel.mystay.models.ExtraDataUrl;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.CameraActivity;
import cz.solvivel.mystay.ui.activities.DetailHtmlActivity;
import cz.solvivel.mystay.ui.activities.ExchangeActivity;
import cz.solvivel.mystay.ui.activities.FormActivity;
import cz.solvivel.mystay.ui.activities.GalleryActivity;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.PlannerActivity;
import cz.solvivel.mystay.ui.activities.PostcardActivity;
import cz.solvivel.mystay.ui.activities.PromotionsActivity;
import cz.solvivel.mystay.ui.activities.SaltoActivity;
import cz.solvivel.mystay.ui.activities.SettingsActivity;
import cz.solvivel.mystay.ui.activities.SubPageActivity;
import cz.solvivel.mystay.ui.activities.WebActivity;
import cz.solvivel.mystay.ui.activities.WebFullscreenActivity;
import cz.solvivel.mystay.ui.activities.chat.ChatActivity;
import cz.solvivel.mystay.ui.activities.map.MapDetailActivityEx;
import cz.solvivel.mystay.ui.activities.map.MapRouteActivity;
import cz.solvivel.mystay.ui.activities.question.QuestionActivity;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class WebViewOpener {

    /**
     * Host activity that starts every target screen and owns the toasts. The constructor sets it,
     * so it is only null if null was passed in.
     */
    private Activity activity = null;

    /**
     * Shared helper taken from DatabaseManager once, at construction. The module and content
     * branches use it to look up pages, content and extra data by numeric id.
     */
    private DatabaseHelper databaseHelper;

    public WebViewOpener(Activity activity) {
        this.activity  = activity;

        databaseHelper = DatabaseManager.getHelper();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Decides where a link goes and opens it. Every return statement yields true, so the WebView
     * never navigates on its own. Only the final fallback branch loads a URL into the given view.
     * title_main is used only as the title for map modules.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String urlEncoded, String title_main) {
        String url_tel = "tel:";
        String url_geo = "geo:";
        String url_openview = "openview://";
        String url_mailto = "mailto:";
        String url_callback = "mystay://alert/";
        String url_mystay = "mystay://";
        String url_http = "http:";
        String url_https = "https:";

        String url;
        Log.w("WebViewOpener", urlEncoded);

        try {
            // URLDecoder turns '+' into a space, so a leading plus in a phone number is escaped
            // first. For example, "tel:+420123" becomes "tel:%2B420123" and decodes back to
            // "tel:+420123".
            if (urlEncoded.startsWith(url_tel)) {
                urlEncoded = urlEncoded.replaceFirst(url_tel + "\\+", url_tel + "%2B");
            }

            url = URLDecoder.decode(urlEncoded, "UTF-8");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.w("WebViewOpener", "Can't decode url: " + urlEncoded, e);
            // Malformed escapes such as a lone '%' raise IllegalArgumentException. In that case
            // the raw string is used unchanged, so routing still happens.
            url = urlEncoded;
        }

        if (url.contains(url_mystay)) {
            String value = (String) url.subSequence(url_mystay.length(), url.length());
            String[] parameters = value.split("/");

            if (parameters.length > 0) {
                if (parameters[0].equals("alert") && parameters.length >= 2) {
                    if (!TextUtils.isEmpty(parameters[1])) {
                        // Takes everything after "alert/" as the message rather than just segment
                        // 1, so a message containing slashes stays whole. For example,
                        // "alert/Room/ready" shows "Room/ready".
                        String values_dec = Uri.decode(value.substring(parameters[0].length() + 1));

                        if (!TextUtils.isEmpty(values_dec)) {
                            Toast.makeText(getActivity(), values_dec, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (parameters[0].equals("activity") && parameters.length == 2) {
                    String pack = getActivity().getPackageName();
                    // Exactly two segments are required, so the class name cannot contain '/'. It
                    // is resolved against the app package: "activity/ui.Foo" targets
                    // "<package>.ui.Foo". A class that cannot be started throws, and the exception
                    // is printed rather than rethrown.
                    String className = parameters[1];

                    if (!TextUtils.isEmpty(pack) && !TextUtils.isEmpty(className)) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName(pack, pack + "." + className);
                            getActivity().startActivityForResult(intent, 3000);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (parameters[0].equals("module") && parameters.length == 3) {
                    try {
                        // Segment 1 is the numeric page type and segment 2 is the page id.
                        // Non-numeric values throw NumberFormatException, which the catch below
                        // swallows, so nothing opens.
                        MenuPage.PageType typ = MenuPage.PageType.parseInt(Integer.valueOf(parameters[1]));
                        int id = Integer.valueOf(parameters[2]);

                        Intent intent = null;

                        MenuPage mp = databaseHelper.loadPageById(id);

                        // When the page is not stored locally, a placeholder carrying only the id
                        // (as id_link) is sent, with parent and level set to 0.
                        if (mp == null) {
                            mp = new MenuPage();
                            mp.id_link = id;
                            mp.id_parent = 0;
                            mp.level = 0;
                        }

                        // Settings and Salto open without page data. A page type with no case here
                        // leaves intent null, so nothing is launched.
                        switch (typ) {
                            case Settings :
                                intent = new Intent(getActivity(), SettingsActivity.class);
                                break;

                            case Salto :
                                intent = new Intent(getActivity(), SaltoActivity.class);
                                break;

                            case Promotions :
                                intent = new Intent(getActivity(), PromotionsActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Form :
                                intent = new Intent(getActivity(), FormActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Question :
                                intent = new Intent(getActivity(), QuestionActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Postcard :
                                intent = new Intent(getActivity(), PostcardActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Gallery :
                                intent = new Intent(getActivity(), GalleryActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Planner :
                                intent = new Intent(getActivity(), PlannerActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Converter :
                                intent = new Intent(getActivity(), ExchangeActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Photo :
                                intent = new Intent(getActivity(), CameraActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Chat:
                                intent = new Intent(getActivity(), ChatActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case List:
                                intent = new Intent(getActivity(), ListActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Subpage:
                                intent = new Intent(getActivity(), SubPageActivity.class);
                                // Marks the subpage as opened from a link rather than as a child
                                // page.
                                intent.putExtra("child_page", false);
                                intent.putExtra("menu_page", mp);
                                break;

                            case SinglePage:
                                intent = new Intent(getActivity(),WebActivity.class);
                                intent.putExtra("menu_page", mp);
                                break;

                            case Map:      //mapy
                                intent = new Intent(getActivity(), MapDetailActivityEx.class);
                                // The map screen reads its page under "mappage", not "menu_page".
                                // The title is added only when the caller supplied a non-empty
                                // one.
                                intent.putExtra("mappage", mp);

                                if (!TextUtils.isEmpty(title_main)) {
                                    intent.putExtra("title", title_main);
                                }

                                // A value of -1 makes the map screen open on its list of child
                                // points, while 0 opens the map itself.
                                if (mp.getChildCount() > 0) {
                                    //by default show list of children points
                                    intent.putExtra("categorie", -1);
                                } else {
                                    //show map
                                    intent.putExtra("categorie", 0);
                                }
                                break;
                        }

                        if (intent != null) {
                            getActivity().startActivityForResult(intent, 3000);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }  else if (parameters[0].equals("content") && parameters.length == 3) {
                    // Content links have the form content/<type name>/<id>. The type is parsed
                    // from text, unlike the numeric module type.
                    Content.ContentType typ = Content.ContentType.parseStr(parameters[1]);
                    int id = Integer.valueOf(parameters[2]);

                    Intent intent = null;

                    Content cont = databaseHelper.loadContent(id);

                    // Missing content gets a placeholder holding only the id, with public id and
                    // date zeroed, so the screens below still receive an object.
                    if (cont == null) {
                        cont = new Content();
                        cont.id_content = id;
                        cont.public_id = 0;
                        cont.date_public = 0L;
                    }
                    // Extra data is always loaded by the link id and attached, including to a
                    // placeholder.
                    cont.extraData = databaseHelper.loadExtraDatas(id);

                    switch (typ) {
                        case Url:
                            // Opening an external URL needs a network. When offline, the toast
                            // from showOffline is the only result.
                            if (showOffline()) {
                                return true;
                            }

                            List<ExtraData> list = cont.getExtraData();

                            if (list != null && list.size() > 0) {
                                // Only the first extra-data entry is used, and it is cast to
                                // ExtraDataUrl. An empty list leaves intent null, so nothing
                                // opens.
                                ExtraDataUrl urlData = (ExtraDataUrl) list.get(0);

                                if (urlData != null) {
                                    // The literal text "null" counts as missing, and both cases
                                    // show the url_error toast instead of opening anything.
                                    if (!TextUtils.isEmpty(urlData.url) && !urlData.url.equals("null")) {
                                        intent = new Intent(getActivity(), WebFullscreenActivity.class);
                                        intent.putExtra("url", urlData.url);
                                    } else {
                                        String tmp = getActivity().getResources().getString(R.string.url_error);
                                        Toast.makeText(getActivity(), tmp, Toast.LENGTH_SHORT).show();

                                        return true;
                                    }
                                }
                            }
                            break;

                        case Gallery:
                            intent = new Intent(getActivity(), GalleryActivity.class);
                            intent.putExtra("content", cont);
                            break;

                        case Simple:
                        case Event:
                            intent = new Intent(getActivity(), WebActivity.class);
                            intent.putExtra("content", cont);
                            break;

                        case Route:
                            intent = new Intent(getActivity(), MapRouteActivity.class);
                            intent.putExtra("content", cont);
                            break;

                        case Location:
                            // The location detail screen takes individual fields instead of the
                            // Content object, so any new field must be added as a separate extra
                            // here.
                            intent = new Intent(getActivity(), DetailHtmlActivity.class);
                            intent.putExtra("content", cont.content);
                            intent.putExtra("title", cont.title);
                            intent.putExtra("image", cont.annotation_image);
                            intent.putExtra("thumb", cont.annotation_image_thumb);
                            intent.putExtra("id", cont.id_content);

                            if (!TextUtils.isEmpty(cont.annotation_sound)) {
                                intent.putExtra("audio", cont.annotation_sound);
                            }

                            List<ExtraData> list2 = cont.getExtraData();

                            if (list2 != null && list2.size() > 0) {
                                // The first extra-data entry is cast to ExtraDataLocation. The pin
                                // label prefers the location's own title and falls back to the
                                // content title.
                                ExtraDataLocation loc = (ExtraDataLocation) list2.get(0);

                                if (loc != null) {
                                    intent.putExtra("lat", loc.lat);
                                    intent.putExtra("lon", loc.lon);
                                    intent.putExtra("info", TextUtils.isEmpty(loc.title)? cont.title : loc.title);
                                }
                            }
                            break;

                    }

                    if (intent != null) {
                        getActivity().startActivityForResult(intent, 3000);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            }

        } else if (url.contains(url_tel)) {
            // Passes everything after "tel:" to the dialer helper. For example, "tel:+420 123"
            // gives "+420 123".
            String value = (String) url.subSequence(url_tel.length(), url.length());

            ContextUtils.openPhoneCall(value, getActivity());

        } else if (url.contains(url_geo)) {
			String souradnice = null;
			String title = null;
			
			// Accepts "geo:lat,lng" or "geo:lat,lng;title=Name". For example,
			// "geo:50.08,14.42;title=Hotel" gives lat "50.08", lng "14.42" and title "Hotel".
			String value = (String) url.subSequence(url_geo.length(), url.length());

			try {
			if (value.contains(";")) {
				String[] line = value.split(";");
				// With more than one ';', both coordinates and title stay null, and the map opens
				// with null coordinates.
				if (line.length == 2) {
					souradnice = line[0];
					title = line[1];
				}
			} else {
				souradnice = value;
			}
			
			String lat = null;
			String lng = null;
			
			if (!TextUtils.isEmpty(souradnice)) {
				String[] lines = souradnice.split(",");
				
				// Coordinates are read only when the text splits on ',' into exactly two parts.
				// Otherwise lat and lng stay null.
				if (lines.length == 2) {
					lat = lines[0];
					lng = lines[1];
				}
			}
			
			if (!TextUtils.isEmpty(title)) {
				String[] lines = title.split("=");
				
				// Only a "title=" pair is decoded, and this is a second decoding pass after the
				// one on the whole URL. Any other suffix is used as the title text unchanged.
				if (lines.length == 2 && lines[0].equals("title")) {
					title = java.net.URLDecoder.decode(lines[1], "UTF-8");
				}
			}
			
			Intent intentH = new Intent(activity, MapDetailActivityEx.class);

			if (lat != null && lng != null) {
				lat = lat.replaceAll(",", ".");
				lng = lng.replaceAll(",", ".");
			}
			
			intentH.putExtra("coords_lat", lat);
			intentH.putExtra("coords_lng", lng);
			// Without a title, the pin is labelled with the coordinates joined by a comma.
			intentH.putExtra("coords_title", TextUtils.isEmpty(title) ? lat + "," + lng : title);
			// Shows a single point with no list and without treating it as the home location.
			intentH.putExtra("hide_list", true);
			intentH.putExtra("coords_home", false);
			
			// Every exception from parsing or launching is swallowed by the catch below, so a bad
			// geo link does nothing.
			activity.startActivityForResult(intentH, 3000);
			
			} catch (Exception e) {
				// ok - nieco je zle s url
			}
			
        } else if (url.contains(url_openview)) {
            // openview links are ignored

        } else if (url.contains(url_callback)) {
            try {
                String value = (String) url.subSequence(url_callback.length(), url.length());
                String values_dec = Uri.decode(value);

                if (!TextUtils.isEmpty(values_dec)) {
                    Toast.makeText(getActivity(), values_dec, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {

            }

        } else if (url.contains(url_mailto)) {
            // Passes everything after "mailto:" to the e-mail helper unchanged.
            String value = (String) url.subSequence(url_mailto.length(), url.length());
            ContextUtils.openEmailClient(value, getActivity());

        } else if (url.contains(url_http) || url.contains(url_https)) {
            // When offline, nothing opens beyond the toast shown by showOffline.
            if (showOffline()) {
                //error - cez http nie je mozne otvorit web
            } else {
                Intent intent = new Intent(activity, WebFullscreenActivity.class);
                // The original, still-encoded URL is passed, so escaped query characters reach the
                // browser screen intact.
                intent.putExtra("url", urlEncoded);
                activity.startActivityForResult(intent, 3000);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } else {
            // Any other scheme or relative link loads into the same WebView, but only when online
            // and a view was supplied.
            if (!showOffline() && view != null) {
                view.loadUrl(url);
            }
        }

        // Returning true reports the link as handled, which keeps the WebView from navigating
        // itself.
        return true;
    }

    /**
     * Returns true when OSUtils reports no connectivity, after showing the web_offline toast (the
     * toast is skipped if there is no activity). Callers treat true as a reason to stop before
     * opening web content.
     */
    public boolean showOffline() {
        boolean res = false;

        if (!OSUtils.isOnline(getActivity())) {
            Context ctx = getActivity();

            if (ctx != null) {
                String msg = ctx.getResources().getString(R.string.web_offline);
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }

            res = true;
        }

        return res;
    }

}
