/*
 * Shows a weather forecast for a menu page in a grid, one cell per day, each with a bundled or
 * downloaded icon, a formatted date and a temperature. updateUI reads the page's content from the
 * local database. When that is empty or a refresh is forced, it downloads the content as JSON,
 * stores it and refills the adapter from the first content item's extra data. If that data does
 * not start with today, a three-day list from today is built, with placeholder days marked
 * "unknown". onResume loads and starts an hourly timer whose ticks are posted to the main thread
 * and refresh only while resumed and online.
 */
package cz.solvivel.mystay.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.events.BusEvent;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataWeather;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.DateUtils;
import cz.solvivel.mystay.utils.DbUtils;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class FragmentWeather extends MyStayFragment implements AdapterView.OnItemClickListener  {

	/**
	 * Created in onCreateView and null before that, which is why updateUI and its callback check
	 * it before use.
	 */
	private WeatherAdapter mAdapter;
	private List<Content> mContent;
	/**
	 * Maps weather icon names to drawables whose bitmaps are cached; newInstance is the only
	 * caller of createIcons in this class.
	 */
	private Map<String, IconWeather> weatherIcons;

	private Timer mTimer;
	/**
	 * Gate read each time a posted tick runs: false from onCreateView, true from onResume or
	 * setTimer, false again after onPause.
	 */
	private AtomicBoolean mRunTimer;
	/**
	 * Created in onCreateView, so it is bound to the main thread's looper, and Runnables posted
	 * from the Timer's background thread run there.
	 */
	private Handler mHandler;

	/**
	 * Runs on the Timer thread and only posts a forced refresh to mHandler; the resume and online
	 * checks happen when the Runnable runs, so ticks that arrive while paused or offline are
	 * dropped, not deferred.
	 */
	private TimerTask updatePocasi = new TimerTask() {
		@Override
		public void run() {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mRunTimer.get() && (OSUtils.isOnline(getActivity()))) {
							updateUI(true);
						}
					}
				});
			}
		}
	};

	/**
	 * Keys must match the icon_name values in the weather data, and "unknown" is the key
	 * getUnknownData gives its placeholder days. A name with no entry gets no bundled bitmap, so
	 * the adapter falls back to icon_url.
	 */
	public void createIcons() {
		weatherIcons = new HashMap<String, IconWeather>();

		weatherIcons.put("clear", new IconWeather("clear", R.drawable.clear));
		weatherIcons.put("cloudy", new IconWeather("cloudy", R.drawable.cloudy));
		weatherIcons.put("flurries", new IconWeather("flurries", R.drawable.flurries));
		weatherIcons.put("fog", new IconWeather("fog", R.drawable.fog));
		weatherIcons.put("hazy", new IconWeather("hazy", R.drawable.hazy));
		weatherIcons.put("chanceflurries", new IconWeather("chanceflurries", R.drawable.chanceflurries));
		weatherIcons.put("chancerain", new IconWeather("chancerain", R.drawable.chancerain));
		weatherIcons.put("chancesleet", new IconWeather("chancesleet", R.drawable.chancesleet));
		weatherIcons.put("chancesnow", new IconWeather("chancesnow", R.drawable.chancesnow));
		weatherIcons.put("chancestorm", new IconWeather("chancestorm", R.drawable.chancestorm));
		weatherIcons.put("chancetstorms", new IconWeather("chancetstorms", R.drawable.chancetstorm));
		weatherIcons.put("chancerain", new IconWeather("chancerain", R.drawable.chancerain));
		weatherIcons.put("lightrain", new IconWeather("lightrain", R.drawable.lightrain));
		weatherIcons.put("mostlycloudy", new IconWeather("mostlycloudy", R.drawable.mostlycloudy));
		weatherIcons.put("mostlysunny", new IconWeather("mostlysunny", R.drawable.mostlysunny));
		weatherIcons.put("partlycloudy", new IconWeather("partlycloudy", R.drawable.partlycloudy));
		weatherIcons.put("partlysunny", new IconWeather("partlysunny", R.drawable.partlysunny));
		weatherIcons.put("rain", new IconWeather("rain", R.drawable.rain));
		weatherIcons.put("sleet", new IconWeather("sleet", R.drawable.sleet));
		weatherIcons.put("snow", new IconWeather("snow", R.drawable.snow));
		weatherIcons.put("snowtstorm", new IconWeather("snowtstorm", R.drawable.snowtstorm));
		weatherIcons.put("sunny", new IconWeather("sunny", R.drawable.sunny));
		weatherIcons.put("tstorms", new IconWeather("tstorms", R.drawable.tstorms));

		weatherIcons.put("unknown", new IconWeather("unknown", R.drawable.weather_unknown));
	}

	/**
	 * Returns null when the name has no entry or on any exception, for example when the map was
	 * never filled or the fragment has no activity; callers treat null as "no bundled icon".
	 */
	public Bitmap getWeatherBitmap(String iconName) {
		Bitmap bitmap = null;
		try {
			Resources res = getActivity().getResources();

			if (weatherIcons.containsKey(iconName)) {
				IconWeather iw = weatherIcons.get(iconName);
				bitmap = iw.getBitmap(res);
			}
		}
		catch (Exception ex) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Decodes its drawable only on the first getBitmap call and then returns the same Bitmap, so
	 * each icon is decoded at most once per map.
	 */
	public class IconWeather {
		public String iconName;
		public int iconResource;
		public Bitmap iconBmp;

		public IconWeather(String name, int res) {
			iconName = name;
			iconResource = res;
		}

		public Bitmap getBitmap(Resources res) {
			if (iconBmp == null) {
				iconBmp = BitmapFactory.decodeResource(res, iconResource);
			}

			return iconBmp;
		}
	}

	public class WeatherAdapter extends ArrayAdapter<ExtraData> {
		public WeatherAdapter(Context context, int resource, int textViewResourceId, List<ExtraData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "segment_weather", R.layout.segment_weather);
				v = inflater.inflate(layoutID, parent, false);
			}

			AQuery aq = new AQuery(v);
			final ExtraData rowData = getItem(position);

			if (rowData.getContentType() == Content.ContentType.Weather) {
				ExtraDataWeather weatherData = (ExtraDataWeather) rowData;

				ImageView icon = (ImageView) v.findViewById(R.id.iconDay);
				TextView textT = (TextView) v.findViewById(R.id.textDay);
				TextView textD = (TextView) v.findViewById(R.id.datumDay);

				boolean todayDateFormat = false;

				// Reads the boolean todayDateFormat from the app's manifest meta-data; a missing
				// key gives false, and a missing meta-data bundle throws here and leaves it false.
				try {
					ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = info.metaData;
					todayDateFormat = bundle.getBoolean("todayDateFormat");
				} catch (Exception ex) {
				}

				boolean tempFahrenheit = false;

				// Same manifest lookup for tempFahrenheit, again false when absent.
				try {
					ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = info.metaData;
					tempFahrenheit = bundle.getBoolean("tempFahrenheit");
				} catch (Exception ex) {
				}

				textD.setText(weatherData.getTodayDateFormated(todayDateFormat));
				FontUtils.styleFont(textD, getActivity().getAssets());

				textT.setText(weatherData.getTempFahrenheit(tempFahrenheit));
				FontUtils.styleFont(textT, getActivity().getAssets());

				Bitmap bmp = getWeatherBitmap(weatherData.icon_name);
				// With neither a bundled bitmap nor a URL the icon is not touched, so a recycled
				// view keeps the image it already showed.
				if (!TextUtils.isEmpty(weatherData.icon_url) || bmp != null) {

					// The bundled icon is chosen by icon_name; icon_url is loaded only when there is
					// none.
					if (bmp != null) {
						icon.setImageBitmap(bmp);
					}
					else {
						aq.id(R.id.iconDay).image(weatherData.icon_url);
					}

					// MULTIPLY multiplies each pixel by this colour: white pixels take the button
					// text colour and black pixels stay black.
					int buttonColor = getActivity().getResources().getColor(R.color.mystay_button_text);

					// getDrawable is null when nothing has been set on the view yet.
					if (icon.getDrawable() != null) {
						icon.getDrawable().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
					}
				}
			}

			// The tag is what onClick checks. setOnClickListener makes the view clickable again,
			// so taps on the frame still reach onClick after setClickable(false).
			LinearLayout ramTlacitka = (LinearLayout) v.findViewById(R.id.btnDay);
			ramTlacitka.setTag(rowData);
			ramTlacitka.setClickable(false);
			ramTlacitka.setOnClickListener(FragmentWeather.this);

			return v;
		}

	}

	public static FragmentWeather newInstance(MenuPage mp) {
		FragmentWeather fragment = new FragmentWeather();
		// Fills the icon map before the fragment is used; the MenuPage stored under
		// "fragment_type" is read back as mMenuPage in onCreateView.
		fragment.createIcons();

		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);

		fragment.setArguments(args);

		return fragment;
	}

	public FragmentWeather() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_weather", R.layout.fragment_weather);
		View rootView = inflater.inflate(layoutID, container, false);

		mMenuPage = getArguments().getParcelable("fragment_type");

        List<ExtraData> edList = new ArrayList<ExtraData>();
		layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "segment_weather", R.layout.segment_weather);
		mAdapter = new WeatherAdapter(getActivity(), layoutID, R.id.textDay, edList);

		GridView gridView = (GridView) rootView.findViewById(R.id.grid);
		if (gridView != null) {
			gridView.setOnItemClickListener(this);
			gridView.setAdapter(mAdapter);
		}

		// Resets per-view state: with no timer, setTimer creates one, and ticks stay disabled
		// until mRunTimer is set.
		mTimer = null;
		mHandler = new Handler();
		mRunTimer = new AtomicBoolean(false);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	// Refreshes now, then schedules an hourly refresh starting at the next full hour.
	public void setTimer() {
		Calendar cc = Calendar.getInstance(Locale.getDefault());
		updateUI(true);

		// A TimerTask can be scheduled only once, so each new timer gets a new task that runs
		// updatePocasi. An existing timer is left running.
		if (mTimer != null) {
			return;
		}

		// 3,600,000 ms = 60 × 60 × 1000, one hour.
		int perioda = 3600000;	// hodina

		// Example: at 14:37:20 the calendar becomes 15:37:20 and then 15:00:20; seconds and
		// milliseconds are kept, so the first tick comes at 15:00:20 and then every hour.
		cc.add(Calendar.HOUR_OF_DAY, 1);
		cc.set(Calendar.MINUTE, 0);

		try {
			Date dtFrom = new Date(cc.getTimeInMillis());
			if (mTimer == null) {
				mTimer = new Timer();
			}

			mRunTimer.set(true);

			// With fixed-rate scheduling, ticks delayed (for example while the device sleeps) can
			// run in quick succession to catch up, each posting a forced refresh.
			mTimer.scheduleAtFixedRate(new TimerTask() { public void run() { updatePocasi.run(); } }, dtFrom, perioda);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Returns the first item dated on the same day as date, or null for a null or empty list or no
	 * match; each item is cast to ExtraDataWeather, so the list must hold only weather items.
	 */
	public ExtraDataWeather findListItemByDate(Calendar date, List<ExtraData> pocasiList) {
		if (pocasiList != null && pocasiList.size() > 0) {
			for (ExtraData ed : pocasiList) {
				ExtraDataWeather weather = (ExtraDataWeather) ed;
				Calendar dt = weather.getDate();
				if (dt != null && DateUtils.compareDay(dt, date)) {
					return weather;
				}
			}
		}

		return null;
	}

	/**
	 * Always returns three entries: fromDate and the next two days, each reusing a matching item
	 * from pocasiList or else a placeholder with empty temperatures. Example: from Monday, with
	 * data only for Tuesday, this gives placeholder Monday, the stored Tuesday and placeholder
	 * Wednesday.
	 */
	public List<ExtraData> getUnknownData(Calendar fromDate, List<ExtraData> pocasiList) {
		List<ExtraData> list = new ArrayList<ExtraData>();

		long today = fromDate.getTimeInMillis();

		for (int i = 0; i < 3; i++) {
			// A fresh Calendar from the same start time each pass, so i days are added to the
			// start rather than to the previous day.
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(today);
			day.add(Calendar.DAY_OF_MONTH, i);

			ExtraDataWeather edwOld = findListItemByDate(day, pocasiList);
			if (edwOld != null) {
				list.add(edwOld);
				continue;
			}

			ExtraDataWeather edw = new ExtraDataWeather();
			edw.date_formated = DateUtils.formatWeather(day);
			edw.date = DateUtils.formatWeatherFull(day);
			edw.temp = "";
			edw.temp_high = "";
			edw.temp_low = "";
			edw.temp_unit = "";
			edw.icon_name = "unknown";

			list.add(edw);
		}

		return list;
	}

	/**
	 * Only the first item is checked, so data that starts yesterday counts as invalid even if it
	 * also covers today.
	 */
	public boolean checkValidData(List<ExtraData> list) {
		boolean result = false;

		Calendar today = Calendar.getInstance(Locale.getDefault());

		if (list != null && list.size() > 0) {
			ExtraDataWeather pocasi = (ExtraDataWeather) list.get(0);
			if (pocasi != null) {
				result = DateUtils.compareDay(pocasi.getDate(), today);
			}
		}

		return result;
	}

	/**
	 * The download is asynchronous: this method returns before the adapter changes, and the
	 * callback later replaces mContent and the stored content for the page.
	 */
	public void updateUI(boolean force) {
		try {
			mContent = dbHelper.loadContentListByParent(mMenuPage.id_link);

			if (mContent == null || mContent.size() <= 0 || force) {
				Log.i("FragmentWeather", "--- Update weather from web");

				String detailUrl = DataSource.getLinkByIdUrl(mMenuPage.id_link, DataSource.ApiMode.Default);

				AQuery aq = new AQuery(getActivity());

				aq.ajax(detailUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						// A null JSON result leaves mContent, the database and the adapter
						// unchanged.
						if (json != null) {
							List<Content> list = Content.parseContentList(json);
							mContent = list;
							// Stored before the adapter check, so the cache is refreshed even when
							// no adapter exists.
							dbHelper.storeContent(list, mMenuPage.id_link, mMenuPage.getLng());

							if (list != null && list.size() > 0) {
								if (mAdapter != null) {
									mAdapter.clear();
									// Only the first Content item's extra data supplies the days.
									Content cont = list.get(0);
									List<ExtraData> edList = cont.getExtraData();

									boolean isValid = checkValidData(edList);
									if (!isValid) {
										Calendar today = Calendar.getInstance(Locale.getDefault());
										edList = getUnknownData(today, edList);
										DbUtils.AddAll(mAdapter, edList);
									} else {
										DbUtils.AddAll(mAdapter, edList);
									}

									mAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
			}
			else {
				if (mAdapter != null) {
					mAdapter.clear();

					// This branch runs only when mContent has at least one item, so get(0) has an
					// element.
					Content cont = mContent.get(0);
					List<ExtraData> edList = cont.getExtraData();

					boolean isValid = checkValidData(edList);
					if (!isValid) {
						Calendar today = Calendar.getInstance(Locale.getDefault());
						edList = getUnknownData(today, edList);
						DbUtils.AddAll(mAdapter, edList);
					} else {
						DbUtils.AddAll(mAdapter, edList);
					}

					mAdapter.notifyDataSetChanged();
				}
			}
		}
		catch (Exception ex) {
			// Covers the cache read and request setup; the callback runs later, outside this try.
			ex.printStackTrace();
			Log.e("FragmentWeather", "updateUI", ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ticks are re-enabled before loading; setTimer then forces a download and adds no second
		// timer if this view already has one.
		mRunTimer.set(true);

		updateUI(false);
		setTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The timer keeps running; its ticks are skipped until onResume sets the flag again.
		mRunTimer.set(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view's timer ends with it; a new view starts a new one.
		if (mTimer != null) mTimer.cancel();
	}

	@Override
	public void onClick(View v) {
		// Only tagged views, which are the btnDay frames set in getView, record the screen and
		// post a BusEvent.
		if (v.getTag() != null) {
			MyStayTracker.trackScreen(getActivity(), "Weather widget");
			BusProvider.getInstance().post(new BusEvent());
		}
	}

}
