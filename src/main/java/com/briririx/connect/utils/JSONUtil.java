/*
 * Turns raw bytes or input streams into org.json objects, Gson-mapped NewSubscription objects or
 * plain strings, and pulls the "next" link out of a paginated JSON response. The stream readers
 * decode UTF-8 text line by line and join the lines without separators. This drops line breaks but
 * keeps JSON parseable, because in JSON a line break can only be whitespace between tokens.
 * Neither the readers nor the streams are closed here.
 */
package com.briririx.connect.utils;

import android.annotation.SuppressLint;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.subscription.NewSubscription;

public class JSONUtil {
	/**
	 * Keys of the link list read by getNextHrefLinkFromJSONQuery: an array under "links" whose
	 * entries carry "rel" and "href".
	 */
	public static final String linksKey = "links";
	public static final String hrefKey = "href";
	public static final String relKey = "rel";
	public static final String nextKey = "next";

	
	/**
	 * Null input gives null. Otherwise the bytes are decoded as UTF-8 and parsed, and malformed
	 * text throws JSONException.
	 */
	public static JSONObject getJSONFromByteArray(byte[] content) throws JSONException {
		if (content == null)
			return null;

		return new JSONObject(new String(content, StandardCharsets.UTF_8));
	}

	@SuppressLint("RESOURCE_LEAK")
	public static JSONObject getJSONFromInputStream(InputStream is) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return new JSONObject(sb.toString());
	}
	
	public static JSONArray getJSONarrayFromInputStream(InputStream is) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
 
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
        	sb.append(line);
        }
        return new JSONArray(sb.toString());
}
	
	/**
	 * Example: {"links":[{"rel":"self","href":"/a"},{"rel":"next","href":"/b"}]} returns "/b".
	 * Entries that are not objects are skipped. A missing links array, or an object entry without
	 * rel before the match, raises JSONException, which is logged and yields null.
	 */
	public static String getNextHrefLinkFromJSONQuery(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		try {
			JSONArray linksArr = jsonObject.getJSONArray(linksKey);
			if (linksArr == null)
				return null;
			for (int i = 0; i < linksArr.length(); i++) {
				Object o = linksArr.get(i);
				if (o instanceof JSONObject && nextKey.equals(((JSONObject) o).getString(relKey))) {
					return ((JSONObject)o).getString(hrefKey);
				}
			}
		} catch (JSONException e) {
			HLog.w("JSONUtil.getNextHrefLinkFromJSONQuery", "JSONException when parsing links: " + e);
		}
		return null;
	}

	/**
	 * Gson maps the joined text onto NewSubscription's fields.
	 */
	public static NewSubscription getSubscription(InputStream is) throws IOException, JSONException {
		Gson gson = new Gson();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return gson.fromJson(sb.toString(), NewSubscription.class);
	}

	/**
	 * Returns the body text with line breaks removed, without parsing it.
	 */
	public static String getSubscriptionString(InputStream is) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	
}
