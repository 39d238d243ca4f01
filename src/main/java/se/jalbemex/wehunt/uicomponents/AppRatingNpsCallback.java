/*
 * Receives the user's last stored score and decides what follows. A recent answer with a score
 * above 5 launches the in-app review. No answer, or one older than the cutoff, reopens the rating
 * dialog, and fetch errors are ignored.
 */
package se.jalbemex.wehunt.uicomponents;

import android.app.Activity;

import java.util.Date;

import se.jalbemex.wehunt.datahandling.CustomerNPS;

public class AppRatingNpsCallback implements CustomerNPS.NPSCallback {
    public final Activity activity;

    public AppRatingNpsCallback(Activity activity) {

        this.activity = activity;
    }

    @Override
    public void result(CustomerNPS last) {
        // 15552000000 ms is 180 days (180 × 86,400,000). An answer newer than that with a null
        // score or a score of at most 5 triggers nothing.
        Date sixMonthsAgo = new Date(System.currentTimeMillis() - 15552000000L);
        if (last != null && !last.getCreated().before(sixMonthsAgo)) {
            if (last.getScore() != null && last.getScore() > 5.0) {
                AppRating.launchInAppReview(this.activity);
            }
        } else {
            AppRating.showRatingDialog(this.activity);
        }
    }

    @Override
    public void error(com.briririx.connect.errorhandling.Error error) {
    }
}
