/*
 * Drawer row that opens the chat screen and shows the signed-in user's unread count for the global
 * chat as a badge. populateDataView builds the holder and, only on that first pass, the
 * GlobalUserChatType that updateUnreadBadge reads. updateUnreadBadge therefore depends on
 * populateDataView having created a holder first.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.GlobalUserChatType;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

public class MessagesRow implements UIUtils.BaseDetailsRow
{
	public AppCompatActivity activity;
	/**
	 * Assigned in populateDataView when a new holder is made, and null until then.
	 */
	public GlobalUserChatType chatType;

	public MessagesRow(AppCompatActivity activity)
	{
		this.activity = activity;
	}


	public static class MessagesViewHolder
	{
		public TextView title;
		public TextView badge;
		public ImageView icon;
	}


	@Override
	public int getViewType()
	{
		return 39;
	}


	@Override
	public boolean isSelectable()
	{
		return true;
	}


	/**
	 * Logs the Messages screen event, then starts ChatActivity from the owning activity.
	 */
	@Override
	public void handleSelection()
	{
		EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Messages);

		Intent intent = new Intent(activity, ChatActivity.class);
		activity.startActivity(intent);
	}


	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent)
	{
		return inflater.inflate(R.layout.drawer_item_with_icon, parent, false);
	}


	@Override
	public boolean isCorrectViewType(View view)
	{
		return (view != null) && (view.getTag() instanceof MessagesViewHolder);
	}


	@Override
	public void populateDataView(View convertView)
	{
		MessagesViewHolder holder = (MessagesViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new MessagesViewHolder();

			holder.title = convertView.findViewById(R.id.drawer_item_title);
			holder.icon = convertView.findViewById(R.id.drawer_item_icon);
			holder.badge = convertView.findViewById(R.id.incoming_messages_badge);

			convertView.setTag(holder);

			// The chat type is bound to the Firebase user id signed in at this moment and is not
			// refreshed on later passes.
			chatType = new GlobalUserChatType(FirebaseConnection.sharedInstance().getSignedInUserId());
		}

		holder.title.setText(R.string.MESSAGES);
		holder.icon.setImageResource(R.drawable.ic_message_24dp);

		updateUnreadBadge(holder);
	}


	/**
	 * A count of 3 sets the badge text to "3" and shows it. A count of zero or less hides the
	 * badge entirely rather than showing "0".
	 */
	public final void updateUnreadBadge(MessagesViewHolder holder) {
		// Get unread message amount for the global chat for the currently
		// signed in user
		long unreadMessagesCount = chatType.getUnreadMessagesCount();

		// Send the unread messages count to the badge
		if(unreadMessagesCount > 0) {
			holder.badge.setText(String.valueOf(unreadMessagesCount));
			holder.badge.setVisibility(View.VISIBLE);
		} else {
			holder.badge.setVisibility(View.GONE);
		}
	}
}
