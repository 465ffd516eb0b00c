/*
 * Exports the live database as a cleaned copy and imports a bundled per-hotel database from
 * assets. Export reads per-language page ids through the shared DatabaseManager helper and copies
 * the database file into a temp file. It then empties the user and config tables in the copy,
 * stamps the export time, writes the page ids back and renames the copy to its hotel file name.
 * Import closes the managed database, overwrites the file at dbFilePath with the asset, then
 * stamps the import time through the manager's helper.
 */
package cz.solvivel.mystay.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cz.solvivel.mystay.models.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ImportExport {

    private final Context context;

    public ImportExport(Context context) {
        this.context = context;
    }

	public File exportDatabase(SQLiteDatabase con, String hotel) throws IOException {
		// remember the page ids per language, they are written back into the exported copy
		DatabaseHelper dbHelper = DatabaseManager.getHelper();
		// Keys have the form "<name>_<lang>", for example "sub_page_en", and hold -1 when unset.
		// The copy's Config table is emptied below, so this map is the only way these ids reach
		// the export.
		Map<String, Integer> config = new HashMap<String, Integer>();
		String[] allowedLanguages = DataSource.getAllowedLanguages();
		if (allowedLanguages != null) {
			for (String lang : allowedLanguages) {
				int infoId = dbHelper.getConfigValueI("appinfo_page", -1, lang);
				config.put("appinfo_page_"+lang, infoId);
				int slideId = dbHelper.getConfigValueI("slideshow_page", -1, lang);
				config.put("slideshow_page_"+lang, slideId);
				int tickerId = dbHelper.getConfigValueI("ticker_page", -1, lang);
				config.put("ticker_page_"+lang, tickerId);
				int subId = dbHelper.getConfigValueI("sub_page", -1, lang);
				config.put("sub_page_"+lang, subId);
				int webId = dbHelper.getConfigValueI("web_page", -1, lang);
				config.put("web_page_"+lang, webId);
				int bookNowId = dbHelper.getConfigValueI("booknow_page", -1, lang);
				config.put("booknow_page_"+lang, bookNowId);
			}
		}

        FileInputStream fis = new FileInputStream(new File(con.getPath()));
		// The hotel file name is the temp suffix, so the temp name ends in the same name that the
		// final rename uses.
		File tmpFile = File.createTempFile("tmp", getDbFileName(hotel));
        OutputStream output = new FileOutputStream(tmpFile, false);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// A FileInputStream reading into a non-empty buffer returns -1 at end rather than 0, so
		// this copies the whole file.
		while ((length = fis.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		//Close the streams
		output.flush();
		output.close();
		fis.close();

		// clear users, chat, planner, questions, config and notifications in the copy
		SQLiteDatabase db = SQLiteDatabase.openDatabase(tmpFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		if (db.isOpen()) {
			// The where clause "1" matches every row, so each table is emptied but kept.
			db.delete("ChatPost", "1", new String[] {});
			db.delete("User", "1", new String[] {});
			db.delete("Planner", "1", new String[] {});
			db.delete("Question", "1", new String[] {});
			db.delete("Config", "1", new String[]{});
			db.delete("notifications", "1", new String[]{});

			// setDatabase points this helper at the copy, so the config setters below write into
			// the exported file, not the live database.
			DatabaseHelper exportHelper = new DatabaseHelper(context, "foo", null, 1);
			exportHelper.setDatabase(db);
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			exportHelper.setConfigValueS("exported", sdf.format(Calendar.getInstance().getTime()), null);
            // Seconds since the epoch, narrowed to int.
            exportHelper.setConfigValueI("exported_timestamp", (int)(System.currentTimeMillis() / 1000), null);
            if (allowedLanguages != null) {
				for (String lang : allowedLanguages) {
					// Every exported language gets these fixed defaults.
					exportHelper.setConfigValueI("SHOW_NEXT", 0, lang);
					exportHelper.setConfigValueI("SHOW_SLIDESHOW", 1, lang);
					Integer appinfoPage = config.get("appinfo_page_"+lang);
					// The appinfo, slideshow and ticker ids are written even when -1. The sub, web
					// and booknow ids are written only when set, so a -1 sub_page leaves no row.
					if (appinfoPage != null) exportHelper.setConfigValueI("appinfo_page", appinfoPage, lang);
					Integer slideshowPage = config.get("slideshow_page_"+lang);
					if (slideshowPage != null) exportHelper.setConfigValueI("slideshow_page", slideshowPage, lang);
					Integer tickerPage = config.get("ticker_page_"+lang);
					if (tickerPage != null) exportHelper.setConfigValueI("ticker_page", tickerPage, lang);
					Integer subPage = config.get("sub_page_"+lang);
					if (subPage != null && subPage != -1) exportHelper.setConfigValueI("sub_page", subPage, lang);
					Integer webPage = config.get("web_page_"+lang);
					if (webPage != null && webPage != -1) exportHelper.setConfigValueI("web_page", webPage, lang);
					Integer bookNowPage = config.get("booknow_page_"+lang);
					if (bookNowPage != null && bookNowPage != -1) exportHelper.setConfigValueI("booknow_page", bookNowPage, lang);
				}
			}
			db.close();
		}

		// The final file sits in the same folder as the temp copy. Null is returned if the rename
		// fails, and the temp copy is left in place.
		final String outFileName = tmpFile.getParentFile().getAbsolutePath() + "/" + getDbFileName(hotel);
        final File result = new File(outFileName);
		if (!tmpFile.renameTo(result)) {
            Log.w("ImportExport", "Cannot rename export file to " + outFileName);
            return null;
        } else {
            return result;
        }
	}

	/**
	 * Returns true once the asset bytes are fully copied. It returns false on an IOException
	 * during opening or copying, in which case nothing is stamped.
	 */
	public boolean importDatabase(Resources res, String hotel, String dbFilePath) {
		boolean result = false;
		try {
			Log.i("ImportExport", "Database import started");
			//Open your local db as the input stream
			final InputStream is = res.getAssets().open("data/" + getDbFileName(hotel));

			// The managed connection is closed before its file is overwritten.
			DatabaseManager.getInstance().closeDatabase();
			// Open the empty db as the output stream
			final OutputStream os = new FileOutputStream(dbFilePath);

			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

			//Close the streams
			os.flush();
			os.close();
			result = true;

			DatabaseHelper dbHelper = DatabaseManager.getHelper();
			// The helper is given the manager's database before the import stamps are written.
			dbHelper.setDatabase(DatabaseManager.getDatabase());
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			dbHelper.setConfigValueS("imported", sdf.format(Calendar.getInstance().getTime()));
			dbHelper.setConfigValueI("imported_timestamp", (int)(System.currentTimeMillis() / 1000));

			Log.i("ImportExport", "Database import finished");
		} catch (IOException e) {
			Log.e("ImportExport", "Cannot import database", e);
		}
		return result;
	}

    public String getDbFileName(String hotel) {
        // For hotel "abc" this gives "mystay_abc.db", used for the asset path, the temp suffix and
        // the exported name.
        return "mystay_" + hotel + ".db";
    }

}
