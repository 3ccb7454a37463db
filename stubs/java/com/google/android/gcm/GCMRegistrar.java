/*
 * Plain stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar), which no
 * package registry here serves. There is no push service here: register answers at once, as the
 * service would, with a new registration id in a REGISTRATION intent to the app's
 * GCMBroadcastReceiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent reply = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .addCategory(context.getPackageName())
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        new GCMBroadcastReceiver().onReceive(context, reply);
    }
}
