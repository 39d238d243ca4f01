package se.jalbemex.wehunt.firebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Keeps the database online while any activity of the app is started, and takes it offline when
 * the last one stops. Between two activities the next one starts before the previous one stops,
 * so the connection stays up.
 */
public class FirebaseDatabaseConnectionHandler implements Application.ActivityLifecycleCallbacks
{
	public final FirebaseDatabase database;
	public int startedActivities = 0;

	public FirebaseDatabaseConnectionHandler(FirebaseDatabase database)
	{
		this.database = database;
	}

	@Override
	public void onActivityStarted(@NonNull Activity activity)
	{
		startedActivities++;
		if (startedActivities == 1)
		{
			database.goOnline();
		}
	}

	@Override
	public void onActivityStopped(@NonNull Activity activity)
	{
		if (startedActivities > 0)
		{
			startedActivities--;
		}
		if (startedActivities == 0)
		{
			database.goOffline();
		}
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }

	@Override
	public void onActivityResumed(@NonNull Activity activity) { }

	@Override
	public void onActivityPaused(@NonNull Activity activity) { }

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) { }
}
