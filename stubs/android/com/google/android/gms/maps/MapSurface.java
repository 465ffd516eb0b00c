// Part of the Google Play services maps stand-in (not served here): the plain view a
// SupportMapFragment shows. It fills itself with the map type's colour, draws the lines, the
// marker images (a dot where an image is not a bitmap) and the open info window above its marker,
// and turns taps into marker and info-window clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Draws the map as a flat colour chosen by map type, where the real map shows map tiles, then the
 * lines, the markers and the open info window, each placed by a Projection taken from GoogleMap's
 * camera at draw time; a tap on release hits the info window first, then markers from the last
 * added, and otherwise closes the window.
 */
class MapSurface extends View {

    private static final int COLOR_NORMAL = 0xffeae6dc;
    private static final int COLOR_SATELLITE = 0xff2f4a2c;
    private static final int COLOR_DOT = 0xffd03030;
    // Room between an info window and the top of its marker's image, in dp.
    private static final int INFO_WINDOW_GAP = 20;
    // Size of the dot drawn for a marker without a bitmap, in dp.
    private static final int DOT_SIZE = 16;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? COLOR_SATELLITE : COLOR_NORMAL);
        Projection projection = map.getProjection();

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.getPolylines()) {
            Path path = new Path();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (first) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
                first = false;
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (Map.Entry<Marker, MarkerOptions> entry : map.markerOptions().entrySet()) {
            Marker marker = entry.getKey();
            RectF box = imageBox(projection, marker, entry.getValue());
            Bitmap image = image(entry.getValue());
            canvas.save();
            canvas.rotate(marker.getRotation(), box.left + box.width() * entry.getValue().getAnchorU(),
                    box.top + box.height() * entry.getValue().getAnchorV());
            if (image != null) {
                canvas.drawBitmap(image, box.left, box.top, paint);
            } else {
                paint.setColor(COLOR_DOT);
                canvas.drawOval(box, paint);
            }
            canvas.restore();
        }

        RectF window = infoWindowBox(projection);
        if (window != null) {
            canvas.save();
            canvas.translate(window.left, window.top);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, window.width(), window.height(), paint);
            map.infoWindowView().draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tap(event.getX(), event.getY());
        }
        // Every touch is consumed and only the release acts, so, unlike the real map, drags and
        // pinches neither pan nor zoom the camera.
        return true;
    }

    /** The open info window first, then the topmost marker under the finger; elsewhere the window closes. */
    private void tap(float x, float y) {
        Projection projection = map.getProjection();
        Marker shown = map.infoWindowMarker();
        RectF window = infoWindowBox(projection);
        if (window != null && window.contains(x, y)) {
            map.performInfoWindowClick(shown);
            return;
        }
        List<Map.Entry<Marker, MarkerOptions>> entries = new ArrayList<Map.Entry<Marker, MarkerOptions>>(map.markerOptions().entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map.Entry<Marker, MarkerOptions> entry = entries.get(i);
            if (imageBox(projection, entry.getKey(), entry.getValue()).contains(x, y)) {
                map.performMarkerClick(entry.getKey());
                return;
            }
        }
        if (shown != null) {
            shown.hideInfoWindow();
        }
    }

    private Bitmap image(MarkerOptions options) {
        return options.getIcon() != null ? options.getIcon().getBitmap(getResources()) : null;
    }

    private RectF imageBox(Projection projection, Marker marker, MarkerOptions options) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap image = image(options);
        float dot = DOT_SIZE * getResources().getDisplayMetrics().density;
        float w = image != null ? image.getWidth() : dot;
        float h = image != null ? image.getHeight() : dot;
        float left = p.x - w * options.getAnchorU();
        float top = p.y - h * options.getAnchorV();
        return new RectF(left, top, left + w, top + h);
    }

    /** Centred over the image's info-window anchor, the gap above it. */
    private RectF infoWindowBox(Projection projection) {
        Marker marker = map.infoWindowMarker();
        View view = map.infoWindowView();
        if (marker == null || view == null) {
            return null;
        }
        MarkerOptions options = map.markerOptions().get(marker);
        RectF image = imageBox(projection, marker, options);
        float x = image.left + image.width() * options.getInfoWindowAnchorU();
        float bottom = image.top + image.height() * options.getInfoWindowAnchorV()
                - INFO_WINDOW_GAP * getResources().getDisplayMetrics().density;
        return new RectF(x - view.getWidth() / 2f, bottom - view.getHeight(), x + view.getWidth() / 2f, bottom);
    }
}
