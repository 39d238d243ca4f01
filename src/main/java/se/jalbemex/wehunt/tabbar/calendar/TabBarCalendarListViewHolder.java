/*
 * Base row holder for the calendar tab list. The constructor looks up the row's child views and
 * sends taps on the heading to onHeadingClicked. update() fills the icon, title, banner and action
 * buttons from overridable getters. The defaults are the hunt icon, an empty title, no banner and
 * no actions, and subclasses replace them with values from whatever they were bound to.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class TabBarCalendarListViewHolder extends RecyclerView.ViewHolder {

	public final AbstractWeHuntActivity activity;

	public final ViewGroup actionsContainer;

	public final ImageView iconView;

	public final TextView titleView;

	public final ViewGroup bannerContainer;

	public final TextView bannerView;

	/**
	 * itemView must contain every id looked up here. The heading listener is attached once per
	 * holder and dispatches to whichever subclass override of onHeadingClicked applies.
	 */
	public TabBarCalendarListViewHolder(@NonNull View itemView, AbstractWeHuntActivity activity) {
		super(itemView);

		this.activity = activity;

		ViewGroup heading = itemView.findViewById(R.id.list_item_heading_container);
		heading.setOnClickListener(this::onHeadingClicked);

		actionsContainer = itemView.findViewById(R.id.list_item_actions_container);
		iconView = itemView.findViewById(R.id.list_item_icon);
		titleView = itemView.findViewById(R.id.list_item_title);
		bannerContainer = itemView.findViewById(R.id.list_item_banner_container);
		bannerView = itemView.findViewById(R.id.list_item_banner_text);
	}

	public final void renderActions() {

		LayoutInflater inflater = LayoutInflater.from(activity);

		// Holders are reused across rows, so the old buttons are cleared first. Without this, each
		// update would append another full set of actions.
		actionsContainer.removeAllViews();

		for (Action action : getActions()) {
			// itemView is passed only so the inflated view gets suitable layout params.
			// attachToRoot is false because the view is added to actionsContainer below.
			View view = inflater.inflate(R.layout.list_item_action, (ViewGroup) itemView, false);

			view.setOnClickListener(v -> {
				action.getCallback().onActionClicked();
			});

			TextView actionTitle = view.findViewById(R.id.list_item_action_title);
			actionTitle.setText(action.getTitle());

			TextView actionBadge = view.findViewById(R.id.list_item_action_badge);
			// A null badge hides the badge view entirely (GONE), so it takes no space. Any
			// non-null text, even empty, makes it visible.
			if (action.getBadgeText() != null) {
				actionBadge.setVisibility(View.VISIBLE);
				actionBadge.setText(action.getBadgeText());
			}
			else {
				actionBadge.setVisibility(View.GONE);
			}

			actionsContainer.addView(view);
		}
	}

	public List<Action> getActions() {
		return new ArrayList<>();
	}

	public AbstractWeHuntActivity getActivity() {
		return activity;
	}

	public String getTitle() {
		return "";
	}

	/**
	 * Subclasses must bind their data before calling this, because every getter reads the bound
	 * fields. Each call rebuilds the action views from scratch.
	 */
	public void update() {
		iconView.setImageResource(getIcon());
		titleView.setText(getTitle());
		bannerContainer.setVisibility(getBannerText() != null ? View.VISIBLE : View.GONE);
		// When there is no banner the text is reset to "", so a reused holder never keeps a
		// previous row's banner.
		bannerView.setText(getBannerText() != null ? getBannerText() : "");
		renderActions();
	}

	public String getBannerText() {
		return null;
	}

	public int getIcon() {
		return R.drawable.ic_hunt;
	}

	public void onHeadingClicked(View v) {

	}

	/**
	 * A button description for renderActions: a title, an optional badge text (null means no
	 * badge) and a callback run on tap.
	 */
	public static class Action {

		@FunctionalInterface
		public interface Callback {
			void onActionClicked();
		}

		public String title;

		public String badgeText;

		public Callback callback;

		public Action(String title, Callback callback) {
			this.title = title;
			this.callback = callback;
		}

		public Action(String title, String badgeText, Callback callback) {
			this.title = title;
			this.badgeText = badgeText;
			this.callback = callback;
		}

		public String getBadgeText() {
			return badgeText;
		}

		public Callback getCallback() {
			return callback;
		}

		public String getTitle() {
			return title;
		}
	}
}
