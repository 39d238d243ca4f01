/*
 * Plain stand-in of Firebase's com.google.firebase.dynamiclinks.PendingDynamicLinkData for this
 * build: the deep link that a dynamic link carried (the stand-in FirebaseDynamicLinks makes one for
 * an intent's direct link).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final String deepLink;

    protected PendingDynamicLinkData(String deepLink) {
        this.deepLink = deepLink;
    }

    public Uri getLink() {
        return (deepLink != null) ? Uri.parse(deepLink) : null;
    }
}
