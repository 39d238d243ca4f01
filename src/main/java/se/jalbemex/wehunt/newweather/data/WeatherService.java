/*
 * Holds string constants for the weather application name, user name and password.
 */
package se.jalbemex.wehunt.newweather.data;

public class WeatherService
{
	public static final String WEATHER_APPLICATION = "weather";
	public static final String WEATHER_USER = "weather_apps";
	public static final String WEATHER_PASSWORD = "WEATHER_PASSWORD_PLACEHOLDER";
}
