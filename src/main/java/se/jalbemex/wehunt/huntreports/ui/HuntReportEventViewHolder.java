/*
 * Shows one hunt report event as a list row and reports taps on its location. bind stores the
 * event and then refreshes time, type, games, location, reporter and comment, and each update
 * reads the stored event. Tapping the location text builds an android Location from the event's
 * coordinate. It posts that Location on the default notification center under
 * mapSetCenterNotification and then passes it to the optional observer the adapter supplied.
 */
package se.jalbemex.wehunt.huntreports.ui;

import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.utils.DateUtils;

public class HuntReportEventViewHolder extends RecyclerView.ViewHolder {

    public final TextView timeView;
    public final TextView typeView;
    public final TextView gamesView;
    public final TextView reporterView;
    public final TextView commentView;
    public final ImageView typeIcon;
    public final TextView locationView;

    /**
     * Set by the adapter when the holder is created; when it is null, a tap only posts the
     * notification.
     */
    public Consumer<Location> locationClickedObserver;

    public HuntReportEvent event;

    public HuntReportEventViewHolder(@NonNull View itemView) {
        super(itemView);

        timeView = itemView.findViewById(R.id.time_view);
        typeView = itemView.findViewById(R.id.type_view);
        gamesView = itemView.findViewById(R.id.games_view);
        reporterView = itemView.findViewById(R.id.reporter_view);
        commentView = itemView.findViewById(R.id.comment_view);
        typeIcon = itemView.findViewById(R.id.type_icon);
        locationView = itemView.findViewById(R.id.location_view);

        // Set click listener on the location view
        locationView.setOnClickListener(this::onLocationClicked);
    }

    /**
     * Uses whichever event was bound last, so a recycled holder reports the new row's coordinate.
     */
    public final void onLocationClicked(View view) {
        Location location = new Location("");
        location.setLatitude(event.getCoordinate().getLatitude());
        location.setLongitude(event.getCoordinate().getLongitude());

        NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", location);

        if (locationClickedObserver != null) {
            locationClickedObserver.accept(location);
        }
    }

    public final void updateComment() {
        if (event.getComment() != null) {
            commentView.setVisibility(View.VISIBLE);
            commentView.setText(event.getComment());
        } else {
            commentView.setVisibility(View.GONE);
        }
    }

    public final void updateGames() {
        StringBuilder builder = new StringBuilder();

        // Puts each game on its own line, so 2 Moose and 1 Boar show as "2 Moose" above "1 Boar".
        for (int i = 0; i < event.getGames().size(); i++) {
            HuntReportEventGame game = event.getGames().get(i);
            builder.append(game.getCount());
            builder.append(" ");
            builder.append(game.getAnimalName());

            if (i < event.getGames().size() - 1) { // Add line break except for the last item
                builder.append("\n");
            }
        }

        gamesView.setText(builder.toString());
    }

    public final void updateLocation() {
        String locationText;

        // A named point of interest wins. Otherwise the coordinate is shown with two decimals in
        // the default locale, so 59.3293, 18.0686 becomes "59.33 18.07", or uses decimal commas in
        // locales that write them.
        if (event.getPoi() != null) {
            locationText = event.getPoi().getName();
        } else {
            locationText = String.format("%.2f %.2f", event.getCoordinate().getLatitude(), event.getCoordinate().getLongitude());
        }

        locationView.setText(locationText);
    }

    public final void updateReporter() {
        HuntReportMember member = event.getReportedBy();

        if (member != null) {
            reporterView.setVisibility(View.VISIBLE);
            reporterView.setText(member.getName());
        } else {
            // INVISIBLE rather than GONE keeps the reporter's space in the row, unlike the comment
            // and time views, which collapse.
            reporterView.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateTime() {
        // The formatted time is set even when the view is hidden.
        timeView.setVisibility(event.isUseTimeInTimestamp() ? View.VISIBLE : View.GONE);
        timeView.setText(DateUtils.getOnlyTimeDateFormat().format(event.getTimestamp()));
    }

    public final void updateType() {
        // Kill and after-search share the checked icon and differ only by label; observation uses
        // the unchecked icon.
        switch (event.getType()) {
            case KILL:
                typeIcon.setImageResource(R.drawable.checkbox_checked);
                typeView.setText(R.string.kill);
                break;
            case AFTER_SEARCH:
                typeIcon.setImageResource(R.drawable.checkbox_checked);
                typeView.setText(R.string.after_search);
                break;
            case OBSERVATION:
                typeIcon.setImageResource(R.drawable.checkbox_unchecked);
                typeView.setText(R.string.observation);
                break;
        }
    }

    public void bind(HuntReportEvent event) {
        // Must be assigned first because every update method reads this field.
        this.event = event;

        updateTime();
        updateType();
        updateGames();
        updateLocation();
        updateReporter();
        updateComment();
    }

    public void setLocationClickedObserver(Consumer<Location> locationClickedObserver) {
        this.locationClickedObserver = locationClickedObserver;
    }
}
