package com.selrodor.live.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Intents that the UPN buttons start.
 */
public final class EmailIntents {
    private EmailIntents() { }

    /**
     * A map app's view of the point, labelled with the title and subtitle.
     */
    public static Intent createMapIntent(double lat, double lng, String title, String subtitle) {
        String label = TextUtils.isEmpty(subtitle) ? title : title + " - " + subtitle;
        String point = lat + "," + lng;
        Uri uri = Uri.parse("geo:" + point + "?q=" + Uri.encode(point + (label == null ? "" : "(" + label + ")")));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * A chooser to open the url under the title; null when there is no url.
     */
    @Nullable
    public static Intent createUrlIntent(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), title);
    }
}
