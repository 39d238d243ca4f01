/*
 * Shows one invited user of a calendar event. bind looks up the user's public data from the
 * invitation's user id, then refreshes the picture, name, phone layout, call button and chat
 * button in turn; every update method reads the user field, so each needs bind to have run first.
 * The call and chat buttons are hidden for the signed-in user, matched by entity id against
 * SecurityManager's default user. Tapping call normalises the phone number and passes it to
 * callObserver, chat opens ChatActivity for the user, and remove hands the invitation to the
 * observer given by the adapter.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.users.UserWithInformation;

public class CalendarEventInviteViewHolder extends RecyclerView.ViewHolder
{
    public final ImageView pictureView;
    public final ImageButton removeButton;
    public final ImageView callButton;
    public final ImageView chatButton;
    public final TextView nameView;
    public final View phoneLayout;
    /**
     * Both are null until the first bind and are replaced on every bind of a recycled holder.
     */
    public CalendarEventInvitation invitation;
    public User user;
    public final Context context;
    /**
     * When null, taps on the call button do nothing.
     */
    public Consumer<String> callObserver;
    public boolean callButtonVisible;
    public boolean chatButtonVisible;

    public CalendarEventInviteViewHolder(@NonNull View itemView, Context context){
        super(itemView);

        this.context = context;

        removeButton = itemView.findViewById(R.id.calendarevent_invite_remove);
        pictureView = itemView.findViewById((R.id.calendarevent_invite_person_picture));
        nameView = itemView.findViewById(R.id.calendarevent_invite_person_name);
        phoneLayout = itemView.findViewById(R.id.calendarevent_invite_phone_layout);
        callButton = itemView.findViewById(R.id.calendarevent_invite_call);
        // Listeners are set once here; the handlers read the user at tap time, so a recycled
        // holder acts on whichever user it was last bound to.
        callButton.setOnClickListener(this::onCallClicked);
        chatButton = itemView.findViewById(R.id.calendarevent_invite_chat);
        chatButton.setOnClickListener(this::onChatClicked);
    }

    public final void onChatClicked(View view)
    {
        // Opens the chat screen with the bound user's entity id.
        ChatActivity.startActivity(context, user.getEntityId());
    }

    public final void onCallClicked(View view)
    {
        if(this.callObserver != null){
            String phoneNumber = this.user.getPhoneNumber();
            // A number with neither a leading plus nor a leading zero gets a plus: "46701234567"
            // becomes "+46701234567", while "0701234567" or "+4670..." pass through unchanged.
            if(!phoneNumber.startsWith("+") && !phoneNumber.startsWith("0")){
                phoneNumber = "+"+phoneNumber;
            }
            this.callObserver.accept(phoneNumber);
        }
    }

    public final void updateChatButtonVisibility()
    {
        if(this.chatButtonVisible) {
            Entity me = SecurityManager.defaultSecurityManager().getUser();
            // A user with no entity id counts as not the signed-in user, so the chat button stays
            // visible.
            boolean isMe = this.user.getEntityId() != null && this.user.getEntityId().equals(me.getEntityId());
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the call
            // button.
            this.chatButton.setVisibility(isMe ? View.INVISIBLE : View.VISIBLE);
        }
        else{
            this.chatButton.setVisibility(View.INVISIBLE);
        }
    }

    public final void updatePhoneLayout(boolean lastPosition)
    {
        // The last row drops the phone layout entirely with GONE; every other row shows it.
        phoneLayout.setVisibility(lastPosition ? View.GONE : View.VISIBLE);
    }

    public final void updateName()
    {
        nameView.setText(this.user.getFullName(WeHuntApplication.getContext()));
    }

    public final void updateCallButtonVisibility()
    {
        if(this.callButtonVisible) {
            Entity me = SecurityManager.defaultSecurityManager().getUser();
            // A null or empty phone number hides the call button, since there is nothing to dial.
            boolean hasPhoneNumber = this.user.getPhoneNumber() != null && this.user.getPhoneNumber().length() > 0;
            boolean isMe = this.user.getEntityId().equals(me.getEntityId());
            this.callButton.setVisibility(hasPhoneNumber && !isMe ? View.VISIBLE : View.GONE);
        }
        else {
            this.callButton.setVisibility(View.GONE);
        }
    }

    public final void updatePicture()
    {
        // The thumbnail is read through a UserWithInformation wrapper; if present Glide loads it
        // circle-cropped, otherwise the default avatar is set, which also replaces any picture
        // left from an earlier bound user.
        UserWithInformation userWithInformation = new UserWithInformation(user);
        if(userWithInformation.getPictureThumbnail() != null){
            Glide.with(this.context)
                    .load(userWithInformation.getPictureThumbnail())
                    .circleCrop()
                    .into(this.pictureView);
        }
        else{
            this.pictureView.setImageResource(R.mipmap.default_avatar_icon);
        }
    }

    public void bind(CalendarEventInvitation member, boolean lastPosition)
    {
        this.invitation = member;
        // The user is looked up synchronously on every bind, from the invitation's invited user
        // id.
        this.user = User.getPublicUserDataForUserId(invitation.getInvitedUserId());

        this.updatePicture();
        this.updateName();
        this.updatePhoneLayout(lastPosition);
        this.updateCallButtonVisibility();
        this.updateChatButtonVisibility();
    }

    /**
     * Reports the invitation currently bound to this holder, not the one bound when the listener
     * was attached.
     */
    public final void removeMember(CalendarEventInviteAdapter.OnRemoveObserver removeObserver, View view) {
        removeObserver.onRemoveMember(this.invitation);
    }

    public void setCallButtonVisible(boolean callButtonVisible)
    {
        this.callButtonVisible = callButtonVisible;
    }

    public void setCallObserver(Consumer<String> callObserver)
    {
        this.callObserver = callObserver;
    }

    public void setChatButtonVisible(boolean chatButtonVisible)
    {
        this.chatButtonVisible = chatButtonVisible;
    }

    /**
     * Only toggles visibility; the click listener is set separately by setRemoveObserver.
     */
    public void setRemovable(boolean removable)
    {
        removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
    }

    public void setRemoveObserver(CalendarEventInviteAdapter.OnRemoveObserver removeObserver) {
        // Replaces any earlier listener, capturing the observer passed on this bind.
        removeButton.setOnClickListener(view -> removeMember(removeObserver, view));
    }
}
