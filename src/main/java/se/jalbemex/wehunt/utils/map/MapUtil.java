/*
 * Moves a marker to a new position in a straight line, interpolating latitude and longitude over
 * ten seconds.
 */
package se.jalbemex.wehunt.utils.map;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapUtil
{
    public static void changePositionSmoothly(final Marker targetMarker, final LatLng targetPosition) {

        // Does nothing for a null marker or one already at the target.
        if (targetMarker== null|| targetMarker.getPosition().equals(targetPosition))
            return;

        // Each frame places the marker at value/100 of the way. Example: from latitude 59.0 to
        // 60.0, a value of 50 gives 59.5.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 100);

        final double currentLat = targetMarker.getPosition().latitude;
        final double currentLong = targetMarker.getPosition().longitude;
        final double deltaLat = targetPosition.latitude - currentLat;
        final double deltaLong = targetPosition.longitude - currentLong;
        animator.setDuration(10000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double lat = currentLat + deltaLat *  ((float) animation.getAnimatedValue()) / 100D;
                double longitude = currentLong + ((float) animation.getAnimatedValue()) / 100f * deltaLong;

                targetMarker.setPosition(new LatLng(lat, longitude));

            }
        });

        animator.start();

    }
}
