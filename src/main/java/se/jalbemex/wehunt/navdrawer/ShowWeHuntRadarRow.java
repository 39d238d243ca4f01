/*
 * Builds a navigation-drawer row of radar overlay settings: feature switches, an opacity slider
 * and a trail-length selector, all backed by the preferences singleton. populateDataView caches a
 * holder on the view tag and binds each switch to its stored flag and a static toggle handler.
 * Features missing from the subscription show a lock icon in place of the switch. Row visibility
 * depends on whether the active group is a HuntGroup. The trail-length options map to millisecond
 * constants through setTrailLength, which forces 0 when the userTrail feature is missing.
 * updateTrailLengthHighlight then marks the matching option. Both of these, and the opacity
 * listener, read the shared holder field, so populateDataView must run before them.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription.SubscriptionFeature;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowWeHuntRadarRow implements UIUtils.BaseDetailsRow
{
	/**
	 * Assigned only by populateDataView; it stays null until then.
	 */
	public RadarRowHolder holder;
	public AppCompatActivity activity;
	/**
	 * Durations in milliseconds, for example 10*60*1000 = 600,000 and 12*60*60*1000 = 43,200,000,
	 * which all fit in int arithmetic before widening.
	 */
	public final static long TRAIL_LENGTH_10_MINUTES = 10*60*1000;
	public final static long TRAIL_LENGTH_30_MINUTES = 30*60*1000;
	public final static long TRAIL_LENGTH_1_HOUR = 60*60*1000;
	public final static long TRAIL_LENGTH_6_HOURS = 6*60*60*1000;
	public final static long TRAIL_LENGTH_12_HOURS = 12*60*60*1000;

	public ShowWeHuntRadarRow(AppCompatActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent)
	{
		// Only inflates; the holder and all bindings are created in populateDataView.
		return inflater.inflate(R.layout.details_show_wehunt_radar, parent, false);
	}

	@Override
	public boolean isCorrectViewType(View convertView)
	{
		boolean result = false;
		if (convertView != null)
		{
			Object tag = convertView.getTag();
			result = tag instanceof RadarRowHolder;
		}
		return result;
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	@Override
	public void handleSelection()
	{
		// Do nothing
	}

	public static class RadarRowHolder
	{
		public TextView titleView;
		public Switch radarSwitch;
		public RelativeLayout scentConeRow;
		public Switch scentConeSwitch;
		public ImageView scentConeLockIcon;
		public RelativeLayout rangefinderRow;
		public Switch rangefinderSwitch;
		public ImageView rangefinderLockIcon;
		public RelativeLayout opacityRow;
		public SeekBar opacitySeekBar;
		public RelativeLayout gpsDirectionArrowsRow;
		public Switch gpsDirectionArrowsSwitch;
		public ImageView gpsDirectionArrowsLockIcon;
		public RelativeLayout compassRow;
		public Switch compassSwitch;
		public ImageView compassLockIcon;
		public RelativeLayout huntersPositionsRow;
		public Switch huntersPositionsSwitch;
		public ImageView huntersPositionsLockIcon;
		public RelativeLayout trailLengthRow;
		public TextView trailLengthOffText;
		public TextView trailLengthTenMinutesText;
		public TextView trailLengthThirtyMinutesText;
		public TextView trailLengthOneHourText;
		public TextView trailLengthSixHoursText;
		public TextView trailLengthTwelveHoursText;
	}

	@Override
	public void populateDataView(View convertView)
	{
		// A holder already on the tag is reused, so the view lookups, the initial opacity and the
		// sensor check run only once per view.
		holder = (RadarRowHolder)convertView.getTag();
		if (holder == null)
		{
			holder = new RadarRowHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.radarSwitch = (Switch)convertView.findViewById(R.id.show_radar_switch);
			holder.scentConeRow = (RelativeLayout)convertView.findViewById(R.id.scent_cone_row);
			holder.scentConeSwitch = (Switch)convertView.findViewById(R.id.show_scent_cone_switch);
			holder.scentConeLockIcon = (ImageView)convertView.findViewById(R.id.show_scent_cone_lock_icon);
			holder.rangefinderRow = (RelativeLayout)convertView.findViewById(R.id.rangefinder_row);
			holder.rangefinderSwitch = (Switch)convertView.findViewById(R.id.show_rangefinder_switch);
			holder.rangefinderLockIcon = (ImageView)convertView.findViewById(R.id.show_rangefinder_lock_icon);
			holder.compassRow = (RelativeLayout)convertView.findViewById(R.id.compass_row);
			holder.compassSwitch = (Switch)convertView.findViewById(R.id.show_compass_switch);
			holder.compassLockIcon = (ImageView)convertView.findViewById(R.id.show_compass_lock_icon);
			holder.huntersPositionsRow = (RelativeLayout)convertView.findViewById(R.id.hunters_positions_row);
			holder.huntersPositionsSwitch = (Switch)convertView.findViewById(R.id.show_hunters_positions_switch);
			holder.huntersPositionsLockIcon = (ImageView)convertView.findViewById(R.id.show_hunters_positions_lock_icon);
			holder.gpsDirectionArrowsRow = (RelativeLayout)convertView.findViewById(R.id.gps_direction_arrows_row);
			holder.gpsDirectionArrowsSwitch = (Switch)convertView.findViewById(R.id.show_gps_direction_arrows_switch);
			holder.gpsDirectionArrowsLockIcon = (ImageView)convertView.findViewById(R.id.show_gps_direction_arrows_lock_icon);
			holder.trailLengthRow = (RelativeLayout) convertView.findViewById(R.id.trail_length_row);
			holder.trailLengthOffText = (TextView) convertView.findViewById(R.id.trail_length_off_text);
			holder.trailLengthTenMinutesText = (TextView) convertView.findViewById(R.id.trail_length_10_minutes_text);
			holder.trailLengthThirtyMinutesText = (TextView) convertView.findViewById(R.id.trail_length_30_minutes_text);
			holder.trailLengthOneHourText = (TextView) convertView.findViewById(R.id.trail_length_1_hour_text);
			holder.trailLengthSixHoursText = (TextView) convertView.findViewById(R.id.trail_length_6_hours_text);
			holder.trailLengthTwelveHoursText = (TextView) convertView.findViewById(R.id.trail_length_12_hours_text);
			holder.opacityRow = (RelativeLayout)convertView.findViewById(R.id.radar_opacity_row);
			holder.opacitySeekBar = (SeekBar)convertView.findViewById(R.id.opacity_seek_bar);
			// The stored opacity is applied only on the first bind, so later binds keep the
			// slider's current position.
			holder.opacitySeekBar.setProgress(WeHuntPreferences.instance().getRadarOpacity());
			convertView.setTag(holder);

			// A compass needs both a magnetic field sensor and an accelerometer. Without them the
			// stored flag is forced false and the compass row keeps the visibility it has in the
			// layout; it is made visible only when both sensors exist.
			SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager == null ||
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null ||
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			{
				// No compass available on device
				WeHuntPreferences.instance().setShowCompass(false);
			}
			else
			{
				holder.compassRow.setVisibility(View.VISIBLE);
			}
		}

		holder.titleView.setText(R.string.TopContainerRadarOverlay);
		// The listener is removed before setChecked, so restoring the stored value does not fire
		// onRadarToggled and write it back.
		holder.radarSwitch.setOnCheckedChangeListener(null);
		holder.radarSwitch.setChecked(WeHuntPreferences.instance().showRadar());
		holder.radarSwitch.setOnCheckedChangeListener((btn, checked) -> onRadarToggled(btn, checked));

		// Checked on every bind: a subscribed feature shows its switch, and a locked one hides the
		// switch and shows the lock icon instead.
		if (SubscriptionManager.instance().hasFeature(SubscriptionFeature.scentCone))
		{
			holder.scentConeSwitch.setChecked(WeHuntPreferences.instance().showScentCone());
			holder.scentConeSwitch.setOnCheckedChangeListener((btn, checked) -> onScentConeToggled(btn, checked));
			holder.scentConeSwitch.setVisibility(View.VISIBLE);
			holder.scentConeLockIcon.setVisibility(View.GONE);
		}
		else
		{
			holder.scentConeSwitch.setVisibility(View.GONE);
			holder.scentConeLockIcon.setVisibility(View.VISIBLE);
		}

		// The rangefinder has no subscription check, so its switch is always shown.
		holder.rangefinderSwitch.setChecked(WeHuntPreferences.instance().showRangefinder());
		holder.rangefinderSwitch.setOnCheckedChangeListener((btn, checked) -> onRangefinderToggled(btn, checked));
		holder.rangefinderSwitch.setVisibility(View.VISIBLE);
		holder.rangefinderLockIcon.setVisibility(View.GONE);

		if (SubscriptionManager.instance().hasFeature(SubscriptionFeature.mapCompass))
		{
			holder.compassSwitch.setChecked(WeHuntPreferences.instance().showCompass());
			holder.compassSwitch.setOnCheckedChangeListener((btn, checked) -> onCompassToggled(btn, checked));
			holder.compassSwitch.setVisibility(View.VISIBLE);
			holder.compassLockIcon.setVisibility(View.GONE);
		}
		else
		{
			holder.compassSwitch.setVisibility(View.GONE);
			holder.compassLockIcon.setVisibility(View.VISIBLE);
		}

		if (SubscriptionManager.instance().hasFeature(SubscriptionFeature.huntersRealTimePositions))
		{
			holder.huntersPositionsSwitch.setChecked(WeHuntPreferences.instance().showHuntersPositionsIndicator());
			holder.huntersPositionsSwitch.setOnCheckedChangeListener((btn, checked) -> onHuntersPositionsToggled(btn, checked));
			holder.huntersPositionsSwitch.setVisibility(View.VISIBLE);
			holder.huntersPositionsLockIcon.setVisibility(View.GONE);
		}
		else
		{
			holder.huntersPositionsSwitch.setVisibility(View.GONE);
			holder.huntersPositionsLockIcon.setVisibility(View.VISIBLE);
		}

		if (SubscriptionManager.instance().hasFeature(SubscriptionFeature.gpsDirectionArrowsInRadar))
		{
			holder.gpsDirectionArrowsSwitch.setChecked(WeHuntPreferences.instance().showGpsDirectionArrows());
			holder.gpsDirectionArrowsSwitch.setOnCheckedChangeListener((btn, checked) -> onGpsDirectionArrowsToggled(btn, checked));
			holder.gpsDirectionArrowsSwitch.setVisibility(View.VISIBLE);
			holder.gpsDirectionArrowsLockIcon.setVisibility(View.GONE);
		}
		else
		{
			holder.gpsDirectionArrowsSwitch.setVisibility(View.GONE);
			holder.gpsDirectionArrowsLockIcon.setVisibility(View.VISIBLE);
		}

		// Each option passes its constant to setTrailLength; Off passes 0.
		holder.trailLengthOffText.setOnClickListener(btn -> setTrailLengthOff(btn));
		holder.trailLengthTenMinutesText.setOnClickListener(btn -> setTrailLengthTenMinutes(btn));
		holder.trailLengthThirtyMinutesText.setOnClickListener(btn-> setTrailLengthThirtyMinutes(btn));
		holder.trailLengthOneHourText.setOnClickListener(btn -> setTrailLengthOneHour(btn));
		holder.trailLengthSixHoursText.setOnClickListener(btn -> setTrailLengthSixHours(btn));
		holder.trailLengthTwelveHoursText.setOnClickListener(btn -> setTrailLengthTwelveHours(btn));

		// The touch listener adjusts parent interception and then hands the event on to the seek
		// bar; see onSeekBarTouch.
		holder.opacitySeekBar.setOnTouchListener((v, event) -> onSeekBarTouch(v, event));
		holder.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// opacity holds the value to save on release; touchStart is when the current drag
			// began.
			private int opacity;
			private long touchStart = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags update the candidate; setProgress calls made by this code are
				// ignored.
				if (fromUser)
				{
					opacity = progress;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				touchStart = System.currentTimeMillis();
				// Starts from the stored opacity, so a drag that does not move the thumb saves the
				// same value again.
				opacity = WeHuntPreferences.instance().getRadarOpacity();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBarw)
			{
				long touchEnd = System.currentTimeMillis();
				// A touch of 100 ms or less is treated as a tap and snaps the slider back to the
				// stored value. For example, a release 80 ms after the press restores the stored
				// value, while a release after 250 ms saves the dragged value.
				if (touchEnd - touchStart > 100)
				{
					WeHuntPreferences.instance().setRadarOpacity(opacity);
				}
				else
				{
					holder.opacitySeekBar.setProgress(WeHuntPreferences.instance().getRadarOpacity());
				}
			}
		});

		HCGroup group = HuntDataManager.sharedInstance().getActiveGroup();
		// Only a HuntGroup gets the hunt-group layout; any other group, including null, takes the
		// other branch.
		if (group != null && group instanceof HuntGroup)
		{
			applyHuntGroupVisibility(holder, (HuntGroup)group);
		}
		else
		{
			applyHCGroupVisibility(holder, group);
		}

		// Runs last, after holder is set, because the method reads holder's text views.
		updateTrailLengthHighlight();
	}

	public final void applyHuntGroupVisibility(RadarRowHolder holder, HuntGroup group)
	{
		// The stored radar flag is read at bind time. Because onRadarToggled only writes the
		// preference, the hunters-positions and GPS-arrows rows follow a radar change only on the
		// next bind.
		boolean showRadar = WeHuntPreferences.instance().showRadar();
		holder.scentConeRow.setVisibility(View.VISIBLE);
		holder.rangefinderRow.setVisibility(View.VISIBLE);
		holder.huntersPositionsRow.setVisibility(showRadar ? View.VISIBLE : View.GONE);
		holder.gpsDirectionArrowsRow.setVisibility(showRadar ? View.VISIBLE : View.GONE);
		holder.trailLengthRow.setVisibility(View.VISIBLE);
		holder.opacityRow.setVisibility(View.VISIBLE);
	}

	public final void applyHCGroupVisibility(RadarRowHolder holder, HCGroup group)
	{
		// For non-hunt groups the trail length, hunters positions and GPS arrows rows are hidden.
		holder.trailLengthRow.setVisibility(View.GONE);
		holder.scentConeRow.setVisibility(View.VISIBLE);
		holder.rangefinderRow.setVisibility(View.VISIBLE);
		holder.opacityRow.setVisibility(View.VISIBLE);
		holder.huntersPositionsRow.setVisibility(View.GONE);
		holder.gpsDirectionArrowsRow.setVisibility(View.GONE);
	}

	/**
	 * The toggle handlers only persist the new state and touch no views.
	 */
	public static void onRadarToggled(CompoundButton button, boolean togget)
	{
		WeHuntPreferences.instance().setShowRadar(togget);
	}

	public static void onCompassToggled(CompoundButton button, boolean togget)
	{
		WeHuntPreferences.instance().setShowCompass(togget);
	}

	public static void onGpsDirectionArrowsToggled(CompoundButton button, boolean togget)
	{
		WeHuntPreferences.instance().setShowGpsDirectionArrows(togget);
	}

	public static void onScentConeToggled(CompoundButton button, boolean togget)
	{
		WeHuntPreferences.instance().setShowScentCone(togget);
	}

	public static void onRangefinderToggled(CompoundButton button, boolean togget)
	{
		WeHuntPreferences.instance().setShowRangefinder(togget);
	}

	public static void onHuntersPositionsToggled(CompoundButton button, boolean toggle)
	{
		WeHuntPreferences.instance().setShowHuntersPositionsIndicator(toggle);
	}

	public static boolean onSeekBarTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		// Finds the drawer list through the root view, because the list is not the seek bar's
		// direct parent.
		final ListView list = ((ListView)v.getRootView().findViewById(R.id.drawer_row_list));
		// On a press, interception is blocked on both the direct parent and the list; on release
		// it is allowed again. Other actions leave it unchanged.
		if (action == MotionEvent.ACTION_DOWN)
		{
			/*
			Keep the parent and the list from intercepting touch events while the seek bar is dragged.
			*/
			v.getParent().requestDisallowInterceptTouchEvent(true);
			list.requestDisallowInterceptTouchEvent(true);
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			v.getParent().requestDisallowInterceptTouchEvent(false);
			list.requestDisallowInterceptTouchEvent(false);
		}
		// The event is forwarded to the seek bar by hand, and true is returned so the listener
		// consumes it.
		v.onTouchEvent(event);
		return true;
	}

	private void setTrailLengthOff(View button)
	{
		setTrailLength(0);
	}

	private void setTrailLengthTenMinutes(View button)
	{
		setTrailLength(TRAIL_LENGTH_10_MINUTES);
	}

	private void setTrailLengthThirtyMinutes(View button)
	{
		setTrailLength(TRAIL_LENGTH_30_MINUTES);
	}

	private void setTrailLengthOneHour(View button)
	{
		setTrailLength(TRAIL_LENGTH_1_HOUR);
	}

	private void setTrailLengthSixHours(View button)
	{
		setTrailLength(TRAIL_LENGTH_6_HOURS);
	}

	private void setTrailLengthTwelveHours(View button)
	{
		setTrailLength(TRAIL_LENGTH_12_HOURS);
	}

	public void setTrailLength(long length)
	{
		// The old length is read before the subscription check, so a forced 0 is compared against
		// the real stored value.
		long oldLength = WeHuntPreferences.instance().getTrailLength();
		// Without the userTrail feature, any choice becomes 0 and a notification carrying the
		// message resource is posted. For example, picking one hour stores 0, or leaves 0 in
		// place.
		if (!SubscriptionManager.instance().hasFeature(SubscriptionFeature.userTrail))
		{
			NSNotificationCenter.defaultCenter().postNotification("GenericSubscriptionMessageNotification", R.string.NotSubscribedYetTrail);
			length = 0;
		}
		// The preference is written only when the value actually changes.
		if (length != oldLength)
		{
			WeHuntPreferences.instance().setTrailLength(length);
		}
		// The highlight is refreshed even when nothing changed, so a forced 0 re-marks Off after
		// the tap.
		updateTrailLengthHighlight();
	}

	public final void updateTrailLengthHighlight()
	{
		// Every option is reset first, then exactly one is highlighted. A value matching none of
		// the constants, such as 0 or two hours, highlights Off.
		long length = WeHuntPreferences.instance().getTrailLength();
		holder.trailLengthOffText.setBackgroundResource(R.drawable.rounded_corners_shape_details);
		holder.trailLengthTenMinutesText.setBackgroundResource(R.drawable.rounded_corners_shape_details);
		holder.trailLengthThirtyMinutesText.setBackgroundResource(R.drawable.rounded_corners_shape_details);
		holder.trailLengthOneHourText.setBackgroundResource(R.drawable.rounded_corners_shape_details);
		holder.trailLengthSixHoursText.setBackgroundResource(R.drawable.rounded_corners_shape_details);
		holder.trailLengthTwelveHoursText.setBackgroundResource(R.drawable.rounded_corners_shape_details);
		if (length == TRAIL_LENGTH_12_HOURS)
		{
			holder.trailLengthTwelveHoursText.setBackgroundResource(R.drawable.rounded_corners_shape_details_highlight);
		}
		else if (length == TRAIL_LENGTH_6_HOURS)
		{
			holder.trailLengthSixHoursText.setBackgroundResource(R.drawable.rounded_corners_shape_details_highlight);
		}
		else if (length == TRAIL_LENGTH_1_HOUR)
		{
			holder.trailLengthOneHourText.setBackgroundResource(R.drawable.rounded_corners_shape_details_highlight);
		}
		else if (length == TRAIL_LENGTH_30_MINUTES)
		{
			holder.trailLengthThirtyMinutesText.setBackgroundResource(R.drawable.rounded_corners_shape_details_highlight);
		}
		else if (length == TRAIL_LENGTH_10_MINUTES)
		{
			holder.trailLengthTenMinutesText.setBackgroundResource(R.drawable.rounded_corners_shape_details_highlight);
		}
		else
		{
			holder.trailLengthOffText.setBackgroundResource(R.drawable.rounded_corners_shape_details_highlight);
		}
	}

	@Override
	public int getViewType()
	{
		return 20;
	}
}
