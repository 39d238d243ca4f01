/*
 * Lists the members of a hunt report, creating HuntReportMemberViewHolder rows and binding each
 * one to the shared report and its member. The adapter holds the display flags for the call, chat
 * and remove buttons, and it pushes them into every holder on each bind. It also holds the call
 * and remove observers, which it hands to holders only when they are created. Observers must
 * therefore be set before the list first builds rows, while a change to a flag or to the report
 * takes effect on the next bind.
 */
package se.jalbemex.wehunt.huntreports.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;

public class HuntReportMemberAdapter extends RecyclerView.Adapter<HuntReportMemberViewHolder> {

    public final Context context;
    public final HuntReportViewModel viewModel;

    public List<HuntReportMember> members;
    public HuntReport report;

    public boolean callButtonVisible;
    public boolean chatButtonVisible;
    public boolean removable;

    public Consumer<String> callObserver;
    public Consumer<HuntReportMember> removeObserver;

    public HuntReportMemberAdapter(@NonNull Context context, @NonNull HuntReportViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
        this.members = new ArrayList<>();

        // By default rows show call and chat buttons but no remove button.
        this.callButtonVisible = true;
        this.chatButtonVisible = true;
        this.removable = false;
    }

    @NonNull
    @Override
    public HuntReportMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hunt_report_member_item, parent, false);
        return new HuntReportMemberViewHolder(view, context, viewModel, callObserver, removeObserver);
    }

    @Override
    public void onBindViewHolder(@NonNull HuntReportMemberViewHolder holder, int position) {
        holder.setRemovable(removable);
        holder.setCallButtonVisible(callButtonVisible);
        holder.setChatButtonVisible(chatButtonVisible);
        // The flags are applied before bind because bind's update methods read them.
        holder.bind(report, members.get(position));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Only this setter triggers a redraw; setHuntReport and the flag setters wait for it or for
     * another notify call.
     */
    public void setMembers(List<HuntReportMember> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public void setHuntReport(HuntReport report) {
        this.report = report;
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

    /**
     * Holders capture this at creation, so a later change does not reach rows that already exist.
     */
    public void setCallObserver(Consumer<String> callObserver) {
        this.callObserver = callObserver;
    }

    public void setRemoveObserver(Consumer<HuntReportMember> removeObserver) {
        this.removeObserver = removeObserver;
    }
}
