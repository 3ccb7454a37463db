/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps), which no package registry here serves.
 * Only the members the app uses; it draws a simple flat map, no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dot.setColor(Color.rgb(220, 60, 60));
        text.setColor(Color.DKGRAY);
        text.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(235, 240, 230));
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // plain linear scale: pixels per degree doubles with each zoom step
        double scale = 256.0 / 360.0 * Math.pow(2, map.zoom);
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : new ArrayList<Marker>(map.markers)) {
            LatLng p = marker.getPosition();
            if (p == null) continue;
            float x = (float) (cx + (p.longitude - map.target.longitude) * scale);
            // Latitude maps linearly here, not by the Mercator projection the real map uses, so
            // markers far north or south of the target sit away from where Google Maps would draw
            // them.
            float y = (float) (cy - (p.latitude - map.target.latitude) * scale);
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float top;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
                top = y - bitmap.getHeight();
            } else {
                canvas.drawCircle(x, y, radius, dot);
                top = y - radius;
            }
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x - text.measureText(marker.getTitle()) / 2f, top - 4, text);
            }
        }
    }
}
