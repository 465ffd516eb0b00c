/*
 * Caches downloaded files on disk, naming each file by the last path segment of its URL. init
 * chooses the storage: a per-hotel folder on external storage when write permission is granted and
 * media is mounted, or else the app-private files folder. mUseExternalStorage then decides whether
 * later calls use File paths or openFileInput and openFileOutput. Because only the final segment
 * names the file, two URLs ending in the same name share one cache entry.
 */
package cz.solvivel.mystay.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.models.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DiskCache {

    private Context mCtx;
    /**
     * Its constructor value has no effect: before init every method returns early on the null
     * root, and init sets it.
     */
    private boolean mUseExternalStorage;
    private File mRootPath;

    public DiskCache(Context ctx) {
        mCtx = ctx;
        mUseExternalStorage = true;
        mRootPath = null;
    }

    /**
     * Always returns true. Folder creation failures are only logged. mRootPath is the external
     * folder when external storage is writable, else the app-private files folder; every lookup
     * returns nothing while it is null, before init.
     */
    public boolean init(Context context) {
        if (isExternalStorageWritable(context)) {
            mUseExternalStorage = true;

            File cacheFolder = new File(Environment.getExternalStorageDirectory(), "MyStayCache");
            if (!cacheFolder.exists()) {
                boolean created = cacheFolder.mkdir();
                if (!created) {
                    Log.w("DiskCache", "Cache folder " + cacheFolder.getAbsolutePath() + " was not created");
                }
            }

            // One subfolder per hotel; the parent is created first because mkdir creates only a
            // single level. For hotel "abc" this is MyStayCache/abc under the external root.
            mRootPath = new File(Environment.getExternalStorageDirectory(), "MyStayCache/" + DataSource.getHotel());
            if (!mRootPath.exists()) {
                boolean created = mRootPath.mkdir();
                if (!created) {
                    Log.w("DiskCache", "Cache folder " + mRootPath.getAbsolutePath() + " was not created");
                }
            }
        } else {
            mUseExternalStorage = false;
            // openFileInput and openFileOutput resolve names in this same folder, so getPath
            // matches where private-mode files go.
            mRootPath = context.getFilesDir();
        }
        return true;
    }

    public String getPath() {
        return mRootPath != null ? mRootPath.getAbsolutePath() : null;
    }

    public boolean isExternalStorageWritable(Context context) {
        // Stays denied if the permission check throws.
        int permission = PackageManager.PERMISSION_DENIED;
        try {
            permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Exception e) {
            Log.e("DiskCache", "can't check for permission", e);
        }

        String state = Environment.getExternalStorageState();
        // Both conditions are needed: granted permission alone is not enough when the media is
        // unmounted or read-only.
        return permission == PackageManager.PERMISSION_GRANTED && Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean fileExists(String url) {
        boolean result = false;
        if (mRootPath != null) {
            // Text after the last '/', for example "images/room/a.png" gives "a.png"; with no '/'
            // the whole string is used, because lastIndexOf returns -1.
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            if (mUseExternalStorage) {
                File file = new File(mRootPath, fileName);
                result = file.exists();
            } else {
                // In private mode, existence is tested by opening the file; the exception thrown
                // for a missing file leaves the result false.
                try {
                    FileInputStream is = mCtx.openFileInput(fileName);
                    if (is != null) {
                        is.close();
                        result = true;
                    }
                } catch (Exception e) { // file does not exist
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the file is unchanged or written. It returns false when not initialised,
     * when the extension is not allowed, or when the final rename fails. Write errors propagate,
     * and data must be non-null.
     */
    public boolean storeFile(String url, byte[] data) throws Exception {
        boolean result = false;
        if (mRootPath != null) {
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            File file = new File(mRootPath, fileName);
            File fileS = new File(mRootPath, fileName + "_s");
            // Equal size counts as unchanged, so a same-length file with different content is not
            // rewritten.
            if (file.exists() && file.length() == data.length) {
                Log.i("DiskCache", "File unchaged: " + fileName);
                result = true;
            } else {
                // The extension is taken from the whole URL and compared without case, so "b.JPG"
                // passes. ".nomedia" is allowed by name; a URL ending in '.' gives an empty
                // extension and stores nothing.
                String ext = url.substring(url.lastIndexOf('.') + 1, url.length());
                if (!TextUtils.isEmpty(ext)
                        && (fileName.equals(".nomedia")
                        || ext.equalsIgnoreCase("png")
                        || ext.equalsIgnoreCase("jpg")
                        || ext.equalsIgnoreCase("jpeg")
                        || ext.equalsIgnoreCase("pdf")
                        || ext.equalsIgnoreCase("gif"))) {
                    Log.i("DiskCache", "File store: " + fileName);
                    if (mUseExternalStorage) {
                        // Bytes go to a "_s" sibling first, so the real name is only touched by
                        // the rename, and the result reports whether that rename succeeded.
                        FileOutputStream out = new FileOutputStream(fileS, false);
                        out.write(data);
                        out.flush();
                        out.close();

                        result = fileS.renameTo(file);
                    } else {
                        // MODE_PRIVATE replaces any existing file of that name.
                        FileOutputStream out = mCtx.openFileOutput(fileName, Context.MODE_PRIVATE);
                        if (out != null) {
                            out.write(data);
                            out.flush();
                            out.close();
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Null when the file is missing or empty, and also when BitmapFactory cannot decode the bytes.
     */
    public Bitmap loadBitmap(String url) {
        byte[] b = loadFile(url);
        if (b != null && b.length > 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * Null when not initialised, when the file is missing, or when reading fails.
     */
    public byte[] loadFile(String url) {
        byte[] b = null;
        if (mRootPath != null) {
            Log.i("DiskCache", "* loadFile from cache: " + url);
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            if (mUseExternalStorage) {
                File file = new File(mRootPath, fileName);
                if (file.exists()) {
                    try {
                        FileInputStream is = new FileInputStream(file);
                        b = InputStreamToByteArray(is);
                        is.close();
                    } catch (Exception e) {
                        Log.e("DiskCache", "loadFile: " + url);
                    }
                }
            } else {
                try {
                    FileInputStream is = mCtx.openFileInput(fileName);
                    if (is != null) {
                        b = InputStreamToByteArray(is);
                        is.close();
                    }
                } catch (Exception e) { // file does not exist
                    Log.e("DiskCache", "loadFile: " + url);
                }
            }
        }
        return b;
    }

    /**
     * Reads to end of stream in 16 KB chunks and returns null on a read error. The caller must
     * close the stream.
     */
    public byte[] InputStreamToByteArray(InputStream is) {
        byte[] b = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384]; // 16kb buffer

            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            b = buffer.toByteArray();
        } catch (Exception ignored) {
        }
        return b;
    }
}
