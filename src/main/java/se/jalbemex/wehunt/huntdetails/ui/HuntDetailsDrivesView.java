/*
 * Lists the drives of a hunt group, and for each drive the members who have an assigned point of
 * interest. populateDrives reads states, drives and member assignments from ObjectsStore under the
 * group's entity id, and areas under its hunt area group id. It sorts the drives and builds one
 * row per drive, with a nested row per assigned member. Attaching to a window registers the view
 * as a lifecycle observer, and the owner's create event then subscribes four notification
 * handlers. Each handler re-renders only while the active group is a HuntGroup, and the owner's
 * destroy event removes the subscriptions.
 */
package se.jalbemex.wehunt.huntdetails.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.briririx.connect.datalayer.users.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.Area;
import se.jalbemex.wehunt.datahandling.HuntData;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntDrive;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.HuntMemberAssignment;
import se.jalbemex.wehunt.datahandling.HuntState;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.pois.CustomPoIType;
import se.jalbemex.wehunt.datahandling.pois.HuntAreaPoI;
import se.jalbemex.wehunt.datahandling.pois.PoI;

/**
 * This class populates the drives view by going thru the group members, looking for those that is part of assignments for
 * a hunt drive. 
 * 
 * It renders the hunt drives with the hunt members and their icon as tactic and their assigned poi name.
 * 
 * If the hunt drive has an area it is also displayed.
 */
public class HuntDetailsDrivesView extends LinearLayout implements DefaultLifecycleObserver {
	/**
	 * The outer section is hidden while rows are rebuilt and shown once they are in place.
	 * drivesList holds one inflated row per drive and is emptied on every populateDrives call.
	 */
	public final LinearLayout          drivesSection;
	public final LinearLayout          drivesList;
	
	/**
	 * Inflates the layout into this view itself, so both lookups below need those ids to exist in
	 * view_huntdetails_drives.
	 */
	public HuntDetailsDrivesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.view_huntdetails_drives, this);
        this.drivesSection       = (LinearLayout)findViewById(R.id.huntDetailsDrivesSection);
        this.drivesList          = (LinearLayout)findViewById(R.id.huntDetailsDrivesList);
    }
	
	/**
	 * A null group does nothing and leaves the current rows as they are. Any other call rebuilds
	 * everything from the store. A null drives collection leaves the section hidden, while an
	 * empty one shows it with no rows.
	 */
	public final void populateDrives(HuntGroup huntGroup)
	{
		if(huntGroup != null)
		{
			Collection       huntStates       = ObjectsStore.getInstance().getObjects(huntGroup.getEntityId(), HuntState.class);
			Collection       drives           = ObjectsStore.getInstance().getObjects(huntGroup.getEntityId(), HuntDrive.class);
			Collection       memberLinks      = ObjectsStore.getInstance().getObjects(huntGroup.getEntityId(), HuntMemberAssignment.class);
			Collection       areas            = ObjectsStore.getInstance().getObjects(huntGroup.getHuntAreaGroupId(), Area.class);
			// Hiding and clearing come before any data checks, so rows from a previously shown
			// group never stay visible.
			this.drivesSection.setVisibility(GONE);
			this.drivesList.removeAllViews();
			
			if(huntStates != null && huntStates.size() > 0)
			{
				HuntState huntState = (HuntState) huntStates.iterator().next();
				if(huntState != null)
				{
					huntState.getActiveHuntDrive();
				}
			}
			// Return if there are no drives at all!
			//
			if(drives == null)
			{
				return;
			}
			
			// Sort drives by order!
			List<Object> sortedDrives = new ArrayList<Object>();
			sortedDrives.addAll(drives);
			// The store returns a plain Collection, so the drives are copied into a list before
			// sorting by getSortOrder.
			Collections.sort(sortedDrives, Comparator.comparing(e -> ((HuntDrive)e).getSortOrder()));
			
			// Labels use the 1-based position after sorting, not the sort order value. Sort orders
			// 10 and 20 give the labels "<DrivePushLabel> 1" and "<DrivePushLabel> 2".
			int pos = 0;
			for(Object driveObject : sortedDrives)
			{
				HuntDrive drive = (HuntDrive)driveObject;
				pos++;
				
				// Add a row for the drive to the list
				//
				View driveRow = inflate(getContext(), R.layout.theme_huntdetails_drivelist_item, null);
				LinearLayout drivesListContainer    = (LinearLayout)driveRow.findViewById(R.id.huntDetailsDrivesListContainer);
				TextView drivesName                 = (TextView)driveRow.findViewById(R.id.huntDetailsRowDrivesName);
				TextView drivesAreaName             = (TextView)driveRow.findViewById(R.id.huntDetailsRowDrivesAreaName);
				
				// Every area is scanned, so if several match, the last one's name is shown. If
				// none matches, the area label keeps its layout default.
				if(drive.getAreaId() != null && areas != null)
				{					
					for(Object areaObject : areas)
					{
						Area currentArea = (Area)areaObject;
						if(drive.getAreaId().equals(currentArea.getEntityId()))
						{
							drivesAreaName.setText(currentArea.getName());
							drivesAreaName.setVisibility(VISIBLE);
						}
					}
				}
				
				String pushText = String.format("%s %d", getResources().getString(R.string.DrivePushLabel), pos);
				drivesName.setText(pushText);
				
				// List the members for this drive.
				//
				for(Object memberLinkObject : memberLinks != null ? memberLinks : Collections.emptyList())
				{
					HuntMemberAssignment memberLink = (HuntMemberAssignment)memberLinkObject;	
					// The assignment must point at this drive, and its member must still belong to
					// the group. Assignments of former members are skipped.
					if((memberLink.getHuntDriveId().equals(drive.getEntityId())) && huntGroup.isMember(memberLink.getMemberId()))
					{		
						// If this member has an assigned poi, then render it!
						//
						if(memberLink.getPoiId() != null)
						{
							LinearLayout dataRow             		= (LinearLayout)inflate(getContext(), R.layout.theme_ktrbox_attachment_row, null);
							ImageView    leftIcon            		= (ImageView)dataRow.findViewById(R.id.imageViewLeftIcon);
							TextView     attachmentTitle     		= (TextView)dataRow.findViewById(R.id.labelAttachmentTitle);
							TextView     attachmentSubTitle  		= (TextView)dataRow.findViewById(R.id.labelAttachmentSubTitle);
							LinearLayout poiRow             		= (LinearLayout)dataRow.findViewById(R.id.layoutRightIconPoi);
							ImageView    rightIcon           		= (ImageView)dataRow.findViewById(R.id.imageViewRightIcon);
							TextView     attachedTitle       		= (TextView)dataRow.findViewById(R.id.labelAttachedPoiTitle);
							
							// The shared attachment row layout is reused here, so its left icon
							// and subtitle are hidden.
							leftIcon.setVisibility(GONE);
							attachmentSubTitle.setVisibility(GONE);
							
							// If public user data has not loaded yet, the title stays blank. The
							// PublicUserDataLoaded handler rebuilds the rows once it arrives.
							User   nowUser   = User.getPublicUserDataForUserId(memberLink.getMemberId());
							
							if(nowUser != null)
							{
								attachmentTitle.setText(nowUser.getFullName(getContext()));
							}
																						
							// Set title and icon for related poi if it's added.
							//
							String poiId = memberLink.getPoiId();
							
							if(poiId != null)
							{
								poiRow.setVisibility(VISIBLE);
								// Points of interest come from the hunt area group's manager and
								// are fetched again for each member row.
								List<PoI>            drivePois        = HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntGroup.getHuntAreaGroupId()).getPoIs();
								
								for(PoI currentPoI : drivePois)
								{
									// Only a HuntAreaPoI with the assigned id fills in the icon
									// and title. Without a match, poiRow is still visible but
									// keeps its layout defaults.
									if(currentPoI instanceof HuntAreaPoI && currentPoI.getEntityId().equals(poiId))
									{
										// Custom types render a bitmap for this particular PoI at
										// scale 1.0. Other types supply a drawable from the type
										// itself.
										if(currentPoI.getPoIType().equals(CustomPoIType.type()))
										{
											rightIcon.setImageBitmap(((CustomPoIType) CustomPoIType.type()).getIconBitmap(currentPoI, 1.0));
										}
										else
										{
											rightIcon.setImageDrawable(currentPoI.getPoIType().getDrawable(getContext()));
										}
										rightIcon.setVisibility(VISIBLE);								
										attachedTitle.setText(currentPoI.getName());
										attachedTitle.setVisibility(VISIBLE);
									}
								}
							}
							drivesListContainer.addView(dataRow);
						}
					}
				}
				drivesList.addView(driveRow);
			}
			this.drivesSection.setVisibility(VISIBLE);
		}
	}

	/**
	 * Called when the active group has changed in HuntData. If the active group is not a
	 * hunt group the view will be hidden.
	 */
	public void handleActiveGroupChangedNotification(NSNotification notification)
	{
		// Also called with null from onCreate to render right away. The notification argument is
		// never read.
		if(HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
		{
			// Update caches!
			//
			ObjectsStore.getInstance().cacheObjects(HuntDataManager.sharedInstance().getActiveGroup().getEntityId(), HuntState.class, null);
			// HuntData is cached here although populateDrives does not read it. The other four
			// keys match what populateDrives reads.
			ObjectsStore.getInstance().cacheObjects(HuntDataManager.sharedInstance().getActiveGroup().getEntityId(), HuntData.class, null);
			ObjectsStore.getInstance().cacheObjects(HuntDataManager.sharedInstance().getActiveGroup().getEntityId(), HuntDrive.class, null);
			ObjectsStore.getInstance().cacheObjects(HuntDataManager.sharedInstance().getActiveGroup().getEntityId(), HuntMemberAssignment.class, null);
			ObjectsStore.getInstance().cacheObjects(((HuntGroup)HuntDataManager.sharedInstance().getActiveGroup()).getHuntAreaGroupId(), Area.class, null);
			
			populateDrives((HuntGroup)HuntDataManager.sharedInstance().getActiveGroup());
		}
		else
		{
			// Active group is not of group, then don't show this view!
			//
			this.drivesSection.setVisibility(GONE);
		}
	}
	
	/**
	* Called when members of the group has changed.
	*/
	public void handleGroupMembersChangedNotification(NSNotification notification)
	{
		// The caches are not refreshed here; it only re-renders from what the store already holds.
		if(HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
		{
			populateDrives((HuntGroup) HuntDataManager.sharedInstance().getActiveGroup());
		}
	}
	
	/**
	* Called when something in the object store has changed.
	*/
	public void handleObjectsStoreUpdated(NSNotification notification) 
	{
		if(HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
		{
			HuntGroup activeGroupAsHunt = (HuntGroup)HuntDataManager.sharedInstance().getActiveGroup();
			
			// Re-renders only when the update concerns one of the two keys populateDrives reads,
			// the group's entity id or its hunt area group id. Updates for other groups are
			// ignored.
			if(ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, activeGroupAsHunt.getEntityId()) != null || ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, activeGroupAsHunt.getHuntAreaGroupId()) != null)
			{
				populateDrives(activeGroupAsHunt);
			}
		}
	}
	
	/**
	* Called when public user data has loaded and view need to be voided.
	*/
	public void handleUserPublicDataLoadedNotification(NSNotification notification)
	{
		if(HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
		{
			populateDrives((HuntGroup) HuntDataManager.sharedInstance().getActiveGroup());
		}
	}

	@Override
	public void onAttachedToWindow()
	{
	    super.onAttachedToWindow();
	    // The androidx Lifecycle brings a newly added observer up to the owner's current state, so
	    // onCreate below runs at once if the owner is already created.
	    ViewTreeLifecycleOwner.get(this).getLifecycle().addObserver(this);
	}

	/**
	 * Subscribes the handlers, then renders once through the active-group handler so the view
	 * fills in without waiting for a notification.
	 */
	@Override
	public void onCreate(@NonNull LifecycleOwner owner)
	{	
		// Handlers are looked up by name with a single NSNotification parameter, so each selector
		// string must match a public method here exactly. Renaming a handler requires changing its
		// string too.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPublicDataLoadedNotification", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupMembersChangedNotification", new Class[]{NSNotification.class}), "HCGroupMembersChanged", null);
		// Populate data right away if possible!
		//
		handleActiveGroupChangedNotification(null);
	}
	
	/**
	 * This removes every notification registration of this view in one call, matching the four
	 * added in onCreate.
	 */
	@Override
	public void onDestroy(@NonNull LifecycleOwner owner)
	{
		// Remove all observers!
		//
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
}
