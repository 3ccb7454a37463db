/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps), which no package registry here serves.
 * Only the members the app uses; it draws a simple flat map, no tiles.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
