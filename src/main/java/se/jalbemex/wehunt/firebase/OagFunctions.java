package se.jalbemex.wehunt.firebase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import se.jalbemex.wehunt.WeHuntApplication;

/**
 * The two secondary Firebase apps beside the default one: getInstance is the project whose
 * Firestore holds shared data documents (dog breeds), getRdbInstance the project whose Realtime
 * Database receives the remote debug log. Each is created once, on first use.
 */
public class OagFunctions
{
	public static final String APP_NAME = "oagFunctions";
	public static final String RDB_APP_NAME = "oagFunctionsRdb";

	public static FirebaseApp instance;
	public static FirebaseApp rdbInstance;

	public static synchronized FirebaseApp getInstance(WeHuntApplication application)
	{
		if (instance == null)
		{
			FirebaseOptions options = new FirebaseOptions.Builder()
					.setApplicationId("1:000000000000:android:0000000000000001")
					.setApiKey("YOUR_OAG_FUNCTIONS_API_KEY")
					.setProjectId("oag-functions")
					.build();
			instance = FirebaseApp.initializeApp(application, options, APP_NAME);
		}
		return instance;
	}

	public static FirebaseApp getInstance()
	{
		return getInstance(WeHuntApplication.getInstance());
	}

	public static synchronized FirebaseApp getRdbInstance(WeHuntApplication application)
	{
		if (rdbInstance == null)
		{
			FirebaseOptions options = new FirebaseOptions.Builder()
					.setApplicationId("1:000000000000:android:0000000000000002")
					.setApiKey("YOUR_OAG_FUNCTIONS_API_KEY")
					.setProjectId("oag-functions")
					.setDatabaseUrl("https://oag-functions-logs.firebaseio.example")
					.build();
			rdbInstance = FirebaseApp.initializeApp(application, options, RDB_APP_NAME);
		}
		return rdbInstance;
	}

	public static FirebaseApp getRdbInstance()
	{
		return getRdbInstance(WeHuntApplication.getInstance());
	}
}
