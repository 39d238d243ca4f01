/*
 * Builds a navigation-drawer row that lists map trails, each with a colour swatch, a name and a
 * visibility switch. Trails are gathered from the current user's poly manager and from the active
 * group's poly manager. For a HuntGroup that is the one for its hunt area group id, and otherwise
 * the one for the group's own id. Each switch reads and writes a per-trail show flag in the
 * preferences. The row listens for three notifications and rebuilds the list while its activity
 * lives. For trails the user may manage, tapping the swatch opens an edit/delete menu, and delete
 * runs after a confirmation with a progress dialog.
 */
package se.jalbemex.wehunt.navdrawer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.MapTrailDetailsActivity;
import se.jalbemex.wehunt.datahandling.Trail;
import se.jalbemex.wehunt.map.HuntMapTransferState;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowTrailFilterRow implements UIUtils.BaseDetailsRow
{
	/**
	 * Rebuilt on every populate: the user's trails come first, then the active group's, with no
	 * duplicate check.
	 */
	public final ArrayList<Trail> trails;
	/**
	 * Keyed by trail entity id, so a later trail with the same id replaces the earlier switch in
	 * the map.
	 */
	public final HashMap<String, Switch> trailSwitches;
	/**
	 * Stays null until createDataView runs and is reset to null once the activity is gone, so
	 * notifications only rebuild an existing view.
	 */
	public View dataView;
	/**
	 * The row holds the activity only weakly, so every use goes through get().
	 */
	public final WeakReference<AbstractWeHuntActivity> activity;

	public ShowTrailFilterRow(AbstractWeHuntActivity activity)
	{
		this.activity = new WeakReference(activity);
		this.trailSwitches = new HashMap();
		this.trails = new ArrayList();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// All three notifications go to handleMapTrailsChanged; the selector must match that
		// public method's name and its single NSNotification parameter.
		nc.addObserver(this, new NSSelector("handleMapTrailsChanged", new Class[] {NSNotification.class}), "PolyManagerMapTrailsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMapTrailsChanged", new Class[] {NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMapTrailsChanged", new Class[] {NSNotification.class }), "PolyManagerLoadFinished", null);
	}

	private void populateTrailList(View layout)
	{
		LinearLayout trailContainer = (LinearLayout)layout.findViewById(R.id.trail_container);
		// Containers and caches are cleared first so that repeated rebuilds do not stack rows or
		// keep stale switches.
		trailContainer.removeAllViews();
		this.trails.clear();
		this.trailSwitches.clear();
		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		if (user != null)
		{
			for(Trail trail : HuntDataManager.sharedInstance().getPolyManagerForGroupId(user.getEntityId()).getMapTrails())
			{
				trails.add(trail);
			}
		}

		HCEntity hcEntity = HuntDataManager.sharedInstance().getActiveGroup();
		boolean activeGroupIsMember = false;
		if (hcEntity != null)
		{
			// A HuntGroup's trails and membership come from its hunt area group id; any other
			// entity uses its own entity id.
			if (hcEntity instanceof HuntGroup)
			{
				HuntGroup huntGroup = (HuntGroup) hcEntity;
				for(Trail trail : HuntDataManager.sharedInstance().getPolyManagerForGroupId(huntGroup.getHuntAreaGroupId()).getMapTrails())
				{
					trails.add(trail);
				}
				HuntAreaGroup activeHuntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId());
				activeGroupIsMember = activeHuntAreaGroup != null && activeHuntAreaGroup.isMember();
			}
			else
			{
				for(Trail trail : HuntDataManager.sharedInstance().getPolyManagerForGroupId(hcEntity.getEntityId()).getMapTrails())
				{
					trails.add(trail);
				}
				HuntAreaGroup activeHuntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(hcEntity.getEntityId());
				activeGroupIsMember = activeHuntAreaGroup != null && activeHuntAreaGroup.isMember();
			}
		}
		if (this.trails != null && this.trails.size() > 0)
		{
			LayoutInflater inflater = LayoutInflater.from(layout.getContext());
			for (final Trail trail : this.trails)
			{
				RelativeLayout trail_row = (RelativeLayout)inflater.inflate(R.layout.trail_filter_row, trailContainer, false);
				ImageView trailColor = trail_row.findViewById(R.id.trail_color);
				// The menu is wired only when the trail's parent id equals the user's entity id or
				// the user is a member of the active area group; with no user, only membership
				// counts.
				if ((user == null || !trail.getParentId().equals(user.getEntityId())) && !activeGroupIsMember)
				{
					trailColor.setImageBitmap(null);
				}
				else
				{
					((ImageView)trail_row.findViewById(R.id.trail_color)).setOnClickListener(btn -> showTrailMenu(trail, btn));
				}
				// Any exception while parsing the colour leaves the default background, and the
				// row is still added.
				try
				{
					trailColor.setBackgroundColor(Color.parseColor(trail.getColor()));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				((TextView)trail_row.findViewById(R.id.trail_name_text_view)).setText(trail.getName());
				Switch trailSwitch = ((Switch)trail_row.findViewById(R.id.trail_visible_switch));
				// Defaults to true, so a trail with no stored flag is shown.
				trailSwitch.setChecked(WeHuntPreferences.instance().showObjectWithId(trail.getEntityId(), true));
				// The listener is attached after setChecked, so restoring the stored value does
				// not write it back.
				trailSwitch.setOnCheckedChangeListener((button, flag) -> {
					WeHuntPreferences.instance().setShowObjectWithId(trail.getEntityId(), flag);
				});
				// Kept so that populateDataView can resync each switch with the preferences.
				this.trailSwitches.put(trail.getEntityId(), trailSwitch);
				trailContainer.addView(trail_row);
			}
		}
	}

	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent)
	{
		// The inflated layout must contain the trail_container view that populateTrailList fills.
		this.dataView = inflater.inflate(R.layout.details_trail_filter_with_title, parent, false);
		populateTrailList(dataView);
		return this.dataView;
	}

	private void onDeleteSucceeded(HCEntity entity, boolean succeeded)
	{
		// Both delete callbacks close the progress dialog opened in deleteTrail, but only if the
		// activity still exists.
		final AbstractWeHuntActivity activity = this.activity.get();
		if (activity != null)
		{
			activity.dismissProgressDialog();
		}
	}

	private void onDeleteFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		final AbstractWeHuntActivity activity = this.activity.get();
		if (activity != null)
		{
			activity.dismissProgressDialog();
			UIUtils.showMessage(R.string.TrailDeleteFailed, activity);
		}
	}

	@Override
	public void handleSelection()
	{

	}

	public void handleMapTrailsChanged(NSNotification notification)
	{
		// Once the owning activity is gone this row stops observing and drops its view.
		final AbstractWeHuntActivity activity = this.activity.get();
		if (activity == null || activity.isDestroyed())
		{
			// This call drops every registration made in the constructor.
			NSNotificationCenter.defaultCenter().removeObserver(this);
			dataView = null;
			return;
		}

		if (dataView != null)
		{
			populateTrailList(dataView);
		}
	}

	@Override
	public boolean isCorrectViewType(View convertView)
	{
		boolean result = false;
		if (convertView != null)
		{
			Object tag = convertView.getTag();
			// The tag is a TrailFilterRowHolder only after populateDataView has run on this view.
			result = tag instanceof TrailFilterRowHolder;
		}
		return result;
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	/**
	 * Action menu for a single trail.
	 * @param trail the trail that is clicked on.
	 * @param view the clicked on view.
	 */
	private void showTrailMenu(final Trail trail, View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
		String[] entries = new String[] {
				activity.get().getResources().getString(R.string.EditTrail),
				activity.get().getResources().getString(R.string.Delete)};
		// The menu order sets the index that showTrailActions receives: 0 is edit and 1 is delete.
		builder.setItems(entries, (d, which) -> showTrailActions(trail, d, which));
		Dialog dialog = builder.create();
		try
		{
			// If the window token is no longer valid, the menu is silently not shown.
			dialog.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			// Window not available?
		}
	}

	private void showTrailActions(Trail trail, DialogInterface dialog, int index)
	{
		if (index == 0)
		{
			HuntMapTransferState transferState = HuntMapTransferState.instance();

			HashMap<String, Object> transferObjects = new HashMap<>();
			transferObjects.put("mapTrail", trail);
			// The trail is handed over through the shared transfer state under the key "mapTrail"
			// before the details activity starts.
			transferState.setContextValues(transferObjects);

			Intent intent = new Intent(activity.get(), MapTrailDetailsActivity.class);
			activity.get().startActivity(intent);
		}
		else if (index == 1)
		{
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity.get());
			String[] entries = new String[] {
					activity.get().getResources().getString(R.string.Delete),
					activity.get().getResources().getString(R.string.Cancel)};
			// In the confirmation list, index 0 is Delete and 1 is Cancel; deleteTrail acts only
			// on 0.
			confirmBuilder.setItems(entries, (d, which) -> {
				deleteTrail(trail, d, which);
			});
			Dialog dialog2 = confirmBuilder.create();
			try
			{
				dialog2.show();
			}
			catch (WindowManager.BadTokenException e)
			{
				// Window not available?
			}
		}
	}

	private void deleteTrail(Trail trail, DialogInterface d, int which)
	{
		if (which == 0)
		{
			final AbstractWeHuntActivity activity = this.activity.get();
			// The progress dialog opens before the asynchronous delete; onDeleteSucceeded or
			// onDeleteFailed closes it.
			activity.startProgressDialog(null, activity.getString(R.string.DeletingTrails));
			trail.delete((obj, arg) -> onDeleteSucceeded(obj, arg),
					(obj, arg) -> onDeleteFailed(obj, arg));
		}
	}

	public static class TrailFilterRowHolder
	{
		public TextView titleView;
		public ImageView arrowImage;
		public View trailsContainer;
	}

	@Override
	public void populateDataView(View convertView)
	{
		// The holder is cached on the view tag, so its views are looked up only on the first bind.
		TrailFilterRowHolder holder = (TrailFilterRowHolder)convertView.getTag();
		if (holder == null)
		{
			holder = new TrailFilterRowHolder();
			holder.titleView = convertView.findViewById(R.id.title);
			holder.arrowImage = convertView.findViewById(R.id.expand_collapse_arrow);
			holder.trailsContainer = convertView.findViewById(R.id.trail_container);
			convertView.setTag(holder);
		}

		// The arrow reflects whether the trail container is currently collapsed (GONE) or
		// expanded.
		if (holder.trailsContainer.getVisibility() == View.GONE)
		{
			holder.arrowImage.setImageResource(R.drawable.arrow_right);
		}
		else
		{
			holder.arrowImage.setImageResource(R.drawable.arrow_down);
		}

		// Resets each switch from the stored flag, which picks up changes made since the rows were
		// built.
		for (Trail trail : this.trails)
		{
			Switch toggle = this.trailSwitches.get(trail.getEntityId());
			toggle.setChecked(WeHuntPreferences.instance().showObjectWithId(trail.getEntityId(), true));
		}
	}

	@Override
	public int getViewType()
	{
		return 23;
	}
}
