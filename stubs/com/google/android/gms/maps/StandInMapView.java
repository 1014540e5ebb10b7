// The stand-in map's view (the real map library can't serve this app): a light background
// with polylines as lines and markers as filled dots, placed around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Unlike the real map, which shows map tiles, this view paints only a flat background, polylines
 * as straight segments and markers as dots in their icon's hue. A marker's title appears once its
 * info window is shown, and everything is placed around the camera target at the view's centre.
 */
final class StandInMapView extends View {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    StandInMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        float density = getResources().getDisplayMetrics().density;
        CameraPosition camera = map.getCameraPosition();
        double scale = GoogleMap.pixelsPerDegree(camera.zoom, density);
        paint.setStrokeWidth(3 * density);
        paint.setColor(0xFF4A7BD0);
        for (Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                canvas.drawLine(x(a, camera, scale), y(a, camera, scale),
                        x(b, camera, scale), y(b, camera, scale), paint);
            }
        }
        paint.setTextSize(14 * density);
        for (Marker marker : map.getMarkers()) {
            float hue = marker.getIcon() != null ? marker.getIcon().getHue() : 0f;
            float mx = x(marker.getPosition(), camera, scale);
            float my = y(marker.getPosition(), camera, scale);
            paint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
            canvas.drawCircle(mx, my, 6 * density, paint);
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), mx + 9 * density, my + 5 * density, paint);
            }
        }
    }

    private float x(LatLng p, CameraPosition camera, double scale) {
        double d = p.longitude - camera.target.longitude;
        d -= 360.0 * Math.floor((d + 180.0) / 360.0); // the short way round
        return (float) (getWidth() / 2.0 + d * scale);
    }

    private float y(LatLng p, CameraPosition camera, double scale) {
        double d = GoogleMap.mercatorY(p.latitude) - GoogleMap.mercatorY(camera.target.latitude);
        return (float) (getHeight() / 2.0 - d * scale);
    }
}
