/*
 * Plain stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient),
 * which no package registry here serves. The app only declares a field of this type, so it is
 * empty.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
