// Stand-in for BitmapDescriptor of Google Play services maps (not served here): a marker image,
// either a drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only, for the map view that draws the marker: the image, decoded on first use; null
     * when the resource is not a bitmap.
     */
    public Bitmap getBitmap(Resources res) {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(res, resourceId);
        }
        return bitmap;
    }
}
