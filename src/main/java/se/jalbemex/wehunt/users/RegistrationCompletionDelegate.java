/*
 * Handles the end of a registration network request for RegisterActivity, first dismissing the
 * progress dialog. On success it logs the registration, sets the entered email and password on the
 * signed-in user, refreshes that user and closes the activity. On error it shows a message and
 * leaves the activity open.
 */
package se.jalbemex.wehunt.users;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.logging.EventLogManager;

/*
        Class that will respond to completion of a SecurityManager.ConvertGeneratedUserRequestHandler operation
        */
public class RegistrationCompletionDelegate implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

    /**
     * The email and password are kept from construction so that they are applied to the user only
     * after the request succeeds.
     */
    public final RegisterActivity activity;
    public final String email;
    public final String password;

    public RegistrationCompletionDelegate(RegisterActivity activity, String email, String password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
        activity.dismissProgressDialog();
        if (error == null) {
            EventLogManager.instance().logCompleteRegistration(this.activity, true);
            // Both values are set before refreshSignedInUser is called.
            SecurityManager.defaultSecurityManager().getUser().setEmail(email);
            SecurityManager.defaultSecurityManager().getUser().setPassword(password);
            SecurityManager.defaultSecurityManager().refreshSignedInUser();
            activity.finish();
        } else {
            UIUtils.showMessage(R.string.register_success, activity);
        }
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void doOnProgressUpdate(NetworkRequestHandler handler, Float... floats) {

    }
}
