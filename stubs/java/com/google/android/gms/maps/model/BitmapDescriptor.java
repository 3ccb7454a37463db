/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps), which no package registry here serves.
 * Only the members the app uses; it draws a simple flat map, no tiles.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the bitmap the marker draws. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
