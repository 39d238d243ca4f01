/*
 * Sends a blocking HTTP GET or POST to a backend address and returns the response body parsed as a
 * JSON object or, failing that, a JSON array. makeHttpRequest first turns the parameters into a
 * query string. It then opens a connection with Basic authentication taken from the current user
 * and either writes the body (POST) or appends the query to the address (GET). Finally it reads
 * the whole response and disconnects. The connection, request text and parsed values stay in
 * public fields after the call, so getResponseCode reports on this instance's last request, and
 * concurrent calls on one instance overwrite each other's state.
 */
package se.jalbemex.wehunt.utils;

import android.util.Base64;
import android.util.Log;

import com.briririx.connect.datalayer.users.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class containing common methods to handle connection to backend
 *
 */
public class JSONParser
{
	public DataOutputStream outputStream;
	public URL url;
	public HttpURLConnection connection;
	public String charset = "UTF-8";
	public String requestBody;
	public StringBuilder result;
	public StringBuilder requestParams;
	public JSONObject jsonObject = null;
	public JSONArray  jsonArray = null;

	public JSONParser()
	{

	}
	
	/**
	 * Function to make a http request. Function blocks while communicating.
	 *
	 * @param address	URL to backend
	 * @param method	HTTP method, can be GET or POST
	 * @param params	Parameters to append/include to request
	 */
	public Object makeHttpRequest(String address, String method, Object params, String contentType)
	{
		// Rebuilt on each call so parameters from an earlier request on this instance are not
		// carried over.
		requestParams = new StringBuilder();

		if (params != null)
		{
			// A HashMap becomes key=value pairs joined by "&", with only the values URL-encoded,
			// e.g. {a:"x y"} gives a=x+y; pair order follows HashMap iteration, not insertion. A
			// params object that is neither a HashMap nor a String adds nothing.
			if (params instanceof HashMap)
			{
				int cnt = 0;
				for (String key : ((HashMap<String, String>)params).keySet())
				{
					try
					{
						// cnt counts keys already visited, so "&" goes before every pair except
						// the first.
						if (cnt != 0)
							requestParams.append("&");
						requestParams.append(key).append("=").append(URLEncoder.encode(((HashMap<String, String>)params).get(key), charset));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					cnt++;
				}
			}
			else if (params instanceof String)
			{
				// A String is used unchanged, as the body for POST or as the query for GET.
				requestParams.append((String)params);
			}
		}

		// Method names are matched exactly and case-sensitively; for any value other than "POST"
		// or "GET" no new connection is opened and the connection field keeps its earlier value.
		if (method.equals("POST"))
		{
			try
			{
				url = new URL(address);
				connection = (HttpURLConnection)url.openConnection();

				// Output must be enabled before getOutputStream can be used to send the body.
				connection.setDoOutput(true);

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Charset", charset);
                if (contentType != null)
				    connection.setRequestProperty("Content-Type", contentType);

				// Timeouts are in milliseconds: 60 s to read, 15 s to connect; the GET branch sets
				// only the connect timeout.
				connection.setReadTimeout(60000);// Read Time Out
				connection.setConnectTimeout(15000);// Connect Time Out

                // Basic authentication joins email and password with ":" and Base64-encodes them;
                // NO_WRAP keeps the header on one line. With no current user, no Authorization
                // header is sent.
                User currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
                if (currentUser != null)
                {
                    String auth = currentUser.getEmail() + ":" + currentUser.getPassword();
                    String base64Auth = android.util.Base64.encodeToString(auth.getBytes(), android.util.Base64.NO_WRAP);
                    String authHeader = "Basic " + base64Auth;
                    connection.setRequestProperty("Authorization", authHeader);
                }

				// All request headers must be set before connect, since they are sent when the
				// connection is made.
				connection.connect();

				requestBody = requestParams.toString();

				outputStream = new DataOutputStream(connection.getOutputStream());
				// DataOutputStream.writeBytes writes only the low eight bits of each char of the
				// body.
				outputStream.writeBytes(requestBody);
				outputStream.flush();
				outputStream.close();

			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (method.equals("GET"))
		{
			String fullAddress = address;
			if (requestParams.length() != 0)
			{
				fullAddress += "?";
				fullAddress += requestParams.toString();
			}
			try
			{
				url = new URL(fullAddress);
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Charset", charset);
				connection.setConnectTimeout(15000);// Connect Time Out

                User currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

                if (currentUser != null)
                {
                    String auth = currentUser.getEmail() + ":" + currentUser.getPassword();
                    String base64Auth = android.util.Base64.encodeToString(auth.getBytes(), android.util.Base64.NO_WRAP);
                    String authHeader = "Basic " + base64Auth;
                    connection.setRequestProperty("Authorization", authHeader);
                }
				connection.connect();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}


		// null means no successful read; an empty body instead gives an empty builder, so the
		// steps below can tell the two apart.
		result = null;
		try (InputStream in = new BufferedInputStream(connection.getInputStream());
			 BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
		{
			result = new StringBuilder();
			String line;
			// readLine drops line terminators, so the lines are joined without newlines.
			while ((line = reader.readLine()) != null)
			{
				result.append(line);
			}
			Log.d("JSON Parser", "result: " + result.toString());

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// When the server answers with an error status, getInputStream throws, so the error body
		// is read from getErrorStream; it is printed to standard error and not returned.
		if (result == null && connection.getErrorStream() != null)
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				System.err.println(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		connection.disconnect();

		if (result == null)
		{
			return null;
		}

		// try parse the string to a JSON object
		try
		{
			// Parsing tries an object first and an array second, so callers must check the runtime
			// type of the returned Object. Text that is neither, including an empty body, yields
			// null.
			jsonObject = new JSONObject(result.toString());
			return jsonObject;
		}
		catch (JSONException e)
		{
			Log.e("JSON Parser",
					"Error parsing data " + e.toString() + " as JSONObject, trying JSONArray");
			try
			{
				jsonArray = new JSONArray(result.toString());
				return jsonArray;
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Reports the status of this instance's last connection, or -1 when no connection exists or
	 * reading the status fails.
	 */
	public int getResponseCode()
	{
		if (connection != null)
		try
		{
			return connection.getResponseCode();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
}
