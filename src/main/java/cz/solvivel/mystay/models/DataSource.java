/*
 * Holds app-wide configuration in static fields and builds the CMS API URLs the app calls.
 * initMetadata must run first. It copies the manifest meta-data into the fields, stores the
 * resources interface, obtains the database helper and settles the stored UI language. The getters
 * then expose those values. Each URL builder starts from getDomenaUrl, which resolves a root URL
 * (cached, read from the database config, or a built-in default), substitutes the hotel code and
 * appends an API query. Many query values are joined with %7C, the URL-encoded pipe. getLng and
 * getSaltoKey read the database through the shared dbHelper.
 */
package cz.solvivel.mystay.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.interfaces.HotelResourcesInterface;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

public class DataSource {

	/**
	 * Request detail level; getLinkByIdUrl sends the numeric value as the mode parameter, so Extra
	 * becomes mode=2.
	 */
	public enum ApiMode
	{
		Default(0),
		Basic(1),
		Extra(2),
		List(3);

		private int value;

		private ApiMode(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}
	}

	private static String hotel = null;
	private static String fbPageId = null;
	private static String fbAppId = null;
    private static String googleApiKey = null;
	private static LatLng homeCoordinates = null;
	private static String fbCoordinates = null;
	private static String fbPermissions = null;
	private static String fbFeedUrl = null;
	private static int updateInterval;
	/**
	 * Shared database helper, assigned by initMetadata and again by getDomenaUrl; getLng and
	 * getSaltoKey read through it.
	 */
	private static DatabaseHelper dbHelper = null;
	private static String gitHash = null;
	private static String gitBranch = null;
	private static String gaTrackingId = null;
	private static boolean hideChatUserInfo = false;
	private static boolean hideFormUserInfo = false;
	private static boolean hideGuestbookUserInfo = false;
	/**
	 * Root URL template cached by getDomenaUrl after its first successful lookup; it still holds
	 * the $hotel$ placeholder.
	 */
	private static String baseDomena = null;
	private static int apiVersion;
	private static boolean useAnimation = true;
    private static boolean importDefaultData = false;

	private static String template = null;
	private static String fontNameRegular = null;
	private static String fontNameBold = null;
	private static String fontNameItalic = null;
	private static int leftMenuPageCount = 0;
	private static int rightMenuPageCount = 0;
	private static int defaultTravelMode = 0;
	private static boolean useCustomFont;
	private static boolean showUpdateAlert = false;
	private static String mapType = null;
    private static String gcmSenderId = null;

	private static String libGitHash = null;
	private static String libGitBranch;
	private static int libVersionCode;
	private static String libVersionName = null;

	private static int fadeDuration;
	private static long fadeTimeout;
	private static long fadeStartDelay;

	private static String pushRegUrl;
	private static boolean skipExchangeUpdate;

	/**
	 * Cache sizes as percentages, clamped in initMetadata to 1-25 and 1-60 respectively.
	 */
	private static int backgroundBitmapCacheSizePercent;
	private static int imageMemoryCacheSizePercent;
	private static boolean enableSettings;
	/**
	 * Set at the end of initMetadata so that later calls do nothing.
	 */
	private static boolean initialized;
	private static HotelResourcesInterface hotelResources;
	private static String defaultLang;
	private static String allowedLang;

	public static String getDomenaUrl(String url, String hotelCode) {
		String domena = baseDomena;
		try {
			if(TextUtils.isEmpty(domena)) {
				dbHelper = DatabaseManager.getHelper();
				domena = dbHelper.getConfigValueS("URL_ROOT", "http://$hotel$.hotelpanel.example/apistream/", null);
				if(TextUtils.isEmpty(domena)) domena = "http://$hotel$.hotelpanel.example/apistream/";
				// Once cached, a later change to URL_ROOT in the database is not picked up while
				// the process keeps this value.
				baseDomena = domena;
			}
			// Runs for cached values too, so a root stored without a slash still yields root + "/"
			// + url.
			if(!domena.endsWith("/")) domena += "/";
		} catch (Exception e) {
			domena = "http://$hotel$.hotelpanel.example/apistream/";
		}
		domena = domena.replace("$hotel$", hotelCode);
		return domena + url;
	}

	/**
	 * Root URL for the manifest's hotel code with nothing appended.
	 */
	public static String getBaseDomain() {
		return getDomenaUrl("", hotel);
	}

    /**
     * Builds the push URL from the built-in root only, ignoring baseDomena and the URL_ROOT
     * setting.
     */
    public static String getDomenaGcmUrl(String url, String hotelCode) {
        String domena = null;
		try {
			domena = "http://$hotel$.hotelpanel.example/apistream/";
			if(!domena.endsWith("/")) domena += "/";
		} catch (Exception e) {}
        domena = domena.replace("$hotel$", hotelCode);
        return domena + url;
    }

	/**
	 * Runs once per process: the initialized flag turns later calls into no-ops, so a different
	 * resources argument passed later is ignored. Throws NameNotFoundException if the package
	 * lookup fails.
	 */
	public static void initMetadata(Context ctx, HotelResourcesInterface resources) throws PackageManager.NameNotFoundException
	{
		if(!initialized) {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			hotel = bundle.getString("hotel");
			fbPageId = bundle.getString("fbPageId");
			fbPermissions = bundle.getString("fbPermissions");
			fbFeedUrl = bundle.getString("fbFeedUrl");
			fbAppId = bundle.getString("com.facebook.sdk.ApplicationId");
			fbCoordinates = bundle.getString("fbCoordinates");
			gitHash = bundle.getString("gitHash");
			gitBranch = bundle.getString("gitBranch");

			libGitHash = bundle.getString("libGitHash");
			libGitBranch = bundle.getString("libGitBranch");
			libVersionCode = bundle.getInt("libVersionCode");
			libVersionName = bundle.getString("libVersionName");

			gaTrackingId = bundle.getString("gaTrackingId");
			hideChatUserInfo = bundle.getBoolean("hideChatUserInfo");
			hideFormUserInfo = bundle.getBoolean("hideFormUserInfo");
			hideGuestbookUserInfo = bundle.getBoolean("hideGuestbookUserInfo");
			enableSettings = bundle.getBoolean("enableSettings");
			// Each default here applies only when the key is absent from the manifest meta-data.
			updateInterval = bundle.getInt("updateInterval", 3600);
			apiVersion = bundle.getInt("apiVersion", 1);
			template = bundle.getString("template", "old");
			fontNameRegular = bundle.getString("fontRegular", "SourceSansPro-Regular.otf");
			fontNameBold = bundle.getString("fontBold", "SourceSansPro-Bold.otf");
			fontNameItalic = bundle.getString("fontItalic", "SourceSansPro-It.otf");
			useCustomFont = bundle.getBoolean("useCustomFont", true);
			leftMenuPageCount = bundle.getInt("leftMenuPageCount", 9);
			rightMenuPageCount = bundle.getInt("rightMenuPageCount", 9);
			showUpdateAlert = bundle.getBoolean("showUpdateAlert", false);
			mapType = bundle.getString("mapType", "normal");
			fadeDuration = bundle.getInt("fadeDuration", 1500);
			// Read as int and widened to long for the two long fade fields.
			fadeTimeout = bundle.getInt("fadeTimeout", 5000);
			fadeStartDelay = bundle.getInt("fadeStartDelay", 3000);

			pushRegUrl = bundle.getString("pushRegUrl");
			skipExchangeUpdate = bundle.getBoolean("skipExchangeUpdate", false);
			backgroundBitmapCacheSizePercent = bundle.getInt("bgBitmapCacheSize", 10);
			// Out-of-range sizes fall back to the default, e.g. 40 becomes 10 and 0 becomes 10.
			if(backgroundBitmapCacheSizePercent <= 0 || backgroundBitmapCacheSizePercent > 25) backgroundBitmapCacheSizePercent = 10;
			imageMemoryCacheSizePercent = bundle.getInt("imgCacheSize", 30);
			// Same clamp with a wider ceiling: 75 becomes 30, while 60 is kept.
			if(imageMemoryCacheSizePercent <= 0 || imageMemoryCacheSizePercent > 60) imageMemoryCacheSizePercent = 30;
			defaultTravelMode = bundle.getInt("defaultTravelMode", 3);
			// Expected as "lat,lon", e.g. "50.1,14.4" gives LatLng(50.1, 14.4); with fewer than
			// two parts homeCoordinates stays unset.
			String tmpHomeCoords = bundle.getString("homeCoordinates");
			if(tmpHomeCoords != null) {
				String[] coords = tmpHomeCoords.split(",");
				// both latitude and longitude are needed
				if(coords.length > 1)
					homeCoordinates = new LatLng(Double.valueOf(coords[0]), Double.valueOf(coords[1]));
			}
			gcmSenderId = bundle.getString("gcmSenderId");
			googleApiKey = bundle.getString("com.google.android.maps.v2.API_KEY");
			importDefaultData = bundle.getBoolean("importData");

			hotelResources = resources;

			// Language resolution: a stored MS_LANG wins; otherwise the device language is taken
			// and stored.
			dbHelper = DatabaseManager.getHelper();
			String lang = null;
			if(dbHelper != null)
				lang = dbHelper.getConfigValueS("MS_LANG", null, null);
			if(TextUtils.isEmpty(lang)) {
				lang = Locale.getDefault().getLanguage();
				if(lang != null && (lang.equals("en_UK") || lang.equals("en_US"))) lang = "en";
				if(dbHelper != null)
					dbHelper.setConfigValueS("MS_LANG", lang, null);
			}
			allowedLang = bundle.getString("allowedLang");
			defaultLang = bundle.getString("defaultLang");
			// When an allowed list and defaultLang are both set and the language is missing or not
			// in the list, defaultLang replaces it and is stored. contains is a substring test on
			// the raw comma-separated text, so with "en,de" the code "de" passes and "fr" is
			// replaced.
			if(!TextUtils.isEmpty(allowedLang) && (TextUtils.isEmpty(lang) || !allowedLang.contains(lang)) && !TextUtils.isEmpty(defaultLang)) {
				lang = defaultLang;
				if(dbHelper != null)
					dbHelper.setConfigValueS("MS_LANG", lang, null);
			}

			// Set last, so if any step above throws, a later call runs the whole method again.
			initialized = true;
		}
	}

	public static String getHotel() {
		return hotel;
	}

	public static String getFbPageId() {
		return fbPageId;
	}

	public static String getFbAppId() {
		return fbAppId;
	}

	public static LatLng getHomeCoords() {
		return homeCoordinates;
	}

	public static String getGitHash() {
		return gitHash;
	}

	/**
	 * Returns the stored MS_LANG, passing defaultLang as the lookup's default. It also falls back
	 * to defaultLang when dbHelper is not yet set or the read throws SQLiteException.
	 */
	public static String getLng() {
		String result = defaultLang;
		try {
			if(dbHelper != null)
				result = dbHelper.getConfigValueS("MS_LANG", defaultLang, null);
		} catch(SQLiteException e) {
			Log.w("DataSource", "getLng(): ", e);
		}
		return result;
	}
	
	public static String getGaTrackingId() {
		return gaTrackingId;
	}

	/**
	 * Delegates to the resources interface stored by initMetadata, so that call must come first.
	 */
	public static Content getDefaultOffer() {
		return hotelResources.getDefaultOffer();
	}
	
	public static String getPagesUrl() {
		return getPagesUrl(getLng());
	}

	/**
	 * Links query for the given language. With "en" and apiVersion 2 this gives
	 * qs=en%7C0%7C0%7Cversion=2; with apiVersion 1 it stops at qs=en%7C0.
	 */
	public static String getPagesUrl(String lang) {
		String appUrlM = getDomenaUrl("?weeboapi=alias&fn=CmsApi::links&qs=", hotel);
		String result = appUrlM + lang + "%7C0";
		if(DataSource.getApiVersion() > 1)
			result += "%7C0%7Cversion=2";
		return result;
	}

	/**
	 * Same as getPagesUrl(lang), except that for apiVersion above 1 it also adds children=false.
	 */
	public static String getRootPagesUrl(String lang) {
		String appUrlM = getDomenaUrl("?weeboapi=alias&fn=CmsApi::links&qs=", hotel);
		String result = appUrlM + lang + "%7C0";
		if(DataSource.getApiVersion() > 1)
			result += "%7C0%7Cversion=2%7Cchildren=false";
		return result;
	}

	/**
	 * Converts milliseconds to whole seconds, e.g. 1500000000000 becomes 1500000000, and delegates
	 * to the int overload. The Calendar round trip returns the same instant, so the result equals
	 * timeInMillis / 1000.
	 */
	public static String getUpdateUrl(long timeInMillis, String lang)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		long tm = cal.getTime().getTime() / 1000;
		return getUpdateUrl((int)tm, lang);
	}
	
	/**
	 * Updates query with language and timestamp. For "en", 1500000000 and apiVersion 2 this gives
	 * qs=en%7C1500000000%7Cversion=2&mode=0; mode=0 is always appended.
	 */
	public static String getUpdateUrl(int timestamp, String lang) {
		String appUrlM = getDomenaUrl("?weeboapi=alias&fn=CmsApi::getUpdates&qs=", hotel);
		String result = appUrlM + lang + "%7C" + String.valueOf(timestamp);
		if(DataSource.getApiVersion() > 1)
			result += "%7Cversion=2";
		result += "&mode=0";
		return result;
	}

	/**
	 * Like getPagesUrl(lang), but the second value is 1 instead of 0.
	 */
	public static String getHelperPagesUrl(String lang) {
		String appUrlM = getDomenaUrl("?weeboapi=alias&fn=CmsApi::links&qs=", hotel);
		String result = appUrlM + lang + "%7C1";
		if(DataSource.getApiVersion() > 1)
			result += "%7C0%7Cversion=2";
		return result;
	}

	/**
	 * For linkId 42 and ApiMode.Extra with apiVersion 2 this gives
	 * ...getLinkByID&qs=42%7Cversion=2&mode=2.
	 */
	public static String getLinkByIdUrl(int linkId, ApiMode mode) {
		String linkUrlM = getDomenaUrl("?weeboapi=alias&fn=CmsApi::getLinkByID", hotel);
		String result = linkUrlM + "&qs=" + String.valueOf(linkId);
		if(DataSource.getApiVersion() > 1)
			result += "%7Cversion=2";
		result += "&mode=" + mode.getValue();
		return result;
	}

	public static String getPostGuestBookUrl() {
		return getDomenaUrl("?weeboapi=alias&fn=CmsApi::saveGuestbookPost", hotel);
	}

    public static String getLoadChatUrl() {
        return getDomenaUrl("?weeboapi=alias&fn=CmsApi::chatLoad", hotel);
    }

	/**
	 * A pushRegUrl from the manifest takes precedence; otherwise the check-in URL is built from
	 * the built-in root.
	 */
	public static String getSendGCM()
	{
		return TextUtils.isEmpty(pushRegUrl) ? getDomenaGcmUrl("?weeboapi=alias&fn=CmsApi::pushCheckIn", hotel) : pushRegUrl;
	}


    public static String getPostChatUrl() {
        return getDomenaUrl("?weeboapi=alias&fn=CmsApi::chatSend", hotel);
    }

	public static String getPostMailToUrl()
	{
		return getDomenaUrl("?weeboapi=alias&fn=CmsApi::mailTo", hotel);
	}
	
	/**
	 * Appends qs=json or qs=css depending on useJson.
	 */
	public static String getCssUrl(boolean useJson) {
		String cssUrlM = getDomenaUrl("?weeboapi=alias&fn=CmsApi::showCSS", hotel);
		cssUrlM += useJson ? "&qs=json" : "&qs=css";
		return cssUrlM;
	}
	
	/**
	 * Content detail URL with a fixed content id appended to the empty qs.
	 */
	public static String getProxyListUrl() {
		return getDomenaUrl("?weeboapi=alias&fn=CmsApi::contentDetail&qs=", hotel) + "28925";
	}

    public static String getGcmSenderId() {
        return gcmSenderId;
    }

    public static boolean shouldImportDefaultData() {
        return importDefaultData;
    }

    /**
     * Reads the provider authority string from the app resources.
     */
    public static String getProviderAuthority(Context context) {
        return context.getResources().getString(R.string.dev_export_provider);
    }

	public static String getFbPermissions() {
		return fbPermissions;
	}

	public static String getFbFeedUrl() {
		return fbFeedUrl;
	}

	public static boolean hideChatUserInfo() {
		return hideChatUserInfo;
	}

	public static boolean hideFormUserInfo() {
		return hideFormUserInfo;
	}

	public static int getUpdateInterval() {
		return updateInterval;
	}

	public static boolean hideGuestbookUserInfo() {
		return hideGuestbookUserInfo;
	}

	/**
	 * Like getDefaultOffer, depends on initMetadata having stored hotelResources.
	 */
	public static boolean isDebug()
	{
		return hotelResources.isDebug();
	}

	public static int getApiVersion() {
		return apiVersion;
	}

	public static String getGoogleApiKey() {
		return googleApiKey;
	}
	
	/**
	 * Splits the manifest's comma-separated list, e.g. "en,de" into {"en","de"}; entries are not
	 * trimmed. Returns null when the list is unset or empty.
	 */
	public static String[] getAllowedLanguages() {
		return !TextUtils.isEmpty(allowedLang) ? allowedLang.split(",") : null;
	}

	public static String getDefaultLang() {
		return defaultLang;
	}
	
	public static boolean isEnableSettings() {
		return enableSettings;
	}

	public static String getTemplate()
	{
		return template;
	}

	public static int getBackgroundBitmapCacheSizePercent() {
		return backgroundBitmapCacheSizePercent;
	}

	public static int getImageMemoryCacheSizePercent() {
		return imageMemoryCacheSizePercent;
	}

	public static boolean isUseAnimation() {
		return useAnimation;
	}

	public static String getFontNameRegular() {
		return fontNameRegular;
	}

	public static String getFontNameBold() {
		return fontNameBold;
	}

	public static String getFontNameItalic() {
		return fontNameItalic;
	}

	public static int getLeftMenuPageCount() {
		return leftMenuPageCount;
	}

	public static int getRightMenuPageCount() {
		return rightMenuPageCount;
	}

	public static int getDefaultTravelMode() {
		return defaultTravelMode;
	}

	public static boolean isUseCustomFont() {
		return useCustomFont;
	}

	public static boolean isShowUpdateAlert() {
		return showUpdateAlert;
	}

	public static String getMapType() {
		return mapType;
	}

	public static String getLibGitHash() {
		return libGitHash;
	}

	public static int getLibVersionCode() {
		return libVersionCode;
	}

	public static String getLibVersionName() {
		return libVersionName;
	}

	public static int getFadeDuration() {
		return fadeDuration;
	}

	public static long getFadeTimeout() {
		return fadeTimeout;
	}

	public static long getFadeStartDelay() {
		return fadeStartDelay;
	}

	public static String getPushRegUrl() {
		return pushRegUrl;
	}

	public static boolean isSkipExchangeUpdate() {
		return skipExchangeUpdate;
	}

	/**
	 * Returns the first key whose window covers now (start <= now < end, an end of -1 is open as in
	 * SaltoKey.isValid). Returns null when none
	 * matches or the query fails. Needs dbHelper, which initMetadata or getDomenaUrl sets.
	 */
	public static SaltoKey getSaltoKey() {
		SaltoKey result = null;
		// The query compares start and end directly with this millisecond value.
		long currentTime = System.currentTimeMillis();
		try {
			Dao<SaltoKey, Integer> saltoDao = dbHelper.getSaltoDao();
			// Leaves the result null when no DAO is available.
			if (saltoDao != null)
				result = saltoDao
						.queryBuilder()
						.where()
						.gt("end", currentTime).or().eq("end", -1).and()
						.le("start", currentTime).queryForFirst();
		} catch (SQLException e) {
			Log.e("DataSource", "getSaltoKey() error: ", e);
		}
		return result;
	}
}
