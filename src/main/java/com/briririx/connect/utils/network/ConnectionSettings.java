package com.briririx.connect.utils.network;

import java.util.Locale;

public interface ConnectionSettings
{
	/**
	 * The default locale of the device.
	 */
	String LOCALE = Locale.getDefault().toString();
	
	/**
	 * The version of API that the connectivity layer supports.
	 */
	String SERVER_API_VERSION = "1.0";
	
	/**
	 * Returns the amount of time, in milliseconds, you want a request to try and connect, before the network gives up and throws a timeout exception.
	 */
	int getConnectionTimeoutInMS();
	
	/**
	 * Returns the locale used to fetch data from the Connect server.
	 */
	String getLocale();
	
	/**
	 * Returns the server API version string.
	 */
	String getServerAPIVersion();
	
	/**
	 * The format of all dates for the application.
	 * @return the SimpleDateFormat pattern.
	 */
	String getServerDateFormat();
	
	/**
	 * The base URL to your webservice API.
	 */
	String getServerBaseUrl();
}
