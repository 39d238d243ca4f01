package com.briririx.connect;

/** The Class UrlBuilder. */
public final class UrlBuilder {

	/**
	 * Builds the url.
	 * 
	 * @param urlBuilder
	 *            the url builder
	 * @param endUrl
	 *            the end url
	 * @return the string
	 */
	public static String buildUrl(StringBuilder urlBuilder, String endUrl) {

		urlBuilder.append(BriririxConnect.instance().serverBaseUrl())
				.append(endUrl);
		return urlBuilder.toString();
	}
}
