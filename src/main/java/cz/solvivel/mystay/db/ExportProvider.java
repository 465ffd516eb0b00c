package cz.solvivel.mystay.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import cz.solvivel.mystay.models.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the developer export of ImportExport.exportDatabase read-only as
 * content://<dev_export_provider>/mystay_<hotel>.db, the URI the developer options share.
 * No other file is served.
 */
public class ExportProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The name and size of the export, as apps that receive a shared stream ask for them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFile(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * The export is written to the temp directory (the app's cache directory on a device).
	 */
	private File getFile(Uri uri) throws FileNotFoundException {
		String name = new ImportExport(getContext()).getDbFileName(DataSource.getHotel());
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		if (!name.equals(uri.getLastPathSegment()) || !file.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return file;
	}
}
