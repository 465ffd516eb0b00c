/*
 * Keeps the app's local SQLite cache of menu pages, their content items and per-type extra data,
 * plus exchange rates, the guest user, chat posts, map locations and categories, planner events,
 * per-language config values, quiz answers, page groupings and form inputs. Two tables are handled
 * through ORMLite DAOs. All other tables are created with raw SQL in onCreate and are read or
 * written through the SQLiteDatabase handed in by setDatabase, so that call must come before any
 * data method. Loaders turn cursor rows into model objects through private mappers, and the page
 * and content loaders pull in child pages and extra data. Writes for a parent usually delete its
 * old child rows first and then re-insert them, inside a transaction where several tables change
 * together.
 */
package cz.solvivel.mystay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.solvivel.mystay.models.Chat;
import cz.solvivel.mystay.models.Config;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.Exchange;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataCall;
import cz.solvivel.mystay.models.ExtraDataChat;
import cz.solvivel.mystay.models.ExtraDataEmail;
import cz.solvivel.mystay.models.ExtraDataExchange;
import cz.solvivel.mystay.models.ExtraDataFBCheck;
import cz.solvivel.mystay.models.ExtraDataForm;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.models.ExtraDataGuestBook;
import cz.solvivel.mystay.models.ExtraDataLocation;
import cz.solvivel.mystay.models.ExtraDataManager;
import cz.solvivel.mystay.models.ExtraDataPageLink;
import cz.solvivel.mystay.models.ExtraDataPostcard;
import cz.solvivel.mystay.models.ExtraDataQuestion;
import cz.solvivel.mystay.models.ExtraDataRoute;
import cz.solvivel.mystay.models.ExtraDataSimple;
import cz.solvivel.mystay.models.ExtraDataTripAdvisor;
import cz.solvivel.mystay.models.ExtraDataUrl;
import cz.solvivel.mystay.models.ExtraDataWeather;
import cz.solvivel.mystay.models.Input;
import cz.solvivel.mystay.models.Location;
import cz.solvivel.mystay.models.LocationCategory;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.PageInfo;
import cz.solvivel.mystay.models.Planner;
import cz.solvivel.mystay.models.PushNotification;
import cz.solvivel.mystay.models.Question;
import cz.solvivel.mystay.models.SaltoKey;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.utils.DbUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Extends OrmLiteSqliteOpenHelper so Android creates and upgrades the file through onCreate and
 * onUpgrade. All raw-SQL methods below work on the db field, never on getWritableDatabase.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	
	/**
	 * DAOs cached after the first request. close() clears them so the getters build fresh ones for
	 * the next connection.
	 */
	private Dao<PushNotification, Integer> pushDao = null;
	private Dao<SaltoKey, Integer> saltoDao = null;
	
	/**
	 * Any change of this number makes onUpgrade drop and rebuild every table, which wipes all
	 * cached data. No step-by-step migration exists.
	 */
	protected static final int DATABASE_VERSION = 196;
	/**
	 * File name used by the one-argument constructor.
	 */
	public static final String DATABASE_NAME = "mystay_db";

	// Konstanty pro load/save, export/import
	
	public static final String EXPORTED = "exported";
	public static final String EXPORTED_TIMESTAMP = "exported_timestamp"; // timestamp obsahujici cas expotovani dat
	public static final String IMPORTED = "imported";
	public static final String IMPORTED_TIMESTAMP = "imported_timestamp"; // timestamp obsahujici cas importovani dat do aplikace
	public static final String MYSTAY_LANGUAGE = "MS_LANG";
	public static final String LAST_TRIPADVISOR_Q = "MS_LAST_TRIPADVISOR_Q";
	public static final String LAST_TRIPADVISOR_TM = "MS_LAST_TRIPADVISOR_TM";
	public static final String URL_ROOT = "URL_ROOT";
	public static final String SHOW_SLIDESHOW = "SHOW_SLIDESHOW";
	public static final String SHOW_PLANNER = "SHOW_PLANNER";
	public static final String SHOW_NEXT = "SHOW_NEXT";
	/**
	 * Config value names that getConfigLastPos reads for the last latitude and longitude. Both
	 * entries must exist for the saved position to be used.
	 */
	public static final String POS_LAT = "POS_LAT";
	public static final String POS_LNG = "POS_LNG";
	
	// CELL IDS
	
	public static String[] tableExchange = new String[] {
										"_id",
										"country",
										"currency", 
										"amount",
										"code",
										"exchange_rate",
										"preferred",
										"preferred_index",
										"createDate",
										"valid",
										"order_" }; 

	/**
	 * Column list that cursorLoadLocation passes to its plain queries. cursorToLocation maps the
	 * returned columns back by name.
	 */
	public static String[] tableLocation = new String[] {
										"_id",
										"id_content",
										"id_parent",
										"title",
										"title2",
										"content",
										"annotation_text",
										"annotation_image",
										"annotation_image_thumb",
										"annotation_sound",
										"fk_category",
										"lat",
										"lon",
										"date_public",
										"createDate",
										"valid" }; 

	/**
	 * Column list queried by cursorLoadPageInfo. Only id_link and id_type are mapped into PageInfo
	 * objects.
	 */
	public static String[] tablePageInfo = new String[] {
											"_id",
											"id_link",
											"id_type",
											"order_",
											"createDate",
											"valid" }; 

	
	/**
	 * Column list queried by cursorLoadInputById and mapped by cursorToInput.
	 */
	public static String[] tableColumnsInputs = new String[] {
												"_id",
												"id_content",
												"type_",
												"label",
												"name",
												"text_",
												"placeholder",
												"options",
												"order_",
												"createDate",
												"valid" };
	
	/**
	 * Connection used by every raw-SQL method. It stays null until setDatabase assigns it, so
	 * calling a data method earlier throws NullPointerException.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Opens the default file at the current schema version.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Same schema and version, stored under a file name chosen by the caller.
	 */
	public DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}
	
	/**
	 * Create a helper object to create, open, and/or manage a database.
	 * This method always returns very quickly. The database is not actually
	 * created or opened until one of {@link #getWritableDatabase} or
	 * {@link #getReadableDatabase} is called.
	 *
	 * @param context to use for locating paths to the the database
	 * @param databaseName the name of the database file
	 * @param factory an optional factory class that is called to instantiate a
	 *            cursor when query is called, or null for default
	 * @param databaseVersion the version of the database file
	 */
	protected DatabaseHelper(Context context, String databaseName,
                             SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Errors are only logged. Tables created before a failing statement remain, and the method
		// still returns normally.
		try {
			// ORMLite builds these two tables from their annotated classes. The raw SQL that
			// follows must use the exact column names that the mapper methods read by name.
			TableUtils.createTable(connectionSource, PushNotification.class);
			TableUtils.createTable(connectionSource, SaltoKey.class);
			
			/* tabulka MENUPAGE */
			db.execSQL("CREATE TABLE Page ( _id INTEGER PRIMARY KEY, id_link TEXT, id_parent TEXT, name TEXT, title TEXT, lng TEXT, page_type TEXT, page_type_name TEXT, page_type_params TEXT, helper INTEGER, hidden INTEGER, description TEXT, button_height TEXT, textmap TEXT, level INTEGER, order_ INTEGER, etag TEXT, hash TEXT, createDate INTEGER, valid INTEGER );");
			
			// INDEXY
			
			db.execSQL("CREATE INDEX Page_id_idx0 ON Page(id_link)");
			// These indexes cover the page lookups: id_link for single pages, id_parent for child
			// lists and top-level pages, plus level and lng for per-language filtering.
			db.execSQL("CREATE INDEX Page_id_idx1 ON Page(id_parent)");
			db.execSQL("CREATE INDEX Page_id_idx2 ON Page(level)");
			db.execSQL("CREATE INDEX Page_id_idx3 ON Page(lng)");
			
			/* tabulka PAGEINFO */
			db.execSQL("CREATE TABLE PageInfo ( _id INTEGER PRIMARY KEY, id_link INTEGER, id_type INTEGER, order_ INTEGER, createDate INTEGER, valid INTEGER );");
			
			// INDEXY
			
			db.execSQL("CREATE INDEX PageInfo_id_idx0 ON PageInfo(id_link)");
			// PageInfo rows are filtered by id_type and point to pages through id_link.
			db.execSQL("CREATE INDEX PageInfo_id_idx1 ON PageInfo(id_type)");
			
			/* tabulka MENUCONTENT */
			db.execSQL("CREATE TABLE Content ( _id INTEGER PRIMARY KEY, public_id TEXT, id_content TEXT, id_parent_page TEXT, title TEXT, content TEXT, lng TEXT, annotation_text TEXT, annotation_image TEXT, annotation_image_thumb TEXT, annotation_sound TEXT, date_public TEXT, contentType TEXT, order_ INTEGER, etag TEXT, hash TEXT, createDate INTEGER, valid INTEGER );");
			
			// INDEXY
			
			db.execSQL("CREATE INDEX Content_id_idx0 ON Content(public_id)");
			// id_content serves loadContent, updateContent and deleteContent. id_parent_page
			// serves the per-page loads and deletes.
			db.execSQL("CREATE INDEX Content_id_idx1 ON Content(id_content)");
			db.execSQL("CREATE INDEX Content_id_idx2 ON Content(id_parent_page)");
			
			/* tabulka EXTRADATA */
			
			db.execSQL("CREATE TABLE ExtraData ( _id INTEGER PRIMARY KEY, id_parent_content TEXT, lng TEXT, type TEXT, simple_index TEXT, url_url TEXT, weather_date TEXT, weather_date_formated TEXT, weather_icon_name TEXT, weather_icon_url TEXT, weather_temp TEXT, weather_temp_high TEXT, weather_temp_low TEXT, weather_temp_unit TEXT, route_lat TEXT, route_lon TEXT, route_title TEXT, route_active INTEGER, route_new INTEGER, guest_id_post TEXT, guest_name TEXT, guest_message TEXT, guest_uid TEXT, guest_date_public TEXT, gallery_id_media TEXT, gallery_title TEXT, gallery_image TEXT, gallery_image_thumb TEXT, manager_email0 TEXT, manager_email1 TEXT, manager_email2 TEXT, chat_email0 TEXT, chat_email1 TEXT, chat_email2 TEXT, call_tel TEXT,email_email TEXT,trip_url TEXT,trip_managerid INTEGER,exchange_date INTEGER,fb_fbid TEXT,etag TEXT, hash TEXT, order_ INTEGER, createDate INTEGER, valid INTEGER );");
			
			//INDEXY
			
			db.execSQL("CREATE INDEX ExtraData_id_idx0 ON ExtraData(id_parent_content)");
			
			/* tabulka EXCHANGE */
			
			db.execSQL("CREATE TABLE Exchange ( _id INTEGER PRIMARY KEY, country TEXT,currency TEXT,amount TEXT,code TEXT,exchange_rate TEXT,preferred INTEGER,preferred_index INTEGER,hash TEXT, order_ INTEGER, createDate INTEGER, valid INTEGER );");
			
			// Rate rows are indexed by currency code.
			db.execSQL("CREATE INDEX Exchange_id_idx0 ON Exchange(code)");
			
			/* tabulka USER */
			db.execSQL("CREATE TABLE User ( _id INTEGER PRIMARY KEY, id_user INTEGER, name TEXT, email TEXT, phone TEXT, room TEXT, createDate INTEGER, valid INTEGER );");
			
			db.execSQL("CREATE INDEX User_id_idx0 ON User(id_user)");
			
			/* tabulka CHATPOST */
			db.execSQL("CREATE TABLE ChatPost ( _id INTEGER PRIMARY KEY, id_message TEXT, tstamp  INTEGER, uid TEXT, id_content TEXT, message TEXT, who INTEGER, domain TEXT, gps TEXT, device TEXT, createDate INTEGER, valid INTEGER );");
			
			// tstamp backs the `tstamp > ?` filter and the ascending sort in loadChatPosts.
			// id_message backs loadChatPostById.
			db.execSQL("CREATE INDEX ChatPost_id_idx0 ON ChatPost(tstamp)");
			db.execSQL("CREATE INDEX ChatPost_id_idx1 ON ChatPost(id_message)");
			
			/* tabulka LOCATION CATEGORY */
			
			db.execSQL("CREATE TABLE LocationCategory ( _id INTEGER PRIMARY KEY, id INTEGER, id_parent INTEGER, title TEXT, lng TEXT, icon TEXT, order_  INTEGER, createDate INTEGER, valid INTEGER );");
			
			// id here is the external category id that Location.fk_category refers to, separate
			// from the _id row key.
			db.execSQL("CREATE INDEX LocationCategory_id_idx0 ON LocationCategory(id)");
			
			/* tabulka LOCATION */

			db.execSQL("CREATE TABLE Location ( _id INTEGER PRIMARY KEY, id_content INTEGER, id_parent INTEGER, title  TEXT, title2 TEXT, content TEXT, lng TEXT, annotation_text TEXT, annotation_image TEXT, annotation_image_thumb TEXT, annotation_sound TEXT, fk_category INTEGER, lat REAL, lon REAL, date_public INTEGER, order_  INTEGER, createDate INTEGER, valid INTEGER );");
			
			// fk_category serves the per-category queries and the join in
			// cursorLoadLocationCategoryEx.
			db.execSQL("CREATE INDEX Location_id_idx0 ON Location(fk_category)");
			db.execSQL("CREATE INDEX Location_id_idx1 ON Location(id_content)");
			
			/* tabulka PLANNER */
			
			db.execSQL("CREATE TABLE Planner ( _id INTEGER PRIMARY KEY, id_event INTEGER, title TEXT, dt_start INTEGER, dt_end INTEGER, location TEXT, description TEXT, createDate INTEGER, valid INTEGER );");
			
			// Start and end indexes back the dt_start range filter and the -1 checks for undated
			// events.
			db.execSQL("CREATE INDEX Planner_id_idx0 ON Planner(dt_start)");
			db.execSQL("CREATE INDEX Planner_id_idx1 ON Planner(dt_end)");
			
			/* tabulka CONFIG */
			db.execSQL("CREATE TABLE Config( _id INTEGER PRIMARY KEY, value_id INTEGER, value_name TEXT, value_str TEXT, value_int INTEGER, lng TEXT, createDate INTEGER, valid INTEGER );");
			
			// Config entries are looked up by value_name, optionally together with lng.
			db.execSQL("CREATE INDEX Config_id_idx0 ON Config(value_id)");
			db.execSQL("CREATE INDEX Config_id_idx1 ON Config(value_name)");
			
			/* tabulka QUESTION */
			
			db.execSQL("CREATE TABLE Question ( _id INTEGER PRIMARY KEY, id_content INTEGER, text TEXT, correct INTEGER, order_ INTEGER, createDate INTEGER, valid INTEGER );");
			
			// Quiz answers are read and replaced per owning content id.
			db.execSQL("CREATE INDEX Question_id_idx0 ON Question(id_content)");
			
			/* tabulka INPUTS */
			
			db.execSQL("CREATE TABLE Inputs ( _id INTEGER PRIMARY KEY, id_content INTEGER,type_ TEXT,label TEXT,name  TEXT,text_ TEXT,placeholder TEXT, options TEXT, order_ INTEGER,createDate INTEGER, valid INTEGER );");
			
			// Form inputs are read and replaced per owning content id.
			db.execSQL("CREATE INDEX Inputs_id_idx0 ON Inputs(id_content)");
			
		} catch (Exception e) {
			Log.e(TAG, "DatabaseHelper - Create", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
		+ newVersion + ", which will destroy all old data");
		// Errors are logged and swallowed. If a drop throws, onCreate is never reached and the
		// schema stays partly dropped.
		try {
			
			// ignoreErrors is true, so a missing table does not stop the upgrade.
			TableUtils.dropTable(connectionSource, PushNotification.class, true);
			TableUtils.dropTable(connectionSource, SaltoKey.class, true);
			
			db.execSQL("DROP INDEX IF EXISTS Page_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS Page_id_idx1");
			db.execSQL("DROP INDEX IF EXISTS Page_id_idx2");
			db.execSQL("DROP INDEX IF EXISTS Page_id_idx3");
			
			db.execSQL("DROP INDEX IF EXISTS Content_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS Content_id_idx1");
			db.execSQL("DROP INDEX IF EXISTS Content_id_idx2");
			
			db.execSQL("DROP INDEX IF EXISTS ExtraData_id_idx0");
			
			db.execSQL("DROP INDEX IF EXISTS User_id_idx0");
			
			db.execSQL("DROP INDEX IF EXISTS ChatPost_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS ChatPost_id_idx1");
			
			db.execSQL("DROP INDEX IF EXISTS Exchange_id_idx0");
			
			db.execSQL("DROP INDEX IF EXISTS Location_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS Location_id_idx1");
			
			db.execSQL("DROP INDEX IF EXISTS LocationCategory_id_idx0");
			
			db.execSQL("DROP INDEX IF EXISTS Planner_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS Planner_id_idx1");
			
			db.execSQL("DROP INDEX IF EXISTS Config_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS Config_id_idx1");
			
			db.execSQL("DROP INDEX IF EXISTS Question_id_idx0");
			
			db.execSQL("DROP INDEX IF EXISTS PageInfo_id_idx0");
			db.execSQL("DROP INDEX IF EXISTS PageInfo_id_idx1");
			
			db.execSQL("DROP INDEX IF EXISTS Inputs_id_idx0");
			
			// IF EXISTS lets the upgrade run even when an older schema lacks some of these tables.
			db.execSQL("DROP TABLE IF EXISTS Page");
			db.execSQL("DROP TABLE IF EXISTS Content");
			db.execSQL("DROP TABLE IF EXISTS ExtraData");
			db.execSQL("DROP TABLE IF EXISTS User");
			db.execSQL("DROP TABLE IF EXISTS ChatPost");
			db.execSQL("DROP TABLE IF EXISTS Exchange");
			db.execSQL("DROP TABLE IF EXISTS Location");
			db.execSQL("DROP TABLE IF EXISTS LocationCategory");
			db.execSQL("DROP TABLE IF EXISTS Planner");
			db.execSQL("DROP TABLE IF EXISTS Config");
			db.execSQL("DROP TABLE IF EXISTS Question");
			db.execSQL("DROP TABLE IF EXISTS PageInfo");
			db.execSQL("DROP TABLE IF EXISTS Inputs");
			// Rebuilds the complete current schema, empty, on the connection being upgraded.
			onCreate(db);
		} catch (Exception e) {
			Log.e(TAG, "onUpgrade", e);
		}
	}

	@Override
	public void close() {
		// The db field is left as it was. Only the cached DAOs are cleared after the connection
		// closes.
		super.close();
		
		pushDao = null;
		saltoDao = null;
	}
	
	/**
	 * Fetches the DAO once and reuses it until close. A SQLException from getDao is passed on to
	 * the caller.
	 */
	public Dao<PushNotification, Integer> getNotificationDao() throws SQLException {
		if (pushDao == null) {
			pushDao = getDao(PushNotification.class);
		}
		return pushDao;
	}
	
	/**
	 * Same lazy caching as getNotificationDao, here for the SaltoKey table.
	 */
	public Dao<SaltoKey, Integer> getSaltoDao() throws SQLException {
		if (saltoDao == null) {
			saltoDao = getDao(SaltoKey.class);
		}
		return saltoDao;
	}

	// MENUPAGE
	
	public void deletePage(MenuPage mp) {

		// Removes every Page row with this id_link in all languages. Children, content and extra
		// data are left untouched.
		db.delete("Page", "id_link=?",
				new String[] { String.valueOf(mp.id_link) });
	}

	/**
	 * Overwrites every column except id_link on all rows that match mp.id_link, refreshes
	 * createDate and sets valid to 1. Returns true only if at least one row matched. Zero matches
	 * or any exception give false. Child pages are not updated.
	 */
	public boolean updatePage(MenuPage mp) {
		boolean result = true;
		try {
			ContentValues values = new ContentValues();
			values.put("id_parent", mp.id_parent);
			values.put("name", mp.name);
			values.put("title", mp.title);
			values.put("lng", mp.lng);
			values.put("page_type", mp.page_type);
			values.put("page_type_name", mp.page_type_name);
			// mParams must not be null. Its string form is stored here and passed back through
			// setParams by cursorToMenuPage.
			values.put("page_type_params", mp.mParams.toString());
			// Boolean values in ContentValues are stored as 1 or 0. The helper=0 and helper=1
			// filters in cursorLoadPage depend on this.
			values.put("hidden", mp.isHidden());
			values.put("helper", mp.isHelper());
			values.put("description", mp.description);
			values.put("button_height", mp.button_height);
			values.put("textmap", mp.textmap);
			values.put("level", mp.level);
			values.put("order_", mp.getOrder());
			// createDate holds the write time in milliseconds since the epoch.
			values.put("createDate", new GregorianCalendar().getTimeInMillis());
			values.put("valid", 1);
			
			int affected = db.update("Page", values, "id_link=?", new String[] { String.valueOf(mp.id_link) });
			
			result = affected > 0;
			
		} catch(Exception ex) {
			Log.e("DatabaseHelper", "updatePage", ex);
			result = false;
		}

		return result;
	}

	/**
	 * Stores the page together with its whole subtree.
	 */
	public long storePage(MenuPage mp) {
		return storePage(mp, true);
	}
	
	/**
	 * Always inserts a new row, without checking for an existing id_link, so storing a page twice
	 * gives duplicates unless it was deleted first. Children go through the one-argument overload,
	 * which always recurses, so storeChildren true writes every descendant. Returns the row id of
	 * mp alone, or -1. A child's failure is logged inside its own call and does not change this
	 * result.
	 */
	public long storePage(MenuPage mp, boolean storeChildren) {
		
		long insert = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("id_link", mp.id_link);
			values.put("id_parent", mp.id_parent);
			values.put("name", mp.name);
			values.put("title", mp.title);
			values.put("lng", mp.lng);
			values.put("page_type", mp.page_type);
			values.put("page_type_name", mp.page_type_name);
			values.put("page_type_params", mp.mParams.toString());
			values.put("hidden", mp.isHidden());
			values.put("helper", mp.isHelper());
			values.put("description", mp.description);
			values.put("button_height", mp.button_height);
			values.put("textmap", mp.textmap);
			values.put("level", mp.level);
			values.put("order_", mp.getOrder());
			values.put("createDate", new GregorianCalendar().getTimeInMillis());
			values.put("valid", 1);

			// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that -1 is
			// returned unchanged.
			insert = db.insert("Page", null, values);
			
			if (storeChildren) {
				if (mp.children != null && mp.children.size() > 0) {
					
					for (MenuPage childMP : mp.children) {
						storePage(childMP);
					}
				}
			}
		} catch(Exception ex) {
			Log.e("DatabaseHelper", "storePage", ex);
			insert = -1;
		}

		return insert;
	}

	/**
	 * page_id -1 selects top-level pages (id_parent 0) that are not helpers, and -2 selects
	 * top-level helper pages. Both filter by language and valid. Any other value selects the valid
	 * rows with that id_link in every language. All results are ordered by order_.
	 */
	private Cursor cursorLoadPage(int page_id, String lng) {

		Cursor cur;

		if (page_id == -1) {
			cur = db.query("Page", MenuPage.tableMenuPage,
				"id_parent=? AND valid=? AND lng=? AND helper=0", new String[] { "0", "1", lng }, null, null, "order_");
		} else if(page_id == -2) {
			cur = db.query("Page", MenuPage.tableMenuPage,
					"id_parent=? AND valid=? AND lng=? AND helper=1", new String[] { "0", "1", lng }, null, null, "order_");
        }else {
			cur = db.query("Page", MenuPage.tableMenuPage, "id_link=? AND valid=?",
					new String[]{String.valueOf(page_id), "1"}, null, null, "order_");
		}

		return cur;
	}
	
	/**
	 * Ignores both valid and language, so it can return an invalid page or whichever language copy
	 * sorts first by order_.
	 */
	private Cursor cursorLoadPageById(int id) {
		Cursor cur = db.query("Page", MenuPage.tableMenuPage, "id_link=?",
				new String[]{String.valueOf(id)}, null, null, "order_");
		return cur;
	}
	
	/**
	 * Counts every Page row in all languages, including helper, hidden and invalid ones. Returns
	 * -1 when the query fails.
	 */
	public int loadPageCount() {
		
		int result = -1;
		Cursor cur = null;
		
		try {
			
			cur = db.rawQuery("SELECT COUNT(*) FROM Page", null);
			
			if (cur != null && cur.moveToFirst()) {
				result = cur.getInt(0);
			}
			
		} catch(Exception ex) {
			Log.e(TAG, "loadPageCount", ex);
		} finally {
			
			if (cur != null) {
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * The type's value is compared as text against page_type. Only valid rows match, in any
	 * language.
	 */
	private Cursor cursorLoadPageByType(MenuPage.PageType typ) {
		Cursor cur = db.query("Page", MenuPage.tableMenuPage, 
		"page_type=? AND valid=?",
			new String[] { String.valueOf(typ.getValue()), "1" }, null, null, "order_");

		return cur;
	}
	
	/**
	 * Valid pages with this parent, in any language, sorted by order_.
	 */
	private Cursor cursorLoadPageByParent(int parent_id) {
		Cursor cur = db.query("Page", MenuPage.tableMenuPage, 
				"id_parent=? AND valid=?",
					new String[] { String.valueOf(parent_id), "1" }, null, null, "order_");

		return cur;
	}
	
	/**
	 * Maps one row by column name. Children and content are not loaded here; callers add them.
	 */
	private MenuPage cursorToMenuPage(Cursor cur) {

		MenuPage mp = new MenuPage();

		mp.id_link = DbUtils.getValueI("id_link", cur);
		mp.id_parent = DbUtils.getValueI("id_parent", cur);
		mp.name = DbUtils.getValueS("name", cur);
		mp.title = DbUtils.getValueS("title", cur);
		mp.lng = DbUtils.getValueS("lng", cur);
		mp.page_type = DbUtils.getValueS("page_type", cur);
		mp.page_type_name = DbUtils.getValueS("page_type_name", cur);
		mp.setParams(DbUtils.getValueS("page_type_params", cur));
		mp.setHelper(DbUtils.getValueB("helper", cur));
		mp.setHidden(DbUtils.getValueB("hidden", cur));
		mp.description = DbUtils.getValueS("description", cur);
		mp.button_height = DbUtils.getValueS("button_height", cur);
		mp.textmap = DbUtils.getValueS("textmap", cur);
		mp.level = DbUtils.getValueI("level", cur);
		mp.setOrder(DbUtils.getValueI("order_", cur));

		return mp;
	}

	/**
	 * Loads with no ignore filters.
	 */
	public List<MenuPage> loadMainPages(boolean loadChilds) {
		return loadMainPages(loadChilds, null, null);
	}
	
	public List<MenuPage> loadMainPages(boolean loadChilds, List<Integer> ignoreIds) {
		return loadMainPages(loadChilds, ignoreIds, null);
	}
	
	/**
	 * Returns the current language's top-level non-helper pages in order_ order. A page is skipped
	 * when it is hidden, when its type value is in ignoreTypes, or when its id_link or id_parent
	 * is in ignoreIds; a null list turns that filter off. Every row here has id_parent 0, so a 0
	 * in ignoreIds removes all pages. Each kept page loads its own content through
	 * loadContentFromDb.
	 */
	public List<MenuPage> loadMainPages(boolean loadChilds, List<Integer> ignoreIds, List<Integer> ignoreTypes) {
		
		String lng = DataSource.getLng();
		List<MenuPage> mpList = new ArrayList<MenuPage>();

         Cursor cur = null;

         try
		{

			cur = cursorLoadPage(-1, lng);  // hlavni stranky

			if (cur != null && cur.moveToFirst()) {
				do {
					MenuPage mp = cursorToMenuPage(cur);

					// The helper check repeats the SQL filter. Hidden pages are excluded only
					// here, not in the query.
					if (!mp.isHelper() && !mp.isHidden()) {
						if (ignoreTypes == null || !ignoreTypes.contains(mp.getPageType().getValue())) {
							if (ignoreIds == null || (!ignoreIds.contains(mp.id_link) && !ignoreIds.contains(mp.id_parent)) ) {

								mp.loadContentFromDb(this);
								mpList.add(mp);
							}
						}
					}
				} while (cur.moveToNext());
			}
		} finally {

	    	 if (cur != null) {
	    		 cur.close();
	    	 }
         }
		
		// Child trees are loaded after the finally block has closed the cursor. Child pages loaded
		// this way do not get their content loaded.
		if (loadChilds) {
			for(MenuPage item : mpList) {
				loadPageChilds(item, true);
            }
		}
		
		return mpList;
	}
	
	/**
	 * Works like loadMainPages, but for top-level helper pages (helper=1). The only check in the
	 * loop is isHelper, so hidden helper pages are kept.
	 */
	public List<MenuPage> loadHelperPages(boolean loadChilds, List<Integer> ignoreIds, List<Integer> ignoreTypes) {
		
		String lng = DataSource.getLng();
		List<MenuPage> mpList = new ArrayList<MenuPage>();

         Cursor cur = null;

         try
		{

			cur = cursorLoadPage(-2, lng);  // pomocne stranky

			if (cur != null && cur.moveToFirst()) {
				do {
					MenuPage mp = cursorToMenuPage(cur);

					if (mp.isHelper()) {
						if (ignoreTypes == null || !ignoreTypes.contains(mp.getPageType().getValue())) {
							if (ignoreIds == null || (!ignoreIds.contains(mp.id_link) && !ignoreIds.contains(mp.id_parent)) ) {

								mp.loadContentFromDb(this);
								mpList.add(mp);
							}
						}
					}
				} while (cur.moveToNext());
			}
		} finally {

	    	 if (cur != null) {
	    		 cur.close();
	    	 }
         }
		
		if (loadChilds) {
			for(MenuPage item : mpList) {
				loadPageChilds(item, true);
            }
		}
		
		return mpList;
	}
	
	/**
	 * Loads the page together with its full child tree.
	 */
	public MenuPage loadPageById(int id) {
		return loadPageById(id, true);
	}
	
	/**
	 * Returns the first row with this id_link by order_, whatever its valid flag or language, or
	 * null if none exists. Children are loaded only when a page was found. The page's content is
	 * not loaded.
	 */
	public MenuPage loadPageById(int id, boolean loadChilds) {
		
		MenuPage mp = null;
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadPageById(id);
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					mp = cursorToMenuPage(cur);
				}
				
				cur.close();
			}
			
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		if (loadChilds && mp != null) {
			loadPageChilds(mp, true);
		}
		
		return mp;
	}

	/**
	 * Returns the first valid page of the type by order_, in any language, or null. With
	 * loadChilds its subtree is loaded after the cursor is closed.
	 */
	public MenuPage loadPageByType(boolean loadChilds, MenuPage.PageType type) {
		MenuPage mp = null;
		Cursor cur = null;

		try
		{

			cur = cursorLoadPageByType(type);

			if (cur != null && cur.moveToFirst()) {
               mp = cursorToMenuPage(cur);
			}

		} finally {

	    	 if (cur != null) {
	    		 cur.close();
	    	 }
         }

		if (loadChilds && mp != null) {
			loadPageChilds(mp, true);
		}

		return mp;
	}

	/**
	 * Returns all valid pages of the type in order_ order. With loadChilds each page's subtree is
	 * loaded while this cursor is still open.
	 */
	public List<MenuPage> loadPagesByType(boolean loadChilds, MenuPage.PageType type) {
		
		List<MenuPage> list = new ArrayList<MenuPage>();
		
		Cursor cur = null;

		try
		{

			cur = cursorLoadPageByType(type);

			if (cur != null && cur.moveToFirst()) {
				
				do {
					MenuPage mp = cursorToMenuPage(cur);
				
		            if (loadChilds && mp != null) {
		       		 loadPageChilds(mp, true);
		            }
		        
		            list.add(mp);				
				} while(cur.moveToNext());
			}
		} finally {
	    	 if (cur != null) {
	    		 cur.close();
	    	 }
         }

		return list;
	}

	/**
	 * Fills parent.children with the valid pages whose id_parent equals parent.id_link, in any
	 * language, sorted by order_. With loadChilds it recurses depth first. The recursive calls
	 * always pass true, so the flag matters only at the top level.
	 */
	public void loadPageChilds(MenuPage parent, boolean loadChilds) {
        // An existing list is cleared rather than replaced. Repeated calls therefore add no
        // duplicates and keep the same list object.
        if (parent.children == null) {
            parent.children = new ArrayList<MenuPage>();
        } else {
            parent.children.clear();
        }

		Cursor cur = null;

		try {

			cur = cursorLoadPageByParent(parent.id_link);

			if (cur != null && cur.moveToFirst()) {
				do {
					MenuPage mp = cursorToMenuPage(cur);
					parent.children.add(mp);
				} while (cur.moveToNext());
			}

		} finally {

			if (cur != null) {
				cur.close();
			}
		}

		if (loadChilds) {
			for(MenuPage item : parent.children) {
				loadPageChilds(item, true);
			}
		}
	}
	
	// CONTENT
	
	public int deleteContentByParentId(int id_parent_page) {
		// Deletes a page's Content rows and each one's ExtraData rows in one transaction, and
		// returns only the number of Content rows removed. Extra data is found through the valid
		// content rows only, while the final delete removes every row of the page. Extra data of
		// invalid rows therefore stays.
		int affected = 0;
		try {
			// Android lets this transaction nest inside one the caller already holds. Ending it
			// without setTransactionSuccessful rolls the work back.
			db.beginTransaction();

			int affectedExtraData = 0;
			
			Cursor cur = cursorLoadContentByParent(id_parent_page);
			
			if (cur != null) {
				
				try {
					
					if (cur.getCount() > 0) {
						if (cur.moveToFirst()) {
							do
							{
								// id_content is read as a string and parsed. A null or non-numeric
								// value throws NumberFormatException, which rolls back the whole
								// deletion.
								int idx = cur.getColumnIndex("id_content");
								String id_content = cur.getString(idx);
								
								affectedExtraData += deleteExtraDataByParent(Integer.valueOf(id_content));
							
							} while (cur.moveToNext());
						}
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}
			
			// Question, Inputs and Exchange rows tied to these contents are not deleted, because
			// deleteExtraDataByParent touches only the ExtraData table.
			affected = db.delete("Content", "id_parent_page=?", new String[] { String.valueOf(id_parent_page) });
			
			db.setTransactionSuccessful();
			
			Log.i(TAG, String.format("Deleted content:%d, extradata: %d.", affected, affectedExtraData));
		} finally {
			// Also reached on exceptions. Without setTransactionSuccessful the deletions are
			// undone.
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		return affected;
	}
	
	/**
	 * Replaces all content of a page. Old content and extra data are deleted first and committed
	 * in their own transaction; then each item gets lang and is inserted. Returns false if any
	 * Content insert returned -1 but still stores the remaining items. The inserts share no
	 * transaction, so a failure can leave the page partly stored. An empty list simply clears the
	 * page.
	 */
	public boolean storeContent(List<Content> list, int id_parent_page, String lang) {
		
		boolean result = true;
		
		// Runs before the inserts, so the page has no content at all until the loop below
		// finishes.
		deleteContentByParentId(id_parent_page); // pro danou strnaku zrusit puvodni obsah
		
		for(Content item : list) {
			
			item.setLng(lang);
			
			if (storeContent(item, id_parent_page) == -1) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Inserts one Content row under parent_page and then replaces its extra data, which is keyed
	 * by id_content rather than by the new row id. Returns the Content row id, or -1. id_content
	 * must not be null when extra data is present, because it is unboxed.
	 */
	public long storeContent(Content cont, int parent_page) {
		
		ContentValues values = new ContentValues();
        values.put("public_id", cont.public_id);
        values.put("id_content", cont.id_content);
        values.put("id_parent_page", parent_page);
        values.put("title", cont.title);
        values.put("content", cont.content);
        values.put("lng", cont.lng);
        values.put("annotation_text", cont.annotation_text);
        values.put("annotation_image", cont.annotation_image);
        values.put("annotation_image_thumb", cont.annotation_image_thumb);
        values.put("annotation_sound", cont.annotation_sound);
        values.put("date_public", cont.date_public);
        values.put("contentType", cont.contentType);
        values.put("order_", cont.order);
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
		
		long row_id = db.insert("Content", null, values);
		
		if (cont.extraData != null && cont.extraData.size() > 0) {
			// The content's language is passed on, so every extra-data row carries it for the
			// per-language deletes.
			storeExtraData(cont.extraData, cont.getContentType(), cont.id_content.intValue(), cont.lng);
		}
		
		return row_id;
	}

	/**
	 * Updates Content rows matching id_content. id_parent_page and id_content themselves are not
	 * written. Extra data is replaced before the update runs, even if no Content row then matches.
	 * Returns the number of rows updated.
	 */
	public int updateContent(Content cont, int parent_id) {

		ContentValues values = new ContentValues();
		values.put("public_id", cont.public_id);
		values.put("title", cont.title);
		values.put("content", cont.content);
		values.put("lng", cont.lng);
		values.put("annotation_text", cont.annotation_text);
		values.put("annotation_image", cont.annotation_image);
		values.put("annotation_image_thumb", cont.annotation_image_thumb);
		values.put("annotation_sound", cont.annotation_sound);
		values.put("date_public", cont.date_public);
		values.put("contentType", cont.contentType);
		values.put("order_", cont.order);
		values.put("createDate", new GregorianCalendar().getTimeInMillis());
		values.put("valid", 1);

		if (cont.extraData != null && cont.extraData.size() > 0) {
			storeExtraData(cont.extraData, cont.getContentType(), cont.id_content.intValue(), cont.lng);
		}

		// A parent_id of -1 or lower updates every page's row with this id_content. Otherwise only
		// the row under that page is updated. Example: parent_id 7 limits the update to id_content
		// X on page 7.
		return parent_id > -1 ?
				db.update("Content", values, "id_content=? AND id_parent_page=?",
						new String[] { String.valueOf(cont.id_content), String.valueOf(parent_id) })

				: db.update("Content", values, "id_content=?", new String[]{String.valueOf(cont.id_content)});
	}
	
	/**
	 * Valid rows with this id_content on any page and in any language, sorted by order_.
	 */
	private Cursor cursorLoadContent(int id_content) {
		
		Cursor cur = db.query("Content", Content.tableColumnsContent, "id_content=? AND valid=?",
				new String[] { String.valueOf(id_content), "1" }, null, null, "order_");
		return cur;
	}
	
	private Cursor cursorLoadContentByParent(int id_parent) {
		
		Cursor cur = db.query("Content", Content.tableColumnsContent, "id_parent_page=? AND valid=?",
				new String[] { String.valueOf(id_parent), "1" }, null, null, "order_");
		
		return cur;
	}
	
	/**
	 * Extra data is not read here. loadContentListByParent adds it when asked.
	 */
	private Content cursorToContent(Cursor cur) {
		
		Content cont = new Content();
		
		cont.public_id = DbUtils.getValueI("public_id", cur);
		cont.id_content = DbUtils.getValueI("id_content", cur);
		cont.id_parent_page = DbUtils.getValueI("id_parent_page", cur);
		cont.title = DbUtils.getValueS("title", cur);
		cont.content = DbUtils.getValueS("content", cur);
		cont.lng = DbUtils.getValueS("lng", cur);
		cont.annotation_text = DbUtils.getValueS("annotation_text", cur);
		cont.annotation_image = DbUtils.getValueS("annotation_image", cur);
		cont.annotation_sound = DbUtils.getValueS("annotation_sound", cur);
		cont.annotation_image_thumb = DbUtils.getValueS("annotation_image_thumb", cur);
		cont.date_public = DbUtils.getValueL("date_public", cur);
		cont.contentType = DbUtils.getValueS("contentType", cur);
		cont.order = DbUtils.getValueI("order_", cur);
		
		return cont;
	}
	
	/**
	 * Returns the first valid row for the id, without extra data, or null. The return inside the
	 * try still runs the finally that closes the cursor.
	 */
	public Content loadContent(int id) {
		
		Cursor cur = null;
		
		try {
			cur = cursorLoadContent(id);
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					return cursorToContent(cur);
				}
			}
		} finally {
			
			if (cur != null) {
				cur.close();
			}
		}
		
		return null;
	}

	public List<Content> loadContentListByParent(int id_parent_page) {
		return loadContentListByParent(id_parent_page, true);
	}
	
	/**
	 * Returns the page's valid content in order_ order. Extra data is loaded for each item after
	 * all rows have been read. loadExtraDatas may return null, and that null is then stored in
	 * cont.extraData.
	 */
	public List<Content> loadContentListByParent(int id_parent_page, boolean loadExtraData) {

		Cursor cur = null;
		List<Content> list = new ArrayList<Content>();

		try {

			cur = cursorLoadContentByParent(id_parent_page);

			if (cur != null && cur.moveToFirst()) {

				do {

					Content cont = cursorToContent(cur);
					list.add(cont);

				} while (cur.moveToNext());
			}

			if (loadExtraData) {
				for(Content cont : list) {
					Log.w("devlog", "id content " + cont.id_content);
					cont.extraData = loadExtraDatas(cont.id_content);
				}

			}

		} finally {

			if (cur != null) {
				cur.close();
			}
		}

		return list;
	}
	// EXTRADATA
	
	private ExtraData cursorToExtraData(Cursor cur) {

		// Builds the subclass named by the row's type column and fills it from the columns that
		// type uses. ExtraData is one wide table in which several types share columns: Pagelink
		// uses simple_index, Postcard and Gallery use the gallery_* group, Location uses the
		// route_* group, and Form reuses email_email, gallery_title as subject and etag for the
		// required user card fields. Types without a case here give null.
		ExtraData ed = null;

		// id_parent is the owning content id. It is used below to load form inputs and quiz
		// answers from their own tables.
		Integer id_parent = DbUtils.getValueI("id_parent_content", cur);
		String type = DbUtils.getValueS("type", cur);

		Content.ContentType typ = Content.ContentType.parseStr(type);
		switch (typ)
		{
			case Simple: {
				ExtraDataSimple eds = new ExtraDataSimple();
				eds.index = DbUtils.getValueI("simple_index", cur);
				ed = eds;
				break;
			}
			case Pagelink: {
				ExtraDataPageLink edpl = new ExtraDataPageLink();
				edpl.index = DbUtils.getValueI("simple_index", cur);
				ed = edpl;
				break;
			}
			case Postcard: {
				ExtraDataPostcard edpc = new ExtraDataPostcard();
				edpc.id_media = DbUtils.getValueI("gallery_id_media", cur);
				edpc.title = DbUtils.getValueS("gallery_title", cur);
				edpc.image = DbUtils.getValueS("gallery_image", cur);
				edpc.image_thumb = DbUtils.getValueS("gallery_image_thumb", cur);
				ed = edpc;
				break;
			}
			case Gallery: {
				ExtraDataGallery edg = new ExtraDataGallery();
				edg.id_media = DbUtils.getValueI("gallery_id_media", cur);
				edg.title = DbUtils.getValueS("gallery_title", cur);
				edg.image = DbUtils.getValueS("gallery_image", cur);
				edg.image_thumb = DbUtils.getValueS("gallery_image_thumb", cur);
				ed = edg;
				break;
			}
			case Url: {
				ExtraDataUrl edu = new ExtraDataUrl();
				edu.url = DbUtils.getValueS("url_url", cur);
				ed = edu;
				break;
			}
			case Weather: {
				ExtraDataWeather edw = new ExtraDataWeather();
				edw.date = DbUtils.getValueS("weather_date", cur);
				edw.date_formated = DbUtils.getValueS("weather_date_formated", cur);
				edw.icon_name = DbUtils.getValueS("weather_icon_name", cur);
				edw.icon_url = DbUtils.getValueS("weather_icon_url", cur);
				edw.temp = DbUtils.getValueS("weather_temp", cur);
				edw.temp_high = DbUtils.getValueS("weather_temp_high", cur);
				edw.temp_low = DbUtils.getValueS("weather_temp_low", cur);
				edw.temp_unit = DbUtils.getValueS("weather_temp_unit", cur);
				ed = edw;
				break;
			}
			case Route: {
				ExtraDataRoute edr = new ExtraDataRoute();
				edr.lat = DbUtils.getValueS("route_lat", cur);
				edr.lon = DbUtils.getValueS("route_lon", cur);
				edr.title = DbUtils.getValueS("route_title", cur);
				edr.active = DbUtils.getValueB("route_active", cur);
				edr._new = DbUtils.getValueB("route_new", cur);
				ed = edr;
				break;
			}
			case Location: {
				ExtraDataLocation edl = new ExtraDataLocation();
				edl.lat = DbUtils.getValueS("route_lat", cur);
				edl.lon = DbUtils.getValueS("route_lon", cur);
				edl.title = DbUtils.getValueS("route_title", cur);
				edl.active = DbUtils.getValueB("route_active", cur);
				edl._new = DbUtils.getValueB("route_new", cur);
				ed = edl;
				break;
			}
			case GuestBook: {
				ExtraDataGuestBook edb = new ExtraDataGuestBook();
				edb.id_post = DbUtils.getValueS("guest_id_post", cur);
				edb.name = DbUtils.getValueS("guest_name", cur);
				edb.message = DbUtils.getValueS("guest_message", cur);
				edb.uid = DbUtils.getValueS("guest_uid", cur);
				edb.date_public = DbUtils.getValueS("guest_date_public", cur);
				ed = edb;
				break;
			}
			case Call: {
				ExtraDataCall edc = new ExtraDataCall();
				edc.tel = DbUtils.getValueS("call_tel", cur);
				ed = edc;
				break;
			}
			case Email: {
				ExtraDataEmail ede = new ExtraDataEmail();
				ede.email = DbUtils.getValueS("email_email", cur);
				ed = ede;
				break;
			}
			case Tripadvisor: {
				ExtraDataTripAdvisor dta = new ExtraDataTripAdvisor();
				dta.url = DbUtils.getValueS("trip_url", cur);
				dta.managerId = DbUtils.getValueI("trip_managerid", cur);
				ed = dta;
				break;
			}
			case Exchange: {
				ExtraDataExchange edx = new ExtraDataExchange();
				edx.date = DbUtils.getValueS("exchange_date", cur);
				
				// The Exchange table is global, so every Exchange extra-data row receives the full
				// rate list. The list is null if that query fails.
				edx.exchange = loadExchanges();
				
				ed = edx;
				
				break;
			}
            case Form: {
                ExtraDataForm edf = new ExtraDataForm();
                edf.email = DbUtils.getValueS("email_email", cur);
                edf.subject = DbUtils.getValueS("gallery_title", cur);
                edf.setRequiredUserCardFields(DbUtils.getValueS("etag", cur));
                
                // Form inputs come from the Inputs table, keyed by the owning content id.
                if (id_parent != null) {
                	edf.inputs = loadInputs(id_parent);
                }
                
                ed = edf;
                break;
            }
            case Manager: {
            	ExtraDataManager edm = new ExtraDataManager();
                
            	// Up to three addresses are read in column order, and empty or null columns are
            	// skipped. Example: email0 and email2 set but email1 empty gives a two-item list.
            	String email0 = DbUtils.getValueS("manager_email0", cur);
            	if (!TextUtils.isEmpty(email0)) {
            		edm.emails.add(email0);
            	}
            	
            	String email1 = DbUtils.getValueS("manager_email1", cur);
            	if (!TextUtils.isEmpty(email1)) {
            		edm.emails.add(email1);
            	}
            	
            	String email2 = DbUtils.getValueS("manager_email2", cur);
            	if (!TextUtils.isEmpty(email2)) {
            		edm.emails.add(email2);
            	}
            	
            	ed = edm;
            	break;
            }
            case Chat: {
            	ExtraDataChat edcc = new ExtraDataChat();
                
            	// Same three-slot read as the manager emails, here into the chat list.
            	String emailchat0 = DbUtils.getValueS("chat_email0", cur);
            	if (!TextUtils.isEmpty(emailchat0)) {
            		edcc.mList.add(emailchat0);
            	}
            	
            	String emailchat1 = DbUtils.getValueS("chat_email1", cur);
            	if (!TextUtils.isEmpty(emailchat1)) {
            		edcc.mList.add(emailchat1);
            	}
            	
            	String emailchat2 = DbUtils.getValueS("chat_email2", cur);
            	if (!TextUtils.isEmpty(emailchat2)) {
            		edcc.mList.add(emailchat2);
            	}
            	
            	ed = edcc;
                break;
            }
            case FBCheck: {
                ExtraDataFBCheck edfb = new ExtraDataFBCheck();
                edfb.fbid = DbUtils.getValueS("fb_fbid", cur);
                ed = edfb;
                break;
            }
            case Question: {
            	ExtraDataQuestion edq = new ExtraDataQuestion();
            	// Answers come from the Question table in order_ order, keyed by the owning
            	// content id.
            	if (id_parent != null) {
            		edq.mAnswers = loadQuestion(id_parent);
            	}
            	
            	ed = edq;
            	break;
            }
            default:
            	break;    		
		}

        // The language is applied last to whichever subclass was built. A null lng is not passed
        // to setLng.
        if (ed != null) {
            String lang = DbUtils.getValueS("lng", cur);
            if (lang != null) {
                ed.setLng(lang);
            }
        }

		return ed;
	}
	
	/**
	 * Writes one ExtraData row for the content id and returns its row id, or -1. typ selects the
	 * columns to fill and must match the runtime class of ed, or the cast in its case throws
	 * ClassCastException. For Exchange, Question and Form, the dependent table (rates, answers,
	 * inputs) is replaced too. That replacement opens its own transaction only when none is
	 * already open.
	 */
	public long storeExtraData(ExtraData ed, Content.ContentType typ, int id_parent_content) {
		
		long row_id = -1;
        // The switch has no Question case, so a question row gets only the shared columns. Its
        // answers go to the Question table further down.
        if (ed instanceof ExtraDataQuestion) {
            typ = Content.ContentType.Question;
        }
		ContentValues values = new ContentValues();

		values.put("id_parent_content", id_parent_content);
		// This is the text that cursorToExtraData parses back with parseStr, so both sides rely on
		// the same ContentType values.
		values.put("type", typ.getValue());
        values.put("lng", ed.getLng());

		switch(typ) {
		case Simple:
			values.put("simple_index", ((ExtraDataSimple)ed).index);
			break;
			
		case Pagelink:
			values.put("simple_index", ((ExtraDataPageLink)ed).index);
			break;
			
		case Postcard: {
			ExtraDataPostcard edpc = (ExtraDataPostcard)ed;
			values.put("gallery_id_media", edpc.id_media);
			values.put("gallery_title", edpc.title);
			values.put("gallery_image", edpc.image);
			values.put("gallery_image_thumb", edpc.image_thumb);
			break;
		}
		case Gallery: {
			ExtraDataGallery edglr = (ExtraDataGallery)ed;
			values.put("gallery_id_media", edglr.id_media);
			values.put("gallery_title", edglr.title);
			values.put("gallery_image", edglr.image);
			values.put("gallery_image_thumb", edglr.image_thumb);
			break;
		}
		case Url: {
			ExtraDataUrl edu = (ExtraDataUrl)ed;
			values.put("url_url", edu.url);
			break;
		}
		case Weather: {
			ExtraDataWeather edw = (ExtraDataWeather)ed;
			values.put("weather_date", edw.date);
			values.put("weather_date_formated", edw.date_formated);
			values.put("weather_icon_name", edw.icon_name);
			values.put("weather_icon_url", edw.icon_url);
			values.put("weather_temp", edw.temp);
			values.put("weather_temp_high", edw.temp_high);
			values.put("weather_temp_low", edw.temp_low);
			values.put("weather_temp_unit", edw.temp_unit);
			break;
		}
		case Route: {
			ExtraDataRoute edr = (ExtraDataRoute)ed;
			values.put("route_lat", edr.lat);
			values.put("route_lon", edr.lon);
			values.put("route_title", edr.title);
			// Boolean values are stored as 1 or 0 in the INTEGER columns.
			values.put("route_active", Boolean.valueOf(edr.active));
			values.put("route_new", Boolean.valueOf(edr._new));
			break;
		}
		case Location: {
			ExtraDataLocation edl = (ExtraDataLocation)ed;
			values.put("route_lat", edl.lat);
			values.put("route_lon", edl.lon);
			values.put("route_title", edl.title);
			values.put("route_active", Boolean.valueOf(edl.active));
			values.put("route_new", Boolean.valueOf(edl._new));
			break;
		}
		case GuestBook: {
			ExtraDataGuestBook edb = (ExtraDataGuestBook)ed;
			values.put("guest_id_post", edb.id_post);
			values.put("guest_name", edb.name);
			values.put("guest_message", edb.message);
			values.put("guest_uid", edb.uid);
			values.put("guest_date_public", edb.date_public);
			break;
		}
		case Call: {
			ExtraDataCall edc = (ExtraDataCall)ed;
			values.put("call_tel", edc.tel);
			break;
		}
		case Email: {
			ExtraDataEmail ede = (ExtraDataEmail)ed;
			values.put("email_email", ede.email);
			break;
		}
		case Tripadvisor: {
			ExtraDataTripAdvisor dta = (ExtraDataTripAdvisor)ed;
			values.put("trip_url", dta.url);
			values.put("trip_managerid", dta.managerId);
			break;
		}
		case Exchange: {
			ExtraDataExchange edx = (ExtraDataExchange)ed;
			values.put("exchange_date", edx.date);
			
			break;
		}
		case Form: {
			ExtraDataForm edf = (ExtraDataForm)ed;
			values.put("email_email", edf.email);
			values.put("gallery_title", edf.subject);
			values.put("etag", edf.getRequiredUsercardFields());
			
			break;
		}
		case Manager: {
			ExtraDataManager edm = (ExtraDataManager)ed;
			
			// Only three columns exist, so addresses past the third are not stored.
			if (edm.emails.size() > 0) {
				values.put("manager_email0", edm.emails.get(0));
			}
			if (edm.emails.size() > 1) {
				values.put("manager_email1", edm.emails.get(1));
			}
			if (edm.emails.size() > 2) {
				values.put("manager_email2", edm.emails.get(2));
			}
			
			break;
		}
		case Chat: {
			ExtraDataChat edcc = (ExtraDataChat)ed;
			if (edcc.mList.size() > 0) {
				values.put("chat_email0", edcc.mList.get(0));
			}
			if (edcc.mList.size() > 1) {
				values.put("chat_email1", edcc.mList.get(1));
			}
			if (edcc.mList.size() > 2) {
				values.put("chat_email2", edcc.mList.get(2));
			}
			break;
		}
		case FBCheck: {
			ExtraDataFBCheck edfb = (ExtraDataFBCheck)ed;
			values.put("fb_fbid", edfb.fbid);
			break;
		}
		default:
			break;	
		}

        // Timestamps are in milliseconds since the epoch.
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
        
        if (typ == Content.ContentType.Exchange) {
        	
        	ExtraDataExchange edx = (ExtraDataExchange)ed;
        	// When the list is empty or DataSource.isSkipExchangeUpdate() is set, the stored
        	// Exchange rows are left as they are and only the ExtraData row is written.
        	if (edx.exchange != null && edx.exchange.size() > 0 && !DataSource.isSkipExchangeUpdate()){
        		   		
              // If the caller already holds a transaction, this work joins it and the caller's
              // commit decides the outcome.
              boolean useTransaction = false;
        		
        		if (!db.inTransaction()) {
        			useTransaction = true;
        		}
        		
        		try {
        		
        		if (useTransaction) {
        			db.beginTransaction();
        		}
        		
        		// The whole Exchange table is cleared, not only rates for this content. The last
        		// Exchange extra data stored therefore decides the rate list for all readers.
        		deleteAllExchanges();
        		
        		// order counts 0, 1, 2 in list order and becomes order_, the second sort key in
        		// loadExchanges.
        		int order = 0;
        		
        		for (Exchange ex : edx.exchange) {
        			
        			saveExchanges(ex, order);
        			order++;
        		}
        		
        		
        			// Inserted inside the same transaction, so with an own transaction a failure
        			// rolls back the rates and this row together.
        			row_id = db.insert("ExtraData", null, values);
        			
                    if (useTransaction) {
                        db.setTransactionSuccessful();
                    }
        		} catch (Exception e) {
        			// An exception ends the own transaction without success, so the rate
        			// replacement is undone. row_id is still -1 when the failure came before the
        			// insert.
        			return row_id;
        		} finally {
        			
        			if (useTransaction) {
        				db.endTransaction();
        			}
        		}
        	} else {
        		row_id = db.insert("ExtraData", null, values);
        	}
        	
        } else if (typ == Content.ContentType.Question && ed instanceof ExtraDataQuestion) {
            ExtraDataQuestion edq = (ExtraDataQuestion)ed;
            // With no answers, the stored answers for this content stay unchanged and only the
            // ExtraData row is added.
            if (edq.mAnswers != null && edq.mAnswers.size() > 0){
              boolean useTransaction = false;
                if (!db.inTransaction()) {
                    useTransaction = true;
                }
                try {
                    if (useTransaction) {
                        db.beginTransaction();
                    }
                    // Old answers are deleted before the new ones are written, so answers are
                    // replaced, not merged.
                    deleteAllQuestionByContent(id_parent_content);
                    saveQuestion(edq.mAnswers, id_parent_content);
                    if (useTransaction) {
                        db.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                } finally {
                    if (useTransaction) {
                        db.endTransaction();
                    }
                }
            }
           // This insert sits outside the try, so the ExtraData row is written even when the
           // answer replacement threw and was rolled back.
           row_id = db.insert("ExtraData", null, values);
        } else if (typ == Content.ContentType.Form) {
        	ExtraDataForm edf = (ExtraDataForm)ed;
        	
        	// Inputs are replaced per content id like answers. An empty or null list leaves the
        	// stored inputs unchanged.
        	if (edf.inputs != null && edf.inputs.size() > 0) {
        		
        		boolean useTransaction = false;
        		
        		if (!db.inTransaction()) {
        			useTransaction = true;
        		}
        		
	            try {
				
				if (useTransaction) {
					db.beginTransaction();
				}
				
				// Delete comes first, then save, so inputs are replaced rather than appended.
				deleteAllInputsById(id_parent_content);
				saveInputs(edf.inputs, id_parent_content);
	           
				row_id = db.insert("ExtraData", null, values);
					
					if (useTransaction) {
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					return row_id;
				} finally {
					if (useTransaction) {
						db.endTransaction();
					}
	           }
        	} else {
        		row_id = db.insert("ExtraData", null, values);
        	}
        	
        } else {
           row_id = db.insert("ExtraData", null, values);
        }

		return row_id;
	}
	
    /**
     * Replaces all extra data of one content in a single transaction: delete the old rows, set
     * each item's language, store each item. Because this transaction is open, the per-item
     * Exchange, Question and Form replacements join it. An exception from any item rolls
     * everything back and propagates. Deleting here does not clear Question or Inputs rows; those
     * change only for items that bring answers or inputs.
     */
    public void storeExtraData(List<ExtraData> list, Content.ContentType typ, int id_parent_content, String lng) {
        try {
            db.beginTransaction();
            deleteExtraDataByParent(id_parent_content);
            for(ExtraData ed : list) {
            ed.setLng(lng);
                storeExtraData(ed, typ, id_parent_content);
            }
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
	}

	/**
	 * Has no valid filter and returns the newest row first by _id. Example: items stored as A, B,
	 * C load back as C, B, A.
	 */
	private Cursor cursorLoadExtraData(int id_parent_content) {
		
		Cursor cur = db.query("ExtraData", ExtraData.tableColumnsExtraData, "id_parent_content=?", 
				new String[] { String.valueOf(id_parent_content) }, null, null, "_id DESC");
		
		return cur;
	}

	/**
	 * Maps every ExtraData row of the content id and returns an empty list when there are none.
	 * Exceptions are printed and swallowed. A failure partway returns the items read so far; a
	 * failure before the list exists returns null.
	 */
	public List<ExtraData> loadExtraDatas(int id_content) {

		Cursor cur = null;
		List<ExtraData> result = null;

		try {

			cur = cursorLoadExtraData(id_content);

			if (cur != null) {
				
				result = new ArrayList<ExtraData>();
				
				if (cur.moveToFirst()) {
					do {
						
						ExtraData ed = cursorToExtraData(cur);
						result.add(ed);

					}while (cur.moveToNext());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {

			if (cur != null) {
				cur.close();
			}
		}

		return result;
	}
	
	/**
	 * Touches only the ExtraData table. Answers, inputs and exchange rates in their own tables
	 * stay.
	 */
	public int deleteExtraDataByParent(int id_parent_content) {
		
		int affected = 0;
		
		affected = db.delete("ExtraData", "id_parent_content=?", 
				new String[] { String.valueOf(id_parent_content) });
		
		return affected;
	}
	
	// USER
	
	private void cursorToUser(Cursor cur, User usr) {
		
		// Fills the given object in place instead of creating one.
		usr.id_user = DbUtils.getValueI("id_user", cur);
    	usr.name = DbUtils.getValueS("name", cur);
    	usr.phone = DbUtils.getValueS("phone", cur);
    	usr.email = DbUtils.getValueS("email", cur);
    	usr.room = DbUtils.getValueS("room", cur);
	}

	/**
	 * Returns the first User row the query yields, with no ORDER BY given. Returns null when the
	 * table is empty or the query throws.
	 */
	public User loadFirstUser() {
		
		Cursor cur = null; 
		
		try {
			User usr = new User();
			cur = db.query("User", User.tableUser, null, null, null, null, null);
			
			if (cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					cursorToUser(cur, usr);
				}
				
				cur.close();
				
        	} else {
        		return null;
        	}
			
			return usr;
			
		}
		catch(Exception e) {
			
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Always inserts a new row. To keep a single user, clear the table with deleteAllUsers first;
	 * otherwise loadFirstUser may keep returning an older row.
	 */
	public void saveUser(User usr) {
		
		ContentValues values = new ContentValues();
		values.put("id_user", usr.id_user);
        values.put("name", usr.name);
        values.put("phone", usr.phone);
        values.put("email", usr.email);
        values.put("room", usr.room);
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
		
		db.insert("User", null, values);
	}
	
	/**
	 * Returns the number of rows removed.
	 */
	public int deleteAllUsers() {
		return db.delete("User", null, null);
	}
	
	// EXCHANGE
	
	private void cursorToExchange(Cursor cur, Exchange exchange) {
		
		exchange.country = DbUtils.getValueS("country", cur);
		exchange.currency = DbUtils.getValueS("currency", cur);
		exchange.amount = DbUtils.getValueS("amount", cur);
		exchange.code = DbUtils.getValueS("code", cur);
		exchange.exchange_rate = DbUtils.getValueS("exchange_rate", cur);
		
		// preferred becomes true only for a stored 1. NULL or any other number gives false.
		Integer val = DbUtils.getValueI("preferred", cur); 
		
		exchange.preferred = val != null && val.intValue() == 1;
		exchange.preferred_index = DbUtils.getValueI("preferred_index", cur);
		exchange.order = DbUtils.getValueI("order_", cur);
	}
	
	/**
	 * Returns all rates sorted by preferred_index, then order_. The list is empty when the table
	 * is empty and null when the query throws.
	 */
	public List<Exchange> loadExchanges() {
		
		Cursor cur = null;
		
		try {
			
			List<Exchange> list = new ArrayList<Exchange>();
			
			cur = db.query("Exchange", tableExchange, 
					null, 
					null, null, null, "preferred_index,order_");
			
			if (cur.getCount() > 0) {
				
				if (cur.moveToFirst()) {
					
					do {
						Exchange ex = new Exchange();
						cursorToExchange(cur, ex);
						
						list.add(ex);
						
					} while (cur.moveToNext());
				}
			}
			
			cur.close();
			
			return list;
		}
		catch (Exception ex) {
			return null;
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Inserts one rate with the given order_. ex.preferred must not be null, because it is
	 * unboxed; true is stored as 1 and false as 0.
	 */
	public void saveExchanges(Exchange ex, int order) {
		
		ContentValues values = new ContentValues();
		
		values.put("country", ex.country);
		values.put("currency", ex.currency);
		values.put("amount", ex.amount);
		values.put("code", ex.code);
		values.put("exchange_rate", ex.exchange_rate);
		values.put("preferred", ex.preferred.booleanValue() ? 1 : 0);
		values.put("preferred_index", ex.preferred_index); 
		
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
		
        values.put("order_", order);
        
		db.insert("Exchange", null, values);
	}
	
	/**
	 * Clears every rate. storeExtraData calls this before re-inserting a fresh list.
	 */
	public int deleteAllExchanges() {
		return db.delete("Exchange", null, null);
	}
	
	//CHATPOST
	
	public void saveChatPost(Chat chat) {
		// Inserts without checking id_message, so saving a post twice gives two rows. tstamp and
		// who are strings parsed here; a null or non-numeric value throws NumberFormatException
		// and nothing is inserted.
		ContentValues values = new ContentValues();
        values.put("id_message", chat.id_message);
        values.put("tstamp", Long.valueOf(chat.tstamp));
        values.put("uid", chat.uid);
        values.put("id_content", chat.id_content);
        values.put("message", chat.message);
        values.put("who", Integer.valueOf(chat.who));
        values.put("domain", chat.domain);
        values.put("gps", chat.gps);
        values.put("device", chat.device);
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
		
		db.insert("ChatPost", null, values);
	}
	
	/**
	 * The numeric tstamp and who columns are turned back into strings, matching the fields that
	 * saveChatPost parses.
	 */
	private Chat cursorToChat(Cursor cur) {
		
		Chat chatPost = new Chat();
		
		    chatPost.id_message = DbUtils.getValueS("id_message", cur);
		    chatPost.tstamp = String.valueOf(DbUtils.getValueL("tstamp", cur));
		    chatPost.uid = DbUtils.getValueS("uid", cur);
		    chatPost.id_content = DbUtils.getValueS("id_content", cur);
		    chatPost.message = DbUtils.getValueS("message", cur);
		    chatPost.who = String.valueOf(DbUtils.getValueI("who", cur));
		    chatPost.domain = DbUtils.getValueS("domain", cur);
		    chatPost.gps = DbUtils.getValueS("gps", cur);
		    chatPost.device = DbUtils.getValueS("device", cur);
		    
		    return chatPost;
	}
	
	/**
	 * Returns the first matching post or null. Errors are printed and also give null.
	 */
	public Chat loadChatPostById(int id_message) {
		
		Cursor cur = null;
		Chat chatPost = null;
		
		try {
			// The order argument "1" becomes SQL ORDER BY 1, which sorts by the first selected
			// column.
			cur = db.query("ChatPost", Chat.tableChatPostMin, "id_message = ?", 
					new String[] { String.valueOf(id_message)}, null, null, "1");
			
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				
				chatPost = cursorToChat(cur);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return chatPost;
	}
	
	/**
	 * All posts with no time filter, capped to the newest max_rows.
	 */
	public List<Chat> loadChatPosts(int max_rows) {
		return loadChatPosts(0, max_rows);
	}
	
	/**
	 * Returns posts newer than after (no filter when after is 0 or less) in ascending tstamp
	 * order. Unless maxRows is -1, only the newest maxRows are kept. Each returned post is marked
	 * as saved. Any exception makes the result null.
	 */
	public List<Chat> loadChatPosts(long after, int maxRows) {
		
		List<Chat> list;
		Cursor cur = null;
		
		try {
			list = new ArrayList<Chat>();
			
			String selection = null;
			String[] selectionArgs = null;
			
			if (after > 0) {
				selection = "tstamp > ?";
				selectionArgs = new String[] {String.valueOf(after)};
			}
			
			cur = db.query("ChatPost", Chat.tableChatPost, selection, selectionArgs, null, null, 
					"tstamp ASC"); // ORDER BY
			
			if (cur.getCount() > 0) {
				
			   if (maxRows != -1) {
				   	int count = cur.getCount();
					
					// Example: 50 rows and maxRows 20 give readFrom 30, so positions 30 to 49 are
					// read, which are the 20 newest, still oldest first. With maxRows 0, readFrom
					// equals the count and the cursor sits past the end. The first read then
					// throws, and the method returns null.
					if (count > maxRows) {
					
						// cist jen poslednich maxRows zaznamu
						int readFrom = count - maxRows;
						
						cur.moveToPosition(readFrom);
						
					} else {

                        cur.moveToFirst();
                    }
				
				} else {

                    cur.moveToFirst();
                }
				
				do {
					Chat chat = cursorToChat(cur);
					chat.mSaved = true;
					list.add(chat);
					
				} while (cur.moveToNext()); 
			}
			
			cur.close();
		}
		catch (Exception ex) {
			return null;
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}
	
	//LOCATION
	
	private Location cursorToLocation(Cursor cur) {
		
		// Maps a plain Location row. Category name, icon and category id stay unset.
		Location loc = new Location();
		
		loc.id_content = DbUtils.getValueI("id_content", cur);
		loc.title = DbUtils.getValueS("title", cur);
		loc.title2 = DbUtils.getValueS("title2", cur);
		loc.content = DbUtils.getValueS("content", cur);
		loc.lng = DbUtils.getValueS("lng", cur);
		loc.anotation_sound = DbUtils.getValueS("annotation_sound", cur);
		loc.annotation_text = DbUtils.getValueS("annotation_text", cur);
		loc.annotation_image = DbUtils.getValueS("annotation_image", cur);
		loc.annotation_image_thumb = DbUtils.getValueS("annotation_image_thumb", cur);
		loc.fk_category = DbUtils.getValueI("fk_category", cur);
		loc.lat = DbUtils.getValueF("lat", cur);
		loc.lon = DbUtils.getValueF("lon", cur);
		loc.date_public = DbUtils.getValueL("date_public", cur);
		loc.createDate = DbUtils.getValueL("createDate", cur);
		
		return loc;
	}
	
	/**
	 * Reads the same fields as cursorToLocation, plus category, icon and category_id. Those three
	 * exist only as aliases in the joined query of cursorLoadLocationCategoryEx.
	 */
	private Location cursorToLocationEx(Cursor cur) {
		
		Location loc = new Location();
		
		loc.id_content = DbUtils.getValueI("id_content", cur);
		loc.title = DbUtils.getValueS("title", cur);
		loc.title2 = DbUtils.getValueS("title2", cur);
		loc.content = DbUtils.getValueS("content", cur);
		loc.lng = DbUtils.getValueS("lng", cur);
		loc.annotation_text = DbUtils.getValueS("annotation_text", cur);
		loc.annotation_image = DbUtils.getValueS("annotation_image", cur);
		loc.annotation_image_thumb = DbUtils.getValueS("annotation_image_thumb", cur);
		loc.anotation_sound = DbUtils.getValueS("annotation_sound", cur);
		loc.fk_category = DbUtils.getValueI("fk_category", cur);
		loc.lat = DbUtils.getValueF("lat", cur);
		loc.lon = DbUtils.getValueF("lon", cur);
		loc.date_public = DbUtils.getValueL("date_public", cur);
		loc.createDate = DbUtils.getValueL("createDate", cur);
		
		loc.categoryName = DbUtils.getValueS("category", cur);
		loc.icon = DbUtils.getValueS("icon", cur);
		loc.categoryId = DbUtils.getValueI("category_id", cur);
		
		return loc;
	}
	
	/**
	 * category_id -1 selects by id_parent instead of by category. Neither branch filters by valid
	 * or language.
	 */
	private Cursor cursorLoadLocation(int category_id, int parent_id) {
		
		Cursor cur;
		
		if (category_id == -1) {
			cur = db.query("Location", tableLocation, "id_parent=?", new String[] { String.valueOf(parent_id) }, null, null, "order_");
		} else {
			cur = db.query("Location", tableLocation, "fk_category=?", new String[] { String.valueOf(category_id) }, null, null, "order_");
		}
		
		return cur;
	}
	
	private Cursor cursorLoadLocationCategoryEx(int parent_id) {
		
		Cursor cur;
		
		// Joins each location to its category through fk_category = C.id and keeps only valid
		// categories; the location's own valid flag is not checked. Rows are sorted by category
		// order_, category title, then location title and title2, so locations arrive grouped by
		// category.
		String sqlCmd = "SELECT L.*, " +
				"C.title AS category, " + 
				"C.id AS category_id, " +
				"C.icon AS icon " +
				"FROM Location AS L JOIN LocationCategory AS C " +
				"ON L.fk_category = C.id " +
				"WHERE C.valid = 1 AND " +
				"C.id_parent=? " +
				"ORDER BY C.order_, " + 
				"C.title, " + 
				"L.title, "  +
				"L.title2";
			
			
		String sqlCmdAll = "SELECT L.*, " +
				"C.title AS category, " + 
				"C.id AS category_id, " +
				"C.icon AS icon " +
				"FROM Location AS L JOIN LocationCategory AS C " +
				"ON L.fk_category = C.id " +
				"WHERE C.valid = 1 " + 
				"ORDER BY C.order_, " + 
				"C.title, " + 
				"L.title, "  +
				"L.title2";
			
			
		// A parent_id of -1 drops the parent filter and returns the locations of every valid
		// category.
		if (parent_id == -1) {
			cur = db.rawQuery(sqlCmdAll, null);
		} else {
			cur = db.rawQuery(sqlCmd, new String[] {String.valueOf(parent_id)});
		}
		
		return cur;
	}
	
	public List<Location> loadLocationsCategoryEx(int id_parent) {
		
		List<Location> list = new ArrayList<Location>();
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadLocationCategoryEx(id_parent);
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					do {
						
						Location loc = cursorToLocationEx(cur);
						list.add(loc);
					} while (cur.moveToNext());
				}
			}
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}

	/**
	 * All locations of a parent in order_ order, without category data.
	 */
	public List<Location> loadLocationsParent(int id_parent) {
		
		List<Location> list = new ArrayList<Location>();
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadLocation(-1, id_parent);
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					do {
						
						Location loc = cursorToLocation(cur);
						list.add(loc);
					} while (cur.moveToNext());
				}
			}
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}
	
	// LOCATION CATEGORY
	
	private LocationCategory cursorToLocationCategory(Cursor cur) {
		
		// valid is mapped too, so callers can see categories that the join query hides.
		LocationCategory loc = new LocationCategory();
		
		loc.id = DbUtils.getValueI("id", cur);
		loc.title = DbUtils.getValueS("title", cur);
		loc.lng = DbUtils.getValueS("lng", cur);
		loc.icon = DbUtils.getValueS("icon", cur);
		loc.valid = DbUtils.getValueB("valid", cur);
		
		return loc;
	}
	
	/**
	 * Sets valid on every category with this external id. A disabled category drops out of
	 * loadLocationsCategoryEx but still appears in loadLocationCategoriesByparent. Returns true
	 * when at least one row matched.
	 */
	public boolean enableLocationCategory(boolean enable, int fk_category) {
		
		ContentValues values = new ContentValues();
		values.put("valid", enable ? 1 : 0);
		
		int affected = db.update("LocationCategory", values, "id=?", 
				new String[] { String.valueOf(fk_category) });
		
		return affected > 0;
	}
	
	/**
	 * All categories of the parent, valid or not, sorted by order_.
	 */
	private Cursor cursorLoadLocationCategoryByParent(int id_parent) {
		
		Cursor cur = db.query("LocationCategory", LocationCategory.tableLocationCategory, 
				"id_parent=?", new String[] { String.valueOf(id_parent) }, null, null, 
				"order_" );

		return cur;
	}
	
	public List<LocationCategory> loadLocationCategoriesByparent(int id_parent) {
		
		List<LocationCategory> list = new ArrayList<LocationCategory>();
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadLocationCategoryByParent(id_parent);
			
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						
						LocationCategory loc = cursorToLocationCategory(cur);
						list.add(loc);
					} while (cur.moveToNext());
				}
				
			}
			
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}
	
	
	//PLANNER
	
	private Planner cursorToPlanner(Cursor cur) {
		
		// _id is the row key used by updatePlanner, loadPlannerById and deleteAllPlannerById.
		Planner plan = new Planner();
		plan._id = DbUtils.getValueI("_id", cur);
		
		plan.title = DbUtils.getValueS("title", cur);
		plan.dt_start = DbUtils.getValueL("dt_start", cur);
		plan.dt_end = DbUtils.getValueL("dt_end", cur);
		plan.location = DbUtils.getValueS("location", cur);
		plan.description = DbUtils.getValueS("description", cur);
		plan.createDate = DbUtils.getValueL("createDate", cur);

		return plan;
	}
	
	/**
	 * Inserts a new event and returns its row id, or -1. id_event is not written, and plan._id is
	 * not set from the result.
	 */
	public long savePlanner(Planner plan) {
		
		ContentValues values = new ContentValues();
		
		values.put("title", plan.title);
		values.put("dt_start", plan.dt_start);
		values.put("dt_end", plan.dt_end);
		values.put("location", plan.location);
		values.put("description", plan.description);
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
        
        return db.insert("Planner", null, values);
	}
	
	/**
	 * Updates the row whose _id equals plan._id. Returns the number of rows changed, which is 0 if
	 * the row no longer exists.
	 */
	public long updatePlanner(Planner plan) {
		
		ContentValues values = new ContentValues();
		
		values.put("title", plan.title);
		values.put("dt_start", plan.dt_start);
		values.put("dt_end", plan.dt_end);
		values.put("location", plan.location);
		values.put("description", plan.description);
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
		
		return db.update("Planner", values, "_id = ?", new String[] {String.valueOf(plan._id)});
	}
	
	/**
	 * _id is the primary key, so at most one row is removed.
	 */
	public int deleteAllPlannerById(int id) {
		return db.delete("Planner", "_id = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Returns the events that start after the point lying the given number of months before now,
	 * sorted by start.
	 */
	public List<Planner> loadPlanner(int month) {
		
		List<Planner> list = new ArrayList<Planner>();
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadPlanner(month);
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					do {
						
						Planner plan = cursorToPlanner(cur);
						list.add(plan);
					
					} while (cur.moveToNext());
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}

	/**
	 * Returns undated events, the ones loadPlanner never returns, sorted by title.
	 */
	public List<Planner> loadPlannerNoPlanned() {
		
		List<Planner> list = new ArrayList<Planner>();
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadPlannerNotPlanned();
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					do {
						
						Planner plan = cursorToPlanner(cur);
						list.add(plan);
					
					} while (cur.moveToNext());
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the row with this _id, or null.
	 */
	public Planner loadPlannerById(int _id) {
		
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadPlannerById(_id);
			
			if (cur != null) {
				
				if (cur.moveToFirst()) {
					return cursorToPlanner(cur);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return null;
	}
	
	/**
	 * dt_start is compared as milliseconds since the epoch.
	 */
	private Cursor cursorLoadPlanner(int month) {
		
		Cursor cur;
		
		Calendar cc = Calendar.getInstance(Locale.getDefault());
		// Example: month 2 moves the current time back two months, and every event with a later
		// dt_start, past or future, is returned. Undated events with dt_start -1 never pass this
		// filter.
		cc.add(Calendar.MONTH, - month);
		
		long tm = cc.getTimeInMillis();
		
		cur = db.query("Planner", Planner.tableColumns, "dt_start > ?", 
				new String[] { String.valueOf(tm) }, null, null, "dt_start");
		
		return cur;
	}
	
	/**
	 * -1 marks a missing start or end. A row matches when either one is missing.
	 */
	private Cursor cursorLoadPlannerNotPlanned() {
		Cursor cur = db.query("Planner", Planner.tableColumns, "dt_start == ? OR " + 
				"dt_end == ?", new String[] { "-1", "-1" },
				null, null, "title");
		return cur;
	}
	
	private Cursor cursorLoadPlannerById(int _id) {
		Cursor cur = db.query("Planner", Planner.tableColumns, "_id = ?", 
				new String[] { String.valueOf(_id) }, null, null, null);
		
		return cur;
	}
	
	// CONFIG
	
	private Config cursorToConfig(Cursor cur) {
		
		// value_int is read as a long, because it also holds timestamps for getConfigValueC.
		Config conf = new Config();
		
		conf._id = DbUtils.getValueI("_id", cur);
		conf.value_id = DbUtils.getValueI("value_id", cur);
		conf.value_name = DbUtils.getValueS("value_name", cur);
		conf.value_str = DbUtils.getValueS("value_str", cur);
		conf.value_int = DbUtils.getValueL("value_int", cur);
        conf.setLang(DbUtils.getValueS("lng", cur));
		conf.createDate = DbUtils.getValueL("createDate", cur);
		
		return conf;
	}
	
	private Cursor cursorLoadConfigByName(String name, String lang) {
		
		Cursor cur;

        // A null lang matches the name in any language, and the first row returned wins. Otherwise
        // both name and language must match.
        if (lang != null) {
		cur = db.query("Config", Config.tableColumns, "value_name = ? AND lng = ?", new String[] { name, lang }, null, null, null);
            } else {
        	cur = db.query("Config", Config.tableColumns, "value_name = ?", new String[] { name }, null, null, null);
            }	
		
		return cur;
	}
	
	/**
	 * Rewrites the row with cfg._id and returns the number of affected rows, 0 if it is missing.
	 */
	public long updateConfig(Config cfg) {
		
		ContentValues values = new ContentValues();
		
		values.put("value_id", cfg.value_id);
		values.put("value_name", cfg.value_name);
		values.put("value_str", cfg.value_str);
		values.put("value_int", cfg.value_int);
        values.put("lng", cfg.getLang());
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);
        
        return db.update("Config", values, "_id = ?", new String[] {String.valueOf(cfg._id)});
	}
	
	/**
	 * Inserts a new row and returns its id. valid is not written, so it stays NULL until
	 * updateConfig sets it.
	 */
	public long saveConfig(Config cfg) {
		
		ContentValues values = new ContentValues();
		
		values.put("value_id", cfg.value_id);
		values.put("value_name", cfg.value_name);
		values.put("value_str", cfg.value_str);
		values.put("value_int", cfg.value_int);
        values.put("lng", cfg.getLang());
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        
        return db.insert("Config", null, values);
	}
	
	/**
	 * Upserts by value_name and lang. A missing entry is inserted from val; an existing one takes
	 * val's int, string and language and is updated by its _id. Returns false only for a null
	 * value or an empty name. The insert or update result is not checked.
	 */
	public boolean setConfigValue(Config val, String lang) {
		
		boolean result = false;
		
		if (val == null || TextUtils.isEmpty(val.value_name)) {
			return result;
		}
		
		// With a null lang the lookup matches any language, so the update can hit the row of
		// another language.
		Config dbConf = getConfigValue(val.value_name, lang);
		
		result = true;
		
		if (dbConf == null) {
			
			saveConfig(val);
			
		} else {
			
			dbConf.value_int = val.value_int;
			dbConf.value_str = val.value_str;
            dbConf.setLang(val.getLang());
			dbConf.createDate = new GregorianCalendar().getTimeInMillis();
			
			updateConfig(dbConf);
		}
		
		return result;
	}

	public Config getConfigValue(String name, String lang) {
		
		Cursor cur = null;
		
		try {
			
			cur = cursorLoadConfigByName(name, lang);
			
			if (cur != null) {
				if (cur.moveToFirst()) {
					return cursorToConfig(cur);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return null;
	}
	
	public String getConfigValueS(String name, String defaultValue) {
        return getConfigValueS(name, defaultValue, DataSource.getLng());
    }
	
    /**
     * defaultValue is returned when no entry exists for this name and language.
     */
    public String getConfigValueS(String name, String defaultValue, String lang) {
		
		Config cfg = getConfigValue(name, lang);
		if (cfg != null) {
			return cfg.getValueS();
		} else {
			return defaultValue;
		}
	}

    public int getConfigValueI(String name, int defaultValue) {
        return getConfigValueI(name, defaultValue, DataSource.getLng());
    }

    public int getConfigValueI(String name, int defaultValue, String lang) {

		Config cfg = getConfigValue(name, lang);
		if (cfg != null) {
			return cfg.getValueI().intValue();
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Treats value_int as milliseconds and returns a calendar in the default locale, or null when
	 * the entry is missing.
	 */
	public Calendar getConfigValueC(String name) {
		
		Config cfg = getConfigValue(name, DataSource.getLng());
		Calendar dateValue = null;
		if (cfg != null) {
			dateValue = Calendar.getInstance(Locale.getDefault());
			dateValue.setTimeInMillis(cfg.value_int);
		}
		
		return dateValue;
	}

	/**
	 * Return last known position or default home position
	 */
	public LatLng getConfigLastPos() {

		// Both coordinates are looked up under the current language. A position saved under
		// another language is not found, and the home coordinates are used instead.
		Config latConfig = getConfigValue(DatabaseHelper.POS_LAT, DataSource.getLng());
		Config lngConfig = getConfigValue(DatabaseHelper.POS_LNG, DataSource.getLng());

		LatLng pos;

		// Both values must exist. If either one is missing, the home position is returned.
		if (latConfig != null && lngConfig != null) {
			Log.d("DatabaseHelper", "get LAST_POS");
			pos = new LatLng(latConfig.getValueD(), lngConfig.getValueD());
		} else {
			pos = DataSource.getHomeCoords();
		}

		return pos;
	}

	public boolean setConfigValueS(String name, String value) {
		return setConfigValueS(name, value, DataSource.getLng());
	}
	
	public boolean setConfigValueS(String name, String value, String lang) {
		Config cfg = new Config(name, value, lang);
		
		return setConfigValue(cfg, lang);
	}

	public boolean setConfigValueI(String name, int value) {
		return setConfigValueI(name, value, DataSource.getLng());
	}
	
	public boolean setConfigValueI(String name, int value, String lang) {
		Config cfg = new Config(name, value, lang);
		return setConfigValue(cfg, lang);
	}
	
	/**
	 * Stores the calendar's milliseconds in value_int under the current language, where
	 * getConfigValueC reads them back.
	 */
	public boolean setConfigValueC(String name, Calendar value) {
		Config cfg = new Config(name, value.getTimeInMillis(), DataSource.getLng());
		return setConfigValue(cfg, DataSource.getLng());
	}
	
    private Question cursorToQuestion(Cursor cur) {

        // Only the answer text and the correct flag are mapped.
        Question que = new Question();

        que.text = DbUtils.getValueS("text", cur);
        que.correct = DbUtils.getValueB("correct", cur);

        return que;
    }

    /**
     * Inserts the answers under content_id with order_ 0, 1, 2 in list order; correct is stored as
     * 1 or 0. Nothing is deleted here; storeExtraData clears old answers first.
     */
    public void saveQuestion(List<Question> list, long content_id) {
        int order = 0;
        for(Question cont : list) {
            ContentValues values = new ContentValues();
            values.put("id_content", content_id);
            values.put("text", cont.text);
            values.put("correct", Boolean.valueOf(cont.correct));
            values.put("order_", order++);
            values.put("createDate", new GregorianCalendar().getTimeInMillis());
            values.put("valid", 1);
            db.insert("Question", null, values);
        }
    }

    public int deleteAllQuestionByContent(int id_content) {
        return db.delete("Question", "id_content=?",new String[] {String.valueOf(id_content)});
    }

    private Cursor cursorLoadQuestion(int id_content) {
        Cursor cur;
        // -1 loads the answers of every content.
        if (id_content == -1) {
            cur = db.query("Question", Question.tableColumns, null, null, null, null, "order_");
        } else {
            cur = db.query("Question", Question.tableColumns, "id_content=?", new String[] { String.valueOf(id_content) }, null, null, "order_");
        }

        return cur;
    }

    public List<Question> loadQuestion(int id_content) {

        List<Question> list = new ArrayList<Question>();
        Cursor cur = null;

        try {

            cur = cursorLoadQuestion(id_content);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {

                        Question loc = cursorToQuestion(cur);
                        list.add(loc);
                    } while (cur.moveToNext());
                }
            }
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }

        return list;
    }
    
    
    // PAGEINFO
    
    private PageInfo cursorToPageInfo(Cursor cur) {

		// Only the page link and type are mapped. order_ is used only for sorting.
		PageInfo pg = new PageInfo();

		pg.id_link = DbUtils.getValueI("id_link", cur);
		pg.id_type = DbUtils.getValueI("id_type", cur);

		return pg;
	}
    
    /**
     * An id_type of -1 loads all rows.
     */
    public List<PageInfo> loadPageInfo(int id_type) {

		List<PageInfo> list = new ArrayList<PageInfo>();
		Cursor cur = null;

		try {

			cur = cursorLoadPageInfo(id_type);

			if (cur != null) {
				if (cur.moveToFirst()) {
					do {

						PageInfo pg = cursorToPageInfo(cur);
						list.add(pg);
					} while (cur.moveToNext());
				}
			}
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}

		return list;
	}
    
    private Cursor cursorLoadPageInfo(int id_type) {
		Cursor cur;
		if (id_type == -1) {
			cur = db.query("PageInfo", tablePageInfo, null, null, null, null, "order_");

		} else {
			cur = db.query("PageInfo", tablePageInfo, "id_type=?",
					new String[] { String.valueOf(id_type) }, null, null, "order_");
		}
		return cur;
	}
	
    public List<MenuPage> loadPagesByType(int id_type) {
		return loadPagesByType(id_type, true);
	}
    
    /**
     * Follows the PageInfo rows of the type, in order_ order, to their pages through loadPageById,
     * which ignores valid and language. Links with no matching page are skipped. pg.id_link must
     * not be null, because it is unboxed.
     */
    public List<MenuPage> loadPagesByType(int id_type, boolean loadChildren) {

		List<MenuPage> pages = new ArrayList<MenuPage>();
		List<PageInfo> list = loadPageInfo(id_type);

		for (PageInfo pg : list) {

			MenuPage mp = loadPageById(pg.id_link.intValue(), loadChildren);
			if (mp != null) {
				pages.add(mp);
			}
		}

		return pages;
	}
    
    // INPUTS
    
    private Input cursorToInput(Cursor cur) {

		// options stays as the stored text. When it is not empty, it is also parsed into
		// mListOptions with Input.toOptions.
		Input input = new Input();

		input.type = DbUtils.getValueS("type_", cur);
		input.label = DbUtils.getValueS("label", cur);
		input.name = DbUtils.getValueS("name", cur);
		input.text = DbUtils.getValueS("text_", cur);
		input.placeholder = DbUtils.getValueS("placeholder", cur);
		input.options = DbUtils.getValueS("options", cur);

		if (!TextUtils.isEmpty(input.options))
			input.mListOptions = Input.toOptions(input.options);
		return input;
	}
    
    /**
     * When the options text is empty but the list has items, the list is first serialized into
     * inp.options, which changes the caller's object. Returns the new row id, or -1.
     */
    public long saveInput(Input inp, int id_content, int order) {

		if (TextUtils.isEmpty(inp.options)) {
			if (inp.mListOptions != null && inp.mListOptions.size() > 0) {
				inp.options = Input.fromOptions(inp.mListOptions);
			}
		}

		ContentValues values = new ContentValues();
		values.put("id_content", id_content);
		values.put("type_", inp.type);
		values.put("label", inp.label);
		values.put("name", inp.name);
		values.put("text_", inp.text);
		values.put("placeholder", inp.placeholder);
		values.put("options", inp.options);

        values.put("order_", order);
        values.put("createDate", new GregorianCalendar().getTimeInMillis());
        values.put("valid", 1);

		return db.insert("Inputs", null, values);
	}
    
    /**
     * Inputs of one content. No ORDER BY is passed, so order_ is not applied here.
     */
    private Cursor cursorLoadInputById(int id) {

		return db.query("Inputs", tableColumnsInputs, "id_content = ?",
				new String[] { String.valueOf(id) }, null, null, null);
	}
    
    public List<Input> loadInputsById(int id) {

		List<Input> list = new ArrayList<Input>();
		Cursor cur = null;

		try {

			cur = cursorLoadInputById(id);

			if (cur != null) {
				if (cur.moveToFirst()) {
					do {

						Input item = cursorToInput(cur);
						list.add(item);
					} while (cur.moveToNext());
				}
			}
		}
		finally {
			if (cur != null) {
				cur.close();
			}
		}

		return list;
	}
    
    public List<Input> loadInputs(int content_id) {
		return loadInputsById(content_id);
	}
    
    public int deleteAllInputsById(int id) {
		return db.delete("Inputs", "id_content = ?",
				new String[] { String.valueOf(id) });
	}
    
    /**
     * Inputs get order_ 0, 1, 2 in list order. Existing inputs are not removed here.
     */
    public void saveInputs(List<Input> list, int content_id) {		
		int order = 0;
		for(Input cont : list) {
			saveInput(cont, content_id, order++);
		}
	}
       
    /**
     * Clears every chat post and returns the number of rows removed.
     */
    public int deleteAllChat() {
		return db.delete("ChatPost", null, null);
	}
    
    /**
     * Must be called before any raw-SQL method. The helper does not open this connection by
     * itself.
     */
    public void setDatabase(SQLiteDatabase database) {
		db = database;
	}
    
    /**
     * Thin wrappers that let callers group several helper calls into one transaction on the same
     * connection. Methods here that check inTransaction then join it.
     */
    public void beginTransaction() {
		db.beginTransaction();	
	}
    
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void endTransaction() {
		db.endTransaction();
	}
    
    /**
     * Removes every page of one language. A null lng matches rows whose lng is NULL, because lng=?
     * never matches NULL in SQL.
     */
    public int deleteAllPages(String lng) {
        Log.d(TAG, "Deleting all Pages for language: " + lng);
        return lng == null ? db.delete("Page", "lng IS NULL", null)
                : db.delete("Page", "lng=?", new String[]{lng});
    }

    public int deleteHelperPages(String lng) {
        Log.d(TAG, "Deleting Helper Pages for language: " + lng);
        return lng == null ? db.delete("Page",
                "lng IS NULL AND helper=1", null)

                : db.delete("Page",
                "lng=? AND helper=1", new String[]{lng});
    }

    public int deleteAllContent(String lng) {
        Log.d(TAG, "Deleting all Content for language: " + lng);
        return lng == null ? db.delete("Content", "lng IS NULL", null)
                : db.delete("Content", "lng=?", new String[]{lng});
    }

    /**
     * Only ExtraData rows are removed. Answers, inputs and rates have no lng column and stay.
     */
    public int deleteAllExtraData(String lng) {
        Log.d(TAG, "Deleting all ExtraData for language: " + lng);
        return lng == null ? db.delete("ExtraData", "lng IS NULL", null)
                : db.delete("ExtraData", "lng=?", new String[]{lng});
    }

    /**
     * Deletes content with this id_content on every page, removing its extra data first when
     * asked. Returns true when any Content row was deleted. No transaction wraps the two steps.
     */
    public boolean deleteContent(int id, boolean deleteExtraData) {
        boolean ret = false;
        if (deleteExtraData) {
            deleteExtraDataByParent(id);
        }
        ret = db.delete("Content", "id_content=?",
                new String[]{String.valueOf(id)}) > 0;
        return ret;
    }
    
    /**
     * A null id is turned into the text "null" and matches no row.
     */
    public int deleteLocationCategoriesByParentId(Integer id) {
		return db.delete("LocationCategory", "id_parent=?", 
				new String[] { String.valueOf(id) });
	}
	
	public int deleteLocationsByCategory(int id_category) {
		return db.delete("Location", "fk_category=?", 
				new String[] { String.valueOf(id_category) });
	}
	
	/**
	 * Inserts a Location row for each Location-type content that has extra data. title2 and the
	 * coordinates come from its first extra-data item, which must be an ExtraDataLocation. Skipped
	 * items use no order_ value, so order_ counts 0, 1, 2 over saved rows only. Existing rows are
	 * not removed.
	 */
	public void saveLocations(List<Content> list, long id_category, int parent_id, String lng) {
		
		int order = 0;
		
		for(Content cont : list) {
			
			List<ExtraData> ed = cont.getExtraData();
			
			if (ed == null || ed.size() == 0 || cont.getContentType() != Content.ContentType.Location) {
				continue; 
			}
			
	        ContentValues values = new ContentValues();
	        
	        values.put("id_content", cont.id_content);
	        values.put("id_parent", parent_id);
	        // Empty title and content are stored as NULL.
	        values.put("title", TextUtils.isEmpty(cont.title) ? null : cont.title);
			values.put("lng", lng);
			values.put("content", TextUtils.isEmpty(cont.content) ? null : cont.content);
			values.put("annotation_text", cont.annotation_text);
			values.put("annotation_image", cont.annotation_image);
			values.put("annotation_image_thumb", cont.annotation_image_thumb);
			values.put("annotation_sound", cont.annotation_sound);
			values.put("date_public", cont.date_public);
			values.put("fk_category", id_category);
			values.put("order_", order);
			
			ExtraDataLocation edl = (ExtraDataLocation)ed.get(0);
			
			values.put("title2", TextUtils.isEmpty(edl.title) ? null : edl.title);
			// lat and lon are strings parsed with Float.valueOf. A null or non-numeric value
			// throws and stops the loop, leaving earlier rows inserted.
			values.put("lat", Float.valueOf(edl.lat));
			values.put("lon", Float.valueOf(edl.lon));
			
	        // createDate is in seconds here, unlike the millisecond timestamps in most other
	        // tables.
	        values.put("createDate", System.currentTimeMillis() / 1000);
	        values.put("valid", 1);
	        
	        // insertOrThrow throws SQLException on a failed insert instead of returning -1.
	        db.insertOrThrow("Location", null, values);
	        
			order++;
		}
	}
	
	/**
	 * id_category is the external category id that Location.fk_category refers to. Returns the new
	 * row id, or -1. createDate is stored in seconds.
	 */
	public long saveLocationCategory(String title, String icon, int id_category, int order, int parent_id, String lng) {
		
		ContentValues values = new ContentValues();
		
		values.put("id", id_category);
		values.put("id_parent", parent_id);
		values.put("title", title);
		values.put("lng", lng);
		values.put("icon", icon);
		values.put("order_", order);
		
		values.put("createDate", System.currentTimeMillis() / 1000);
		values.put("valid", 1);
		
		return db.insert("LocationCategory", null, values);
	}

	public int deleteLocationsByParentId(int id_parent) {
		return db.delete("Location", "id_parent=?", new String[] { String.valueOf(id_parent) });
	}
	
	public int deleteAllLocations(String lng) {
        Log.d(TAG, "Deleting all Locations for language: " + lng);
        return lng == null ? db.delete("Location", "lng IS NULL", null)
                : db.delete("Location", "lng=?", new String[]{lng});
	}

	public int deleteAllLocationCategories(String lng) {
        Log.d(TAG, "Deleting all LocationCategories for language: " + lng);
        return lng == null ? db.delete("LocationCategory", "lng IS NULL", null)
                : db.delete("LocationCategory", "lng=?", new String[]{lng});
	}
	
	/**
	 * Removes direct children only. Grandchildren stay.
	 */
	public int deletePageByParentId(int id_parent) {
		return db.delete("Page", "id_parent=?", 
				new String[] { String.valueOf(id_parent) });
	}
	
	public int deletePageById(int id_page) {
		return db.delete("Page", "id_link=?", 
				new String[] { String.valueOf(id_page) });
	}

    /**
     * Loads ids of special sections
     * (appinfo_page, slideshow_page, bg_page, sub_page, web_page, booknow_page, ticker_page)
     */
    public List<Integer> loadIgnoredPages() {

        // Each config value is read as an int for the current language. -1, the default when the
        // entry is missing, means not set and is left out. The result fits the ignoreIds argument
        // of loadMainPages and loadHelperPages.
        List<Integer> ignoredPages = new ArrayList<Integer>();

        int appinfo = getConfigValueI("appinfo_page", -1);
        int slide = getConfigValueI("slideshow_page", -1);
        int bggallery = getConfigValueI("bg_page", -1);
        int substream = getConfigValueI("sub_page", -1);
        int web = getConfigValueI("web_page", -1);
        int booknow = getConfigValueI("booknow_page", -1);
        int ticker = getConfigValueI("ticker_page", -1);

        if (appinfo != -1) {
            ignoredPages.add(appinfo);
        }

        if (slide != -1) {
            ignoredPages.add(slide);
        }

        if (bggallery != -1) {
            ignoredPages.add(bggallery);
        }

        if (substream != -1) {
            ignoredPages.add(substream);
        }

        if (web != -1) {
            ignoredPages.add(web);
        }

        if (booknow != -1) {
            ignoredPages.add(booknow);
        }

        if (ticker != -1) {
            ignoredPages.add(ticker);
        }

        return ignoredPages;
    }
    
}
