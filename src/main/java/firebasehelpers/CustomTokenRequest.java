package firebasehelpers;

import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.net.HttpURLConnection;

import net.wotonomy.foundation.NSData;

import org.json.JSONObject;

/**
 * Asks the backend for a Firebase custom auth token for the signed-in user (GET
 * users/customtoken, answered with {"token": ...}). getCustomToken is null until a token arrived.
 */
public class CustomTokenRequest extends NetworkRequestHandler implements NetworkRequestHandler.JSONResultHandler
{
	public static final String CUSTOM_TOKEN_PATH = "users/customtoken";

	public String customToken;

	public CustomTokenRequest(NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
	}

	@Override
	public void doWork()
	{
		String url = UrlBuilder.buildUrl(new StringBuilder(), CUSTOM_TOKEN_PATH);
		doJSONRequest(url, "GET", null, null, this, NetworkRequestHandler.JSONReturnFormat.JSON);
	}

	@Override
	public String getDescription()
	{
		return "CustomTokenRequest";
	}

	public String getCustomToken()
	{
		return customToken;
	}

	@Override
	public void handleJSONResult(JSONObject json, HttpURLConnection connection)
	{
		if (json != null)
		{
			customToken = json.optString("token", null);
		}
	}

	@Override
	public void handleBinaryResult(NSData data, HttpURLConnection connection)
	{
	}
}
