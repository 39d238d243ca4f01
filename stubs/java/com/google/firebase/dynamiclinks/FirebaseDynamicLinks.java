/*
 * Plain stand-in of Firebase's com.google.firebase.dynamiclinks.FirebaseDynamicLinks for this
 * build: no link service is contacted, so no intent carries a dynamic link. getDynamicLink answers
 * a successful com.google.android.gms.tasks.Task with a null result, as the SDK does for an intent
 * without a link.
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
        return Tasks.forResult(null);
    }
}
