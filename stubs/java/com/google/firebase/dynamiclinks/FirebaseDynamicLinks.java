/*
 * Plain stand-in of Firebase's com.google.firebase.dynamiclinks.FirebaseDynamicLinks for this
 * build: no link service is contacted, so no short link is resolved. getDynamicLink answers a
 * successful com.google.android.gms.tasks.Task with the link that the intent carries, as the SDK
 * does for a direct link, and with a null result for an intent without a link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(intent != null && intent.getData() != null ? new PendingDynamicLinkData(intent.getDataString()) : null);
    }
}
