/*
 * Displays one hunt report event as a row of time, game tally, location and reporter initials.
 * bind stores the event and update then refreshes every label from it, so bind must come first;
 * each update step reads the stored event. Subclasses pass their own layout through the
 * layoutResId constructor, and that layout must contain the same label ids. Once
 * setLocationClickable(true) is set, taps on the location are forwarded as an android Location to
 * an optional listener.
 */
package se.jalbemex.wehunt.huntreports.ui.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.FormattingHelper;

public class HuntReportEventListItem extends LinearLayout
{
	public TextView timeView;
	public TextView locationView;
	public TextView gamesView;
	public TextView reporterView;

	@Nullable public Consumer<Location> locationListener;
	public HuntReportEvent event;
	public HuntReportEventListItem(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initViews(R.layout.view_huntreport_event_list_item);
	}

	public HuntReportEventListItem(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews(R.layout.view_huntreport_event_list_item);
	}

	public HuntReportEventListItem(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(R.layout.view_huntreport_event_list_item);
	}

	public HuntReportEventListItem(int layoutResId, Context context)
	{
		super(context);
		initViews(layoutResId);
	}

	public final String getInitials(HuntReportMember m)
	{
		return FormattingHelper.formatInitials(m.getName());
	}

	public void bind(HuntReportEvent evt)
	{
		this.event = evt;
	}

	public final void initViews(int layoutId)
	{
		inflate(getContext(), layoutId, this);
		timeView = findViewById(R.id.view_huntreport_event_list_item_time_label);
		gamesView = findViewById(R.id.view_huntreport_event_list_item_game_label);
		locationView = findViewById(R.id.view_huntreport_event_list_item_location_label);
		reporterView = findViewById(R.id.view_huntreport_event_list_item_reporter_label);
	}

	public final void onLocationClicked(View view)
	{
		dispatchLocation();
	}

	/**
	 * Builds a new Location from the bound event's coordinate on each call; with no listener
	 * nothing is built.
	 */
	public final void dispatchLocation() {
		if(this.locationListener != null)
		{
			Location loc = new Location("");
			loc.setLatitude(this.event.getCoordinate().getLatitude());
			loc.setLongitude(this.event.getCoordinate().getLongitude());
			this.locationListener.accept(loc);
		}
	}

	/**
	 * Each game becomes count, a space and the animal name, with newlines only between entries.
	 * For example, games (2, Moose) and (1, Boar) give "2 Moose\n1 Boar"; no games leaves the
	 * label empty.
	 */
	public final void updateGames()
	{
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<event.getGames().size(); ++i)
		{
			HuntReportEventGame game = event.getGames().get(i);
			sb.append(game.getCount());
			sb.append(" ");
			sb.append(game.getAnimalName());

			if(i < (event.getGames().size()-1))
				sb.append("\n");
		}

		this.gamesView.setText(sb.toString());
	}

	public final void updateLocationName()
	{
		// Prefers the point-of-interest name. Otherwise it prints latitude and longitude to two
		// decimals in the default locale, e.g. 57.7089, 11.9746 becomes "57.71 11.97", and some
		// locales use a comma as the decimal separator.
		this.locationView.setText(event.getPoi() != null ? event.getPoi().getName() :
				String.format("%.2f %.2f", event.getCoordinate().getLatitude(), event.getCoordinate().getLongitude()));
	}

	public final void updateTime()
	{
		// INVISIBLE keeps the label's space in the row; the text is still set either way.
		this.timeView.setVisibility(event.isUseTimeInTimestamp() ? View.VISIBLE : View.INVISIBLE);
		this.timeView.setText(DateUtils.getOnlyTimeDateFormat().format(event.getTimestamp()));
	}

	public final void updateReporter()
	{
		HuntReportMember reportedBy = event.getReportedBy();
		if(reportedBy != null)
		{
			this.reporterView.setVisibility(VISIBLE);
			this.reporterView.setText(FormattingHelper.formatInitials(reportedBy.getName()));
		}
		else
		{
			this.reporterView.setVisibility(INVISIBLE);
		}
	}

	public void setLocationClickable(boolean clickable)
	{
		if(clickable)
		{
			this.locationView.setOnClickListener(view -> this.dispatchLocation());
		}
		else
			this.locationView.setOnClickListener(null);
	}
	public void setOnLocationClickedListener(@Nullable Consumer<Location> listener)
	{
		this.locationListener = listener;
	}
	/**
	 * update() re-evaluates the reporter label's visibility from the bound event, so a later
	 * update overrides this.
	 */
	public void setUserVisible(boolean visible)
	{
		this.reporterView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	/**
	 * Each step writes a different label, so their order does not affect the result.
	 */
	public void update()
	{
		this.updateTime();
		this.updateGames();
		this.updateLocationName();
		this.updateReporter();
	}
}
