package cz.solvivel.mystay.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import cz.solvivel.mystay.R;

/**
 * Stores pictures in the device's photo gallery, where they get a content URI other apps can
 * open, so the same URI can be shared.
 */
public class CameraStorage {

    /** Answered in CameraActivity.onRequestPermissionsResult. */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static CameraStorage storage;

    /**
     * Asks for the storage permissions when writing is not granted yet. The answer comes to the
     * activity under request code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    public static CameraStorage getStorage() {
        if (storage == null) {
            storage = new CameraStorage();
        }
        return storage;
    }

    /**
     * Inserts the bitmap into the gallery the way PostcardActivity stores its postcard, titled
     * with the hotel name. Returns the picture's URI, or null when it could not be stored.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap) {
        String hotelName = context.getResources().getString(R.string.hotel);
        String result = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, hotelName, "Photo");
        return (result != null) ? Uri.parse(result) : null;
    }
}
