/*
 * Receives push messages, shows them as system notifications and then passes their payload on to
 * RemoteNotificationHandler. The message text is first rewritten by convertMessageToDirections.
 * The payload's prefix picks the notification's priority, channel, sound and vibration. The
 * payload is passed on only when a user is signed in. Refreshed push tokens are saved on the
 * signed-in user.
 */
package se.jalbemex.wehunt.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briririx.connect.datalayer.users.User;

import java.util.Map;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.texttospeech.WeHuntVoiceOverUtils;

public class FCMService extends FirebaseMessagingService
{
	public static final String LOG_TAG = "MyFirebaseMsgService";

	/**
	 * Rewrites the text in place in the message's data map through
	 * WeHuntVoiceOverUtils.latLngToDirections and returns the same object; on any failure the text
	 * is left unchanged.
	 */
	public final RemoteMessage convertMessageToDirections(RemoteMessage remoteMessage)
	{
		try
		{
			Map<String, String> data = remoteMessage.getData();
			String msg = data.get("message");
			if (msg != null)
			{
				msg = WeHuntVoiceOverUtils.latLngToDirections(msg);
				data.put("message", msg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return remoteMessage;
	}

	public final void logTaskDone()
	{
		Log.d(LOG_TAG, "Short lived task is done.");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0)
		{
			Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());

			remoteMessage = convertMessageToDirections(remoteMessage);

			String message = remoteMessage.getData().get("message");
			String payload = remoteMessage.getData().get("payload");

			// A data push with neither text nor payload produces no notification and no handling.
			if (message == null && payload == null) return;

			// A result of -1 means there is no label for this payload, and the title falls back to
			// the app name.
			int labelResource = RemoteNotificationHandler.getNotificationMessageIdForPayload(payload);

			String title = (labelResource == -1) ? "WeHunt" : getResources().getString(labelResource);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// When notifications are disabled nothing is shown, but the payload below is still
			// handled.
			if (notificationManager.areNotificationsEnabled())
			{
				Intent intent = new Intent(this, WeHuntActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.putExtra("message", message);
				if (payload != null)
				{
					intent.putExtra("payload", payload);
				}
				// The request code and the notification id both come from the payload hash, so a
				// second push with the same payload replaces the earlier notification and, with
				// FLAG_UPDATE_CURRENT, its intent extras; a push without a payload uses 0.
				int notificationRequestId = (payload != null) ? payload.hashCode() : 0;

				PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationRequestId  , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(WeHuntApplication.getContext())
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.stat_default)
						.setContentText(message)
						.setContentTitle(title);

				// Chat and hunt-report pushes get high priority and are silent when chat
				// text-to-speech is on; from Android O the channel supplies sound and vibration,
				// and older versions set them here.
				if (payload != null && (payload.startsWith("group_chat") || payload.startsWith("user_chat") ||
						payload.startsWith("request_hunt_reports") || payload.startsWith("hunt_report_event_created")))
				{
					notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
					notificationBuilder.setSilent(WeHuntPreferences.instance().getChatTextToSpeech());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						notificationBuilder.setChannelId("notificationChannelChat");
					}
					else
					{
						notificationBuilder.setVibrate(new long[]{500, 100, 100, 500});
						notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
				}
				else if (payload != null && payload.startsWith("gps_alert"))
				{
					// GPS alerts get maximum priority, and before Android O they play a bundled
					// alert sound with a long vibration pattern.
					notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						notificationBuilder.setChannelId("notificationChannelGpsAlert3");
					}
					else
					{
						Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.gps_alert);
						AudioAttributes attributes = new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_NOTIFICATION)
								.build();
						notificationBuilder.setSound(sound, AudioManager.STREAM_NOTIFICATION);
						notificationBuilder.setVibrate(new long[]{250, 750, 250, 750});
					}
				}
				else if (payload != null && payload.startsWith("my_wehunt"))
				{
					// my_wehunt pushes are low priority with no sound.
					notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
					notificationBuilder.setSound(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						notificationBuilder.setChannelId("notificationChannelDefault");
					}
				}
				else
				{
					notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						notificationBuilder.setChannelId("notificationChannelDefault");
					}
					else
					{
						notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
				}

				Notification notification = notificationBuilder.build();
				// Auto-cancel removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(notificationRequestId , notification);
			}

			// The payload is only handled when the user is signed in
			if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn() == false)
			{
				return;
			}

			if (payload != null)
			{
				// The payload is acted on with the application context, whether or not a
				// notification was shown.
				RemoteNotificationHandler.handleNotification(payload, this.getApplicationContext());
			}
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}

	@Override
	public void onNewToken(String token)
	{
		Log.d(LOG_TAG, "Refreshed token: " + token);

		// The token is saved only when it differs from the stored registration id, so an unchanged
		// token causes no save; with no user it is only logged.
		if (token != null)
		{
			User u = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
			if (u != null)
			{
				if (u.getAndroidRegistrationId() == null || !u.getAndroidRegistrationId().equals(token))
				{
					u.setAndroidRegistrationId(token);
					u.save();
				}
			}
		}
	}
}
