/*
 * Weather trigger that fires on the first update, and afterwards when at least 15 minutes have
 * passed or the hour of day has changed since it last fired. It uses no location and always
 * reports itself active.
 */
package se.jalbemex.wehunt.newweather.triggers;

import java.util.Calendar;
import java.util.Date;

import se.jalbemex.wehunt.newweather.WeatherTrigger;
import se.jalbemex.wehunt.newweather.WeatherTriggerListener;

public class WeatherTimerTrigger implements WeatherTrigger
{
	/**
	 * 15 × 60 × 1000 = 900000 milliseconds.
	 */
	public static final int REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000;
	private static final long serialVersionUID = 1L;

	private Date mLatestTriggingTime;
	public transient WeatherTriggerListener listener;

	@Override
	public void cleanup()
	{
	}

	@Override
	public Date getLastTriggingTime()
	{
		return this.mLatestTriggingTime;
	}

	@Override
	public WeatherTriggerListener getListener()
	{
		return this.listener;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public void reset()
	{
		this.mLatestTriggingTime = null;
	}

	@Override
	public void setListener(WeatherTriggerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void update()
	{
		boolean trigger = mLatestTriggingTime == null;
		if(!trigger)
		{
			trigger = System.currentTimeMillis() - mLatestTriggingTime.getTime() >= REFRESH_INTERVAL_MILLIS;
		}
		if(!trigger)
		{
			// Catches hour boundaries early: last fired at 10:55 and now 11:01 triggers after six
			// minutes. Both hours are read in the default time zone.
			Calendar now = Calendar.getInstance();
			Calendar latestTriggingTime = Calendar.getInstance();
			latestTriggingTime.setTime(this.mLatestTriggingTime);
			trigger = latestTriggingTime.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY);
		}
		if(trigger)
		{
			this.mLatestTriggingTime = new Date();
			if(getListener() != null)
			{
				getListener().weatherTriggered();
			}
		}
	}
}
