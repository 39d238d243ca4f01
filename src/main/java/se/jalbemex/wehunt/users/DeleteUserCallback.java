/*
 * Receives the result of an account deletion request started from ProfileActivity. It closes the
 * progress dialog, then signs the user out on success or shows a failure message in that activity.
 */
package se.jalbemex.wehunt.users;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.RadarProgressDialog;

public class DeleteUserCallback implements NetworkRequestHandler.NetworkRequestHandlerDelegate {
  public final ProfileActivity activity;
  public final RadarProgressDialog dialog;

  public DeleteUserCallback(ProfileActivity activity, RadarProgressDialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void doOnExecutionFinished(NetworkRequestHandler requestHandler, com.briririx.connect.errorhandling.Error error) {
    // Dismissed first on both outcomes, so the dialog created in deleteUserAccount never stays
    // open.
    dialog.dismiss();

    if (error == null) {
      SecurityManager.defaultSecurityManager().signOutCurrentUser();
    }
    else {
      UIUtils.showMessage(R.string.failed_to_delete_account, activity);
    }
  }

  @Override
  public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... vars) {

  }
}
