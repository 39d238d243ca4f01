/*
 * Listens for a failed pending dynamic-link lookup and passes the exception to
 * IntroActivity.handleLinkFailure, whose body is empty.
 */
package se.jalbemex.wehunt.intro;

import com.google.android.gms.tasks.OnFailureListener;

public final class DynamicLinkFailureListener implements OnFailureListener
{
    public DynamicLinkFailureListener() {}

    @Override
    public final void onFailure(Exception exception)
    {
        IntroActivity.handleLinkFailure(exception);
    }
}
