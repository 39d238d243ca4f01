/*
 * Plain stand-in of Firebase's com.google.firebase.dynamiclinks.PendingDynamicLinkData for this
 * build: the deep link that a dynamic link carried. The stand-in FirebaseDynamicLinks never makes
 * one.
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
