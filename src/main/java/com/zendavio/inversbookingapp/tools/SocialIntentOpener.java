/*
 * Opens a Facebook, Twitter or Google+ profile. It first tries an intent aimed at the network's
 * own app. When no activity can handle that intent, it falls back to a VIEW intent on the public
 * web URL.
 */
package com.zendavio.inversbookingapp.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a social network page in the network's app, or in the browser when the app is not
 * installed.
 */
public class SocialIntentOpener {

    public static void openFacebook(String pageId, Activity activity) {
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId)),
                "https://www.facebook.com/" + pageId);
    }

    public static void openTwitter(String name, Activity activity) {
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + name)),
                "https://twitter.com/" + name);
    }

    public static void openGPlus(String id, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + id));
        // Pinning the package makes the intent fail with ActivityNotFoundException when that app
        // is absent, which triggers the browser fallback.
        intent.setPackage("com.google.android.apps.plus");
        open(activity, intent, "https://plus.google.com/" + id);
    }

    /**
     * If nothing handles the web URL either, the second startActivity throws out to the caller.
     */
    private static void open(Activity activity, Intent appIntent, String webUrl) {
        try {
            activity.startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
