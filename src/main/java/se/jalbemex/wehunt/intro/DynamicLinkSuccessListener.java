/*
 * Receives a resolved pending dynamic link and forwards it to IntroActivity.handleDynamicLink,
 * which registers the link's URI when the data and its link are both non-null.
 */
package se.jalbemex.wehunt.intro;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public final class DynamicLinkSuccessListener implements OnSuccessListener<PendingDynamicLinkData> {
    public DynamicLinkSuccessListener() {
    }

    @Override
    public final void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
        IntroActivity.handleDynamicLink(pendingDynamicLinkData);
    }
}
