/*
 * Calls requestCustomToken on the shared connection when run, to retry custom-token sign-in after
 * a failure.
 */
package se.jalbemex.wehunt.firebase;

import java.util.TimerTask;

public class TokenRetryTask extends TimerTask {
    private final FirebaseConnection connection;

    public TokenRetryTask(FirebaseConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public void run() {
        FirebaseConnection.sharedInstance().requestCustomToken();
    }
}
