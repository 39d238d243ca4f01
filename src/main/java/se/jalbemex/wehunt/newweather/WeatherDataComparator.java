/*
 * Orders WeatherData objects by passing each pair to WeatherManager.compareDays. Both arguments
 * are cast to WeatherData, so any other type throws ClassCastException.
 */
package se.jalbemex.wehunt.newweather;

import java.util.Comparator;

import se.jalbemex.wehunt.newweather.data.WeatherData;

public final class WeatherDataComparator implements Comparator {

	public WeatherDataComparator()
	{
	}

	@Override
	public final int compare(Object lhs, Object rhs)
	{

		return WeatherManager.compareDays((WeatherData) lhs, (WeatherData) rhs);
	}

	public WeatherDataComparator(int i)
	{
	}

}
