/*
 * Renders one member row of a hunt report: picture, name, role labels, and chat, call and remove
 * buttons. bind stores the member, looks up the public user data when the member has a user id,
 * and then runs the update methods. Those methods decide each button's visibility from the
 * adapter's flags, from the logged-in user in the default security manager, and from the view
 * model's admin, owner, guest and role checks. Button taps act on the member bound last: chat
 * opens a chat activity, while call and remove hand a phone number or the member to the observers
 * given at construction.
 */
package se.jalbemex.wehunt.huntreports.ui;

import android.content.Context;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;
import se.jalbemex.wehunt.users.UserWithInformation;

public class HuntReportMemberViewHolder extends RecyclerView.ViewHolder {

    public final Context context;
    public final HuntReportViewModel viewModel;

    /**
     * Null for members without a user id, that is unregistered participants; several update
     * methods branch on this.
     */
    public User user;
    public HuntReportMember member;
    public boolean callButtonVisible;
    public boolean chatButtonVisible;
    public boolean removable;

    public final Consumer<String> callObserver;
    public final Consumer<HuntReportMember> removeObserver;

    public final ImageView pictureView;
    public final TextView nameView;
    public final ImageView chatButton;
    public final ImageView callButton;
    public final TextView rolesView;
    public final ImageButton removeButton;

    public HuntReportMemberViewHolder(@NonNull View itemView, Context context, HuntReportViewModel viewModel, Consumer<String> callObserver, Consumer<HuntReportMember> removeObserver) {
        super(itemView);

        this.context = context;
        this.viewModel = viewModel;

        this.callObserver = callObserver;
        this.removeObserver = removeObserver;

        removeButton = itemView.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(this::onRemove);
        pictureView = itemView.findViewById(R.id.picture_view);
        rolesView = itemView.findViewById(R.id.roles_view);
        nameView = itemView.findViewById(R.id.name_view);
        callButton = itemView.findViewById(R.id.call_button);
        callButton.setOnClickListener(this::onCallClicked);
        chatButton = itemView.findViewById(R.id.chat_button);
        chatButton.setOnClickListener(this::onChatClicked);
    }

    private void onChatClicked(View view) {
        // Members without a user id have no chat to open, so the tap does nothing.
        if (member.getUserId() != null) {
            ChatActivity.startActivity(context, member.getUserId());
        }
    }

    private boolean isChatAllowed() {
        Entity loggedInUser = SecurityManager.defaultSecurityManager().getUser();

        // Returns true for members with no user id and for anyone other than the logged-in user.
        if (member.getUserId() == null ||
                !member.getUserId().equals(loggedInUser.getEntityId())) {
            return true;
        }

        return false;
    }

    private void onCallClicked(View view) {
        String phone = user.getPhoneNumber();

        // Numbers that already start with + or 0 are passed on as they are, and any other number
        // gets a leading +. So "4612345" becomes "+4612345", while "012345" stays unchanged.
        if (!phone.startsWith("+") && !phone.startsWith("0")) {
            phone = "+" + phone;
        }

        if (callObserver != null) {
            callObserver.accept(phone);
        }
    }

    private void updateCallButton() {
        if (user == null || !callButtonVisible) {
            callButton.setVisibility(View.GONE);
            return;
        }

        Entity loggedInUser = SecurityManager.defaultSecurityManager().getUser();
        // Here user is non-null, so bind found a user id, and the comparison with the logged-in
        // user's id cannot hit a null member id.
        boolean phoneMissing = user.getPhoneNumber() == null || user.getPhoneNumber().length() <= 0;
        boolean isSelf = member.getUserId().equals(loggedInUser.getEntityId());

        // Shown only when a phone number exists and the row is not the logged-in user.
        callButton.setVisibility(!phoneMissing && !isSelf ? View.VISIBLE : View.GONE);
    }

    private void updatePicture() {
        if (user != null) {
            UserWithInformation userWithPicture = new UserWithInformation(user);

            // When there is no thumbnail, the pending Glide load is cleared first so a recycled
            // row cannot later receive the previous member's picture; then the default icon is
            // set.
            if (userWithPicture.getPictureThumbnail() != null) {
                Glide.with(context)
                        .load(userWithPicture.getPictureThumbnail())
                        .circleCrop()
                        .into(pictureView);
            } else {
                Glide.with(context).clear(pictureView);
                pictureView.setImageResource(R.drawable.user_icon);
            }
        } else {
            Glide.with(context).clear(pictureView);
            pictureView.setImageResource(R.drawable.user_icon);
        }
    }

    private void updateName() {
        nameView.setText(member.getName());
    }

    private void updateChatButton() {
        // Only show the chat button when requested by the holder and when
        // the logged in user is not the same as the hunt participant.
        if (chatButtonVisible) {
            chatButton.setVisibility(isChatAllowed() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // INVISIBLE keeps the button's layout space, unlike the call button, which is removed
            // with GONE.
            chatButton.setVisibility(View.INVISIBLE);
        }
    }

    private void onRemove(View view) {
        if (removeObserver != null) {
            removeObserver.accept(member);
        }
    }

    public final boolean isRemoveAllowed() {
        return false;
    }

    public final boolean isCallAllowed() {
        return false;
    }

    public final boolean isMessageAllowed() {
        return false;
    }

    public final void updateRemoveButton() {
        // For example, an admin sees remove on registered non-admin members and on unregistered
        // ones, but not on other admins; a non-admin sees it only on their own row.
        if (removable) {
            if (viewModel.isAdmin()) {
                // Restrict (or allow) removal from the admins perspective
                if (member.getUserId() != null) {
                    removeButton.setVisibility(!viewModel.isAdmin(member.getUserId()) ? View.VISIBLE : View.GONE);
                } else {
                    // Unregistered user
                    removeButton.setVisibility(View.VISIBLE);
                }
            } else  {
                // Restrict (or allow) removal from the individual (non-admin) perspective
                if (member.getUserId() != null) {
                    Entity loggedInUser = SecurityManager.defaultSecurityManager().getUser();
                    removeButton.setVisibility(member.getUserId().equals(loggedInUser.getEntityId()) ? View.VISIBLE : View.GONE);
                } else {
                    removeButton.setVisibility(View.GONE);
                }
            }
        } else {
            removeButton.setVisibility(View.GONE);
        }
    }

    public final void updateRoles() {
        // Labels are added in a fixed order (admin for owners, then hunt leader, after-search
        // handler and guest) and joined with a comma and a space. A member who is both owner and
        // guest shows the admin label followed by the guest label.
        boolean ownerVisible = viewModel.isOwner(member.getUserId());
        boolean guestVisible = viewModel.isGuest(member.getUserId());
        boolean huntLeaderVisible = viewModel.isHuntLeader(member.getUserId());
        boolean afterSearchHandlerVisible = viewModel.isAfterSearch(member.getUserId());

        // Create a list of visible labels
        List<String> labels = new ArrayList<>();
        if (ownerVisible) {
            labels.add(context.getString(R.string.admin));
        }

        if (huntLeaderVisible) {
            labels.add(context.getString(R.string.huntreport_participant_role_hunt_leader));
        }

        if (afterSearchHandlerVisible) {
            labels.add(context.getString(R.string.huntreport_participant_role_after_search_handler));
        }

        if (guestVisible) {
            labels.add(context.getString(R.string.guest));
        }

        // Update the roles text label
        if (labels.size() > 0) {
            rolesView.setVisibility(View.VISIBLE);
            rolesView.setText(TextUtils.join(", ", labels));
        } else {
            rolesView.setVisibility(View.GONE);
        }
    }

    public void bind(HuntReport report, HuntReportMember member) {
        this.member = member;
        // Looks up the public user data again on every bind, so a recycled row never keeps the
        // previous member's user.
        this.user = member.getUserId() != null ? User.getPublicUserDataForUserId(this.member.getUserId()) : null;

        // Every update needs member and user set above, and updateCallButton also needs the flags
        // the adapter set before calling bind.
        updatePicture();
        updateName();
        updateChatButton();
        updateCallButton();
        updateRemoveButton();
        updateRoles();
    }

    public void setCallButtonVisible(boolean visible) {
        this.callButtonVisible = visible;
    }

    public void setChatButtonVisible(boolean visible) {
        this.chatButtonVisible = visible;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }
}
