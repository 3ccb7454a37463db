/*
 * Plain stand-in for the Facebook share SDK (com.facebook.share.widget.MessageDialog), which no
 * package registry here serves. Only the member the app calls: it hands the link to the Messenger
 * app (com.facebook.orca) with an ACTION_SEND text intent.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class MessageDialog {
    public static final String MESSENGER_PACKAGE = "com.facebook.orca";

    private MessageDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getContentTitle() != null)
            text.append(content.getContentTitle()).append('\n');
        if (content.getContentDescription() != null)
            text.append(content.getContentDescription()).append('\n');
        if (content.getContentUrl() != null)
            text.append(content.getContentUrl().toString());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(MESSENGER_PACKAGE);
        intent.setType("text/plain");
        if (content.getContentTitle() != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        activity.startActivity(intent);
    }
}
