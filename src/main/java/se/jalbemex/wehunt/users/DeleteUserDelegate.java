/*
 * Network request callback that signs out the current user through the default security manager
 * once the request finishes, and ignores progress updates. The sign-in delegate is held in a
 * public final field that the constructor sets once.
 */
package se.jalbemex.wehunt.users;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

public class DeleteUserDelegate implements NetworkRequestHandler.NetworkRequestHandlerDelegate
{
    public final SignInDelegate signInDelegate;

    public DeleteUserDelegate(SignInDelegate signInDelegate)
    {
        this.signInDelegate = signInDelegate;
    }

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error)
    {
        // Sign-out runs whether or not error is null, so a failed request also ends the current
        // user's session.
        SecurityManager.defaultSecurityManager().signOutCurrentUser();
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... progress)
    {

    }
}
