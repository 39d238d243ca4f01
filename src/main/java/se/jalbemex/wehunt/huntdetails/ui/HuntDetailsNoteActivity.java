/*
 * Shows the note of the active hunt group and keeps it current. onCreate closes the screen unless
 * the active group is a HuntGroup. Otherwise it keeps the group, primes the HuntData cache,
 * subscribes to object-store updates and loads the note. Store updates for that group reload the
 * note, destroy removes the subscription, and any menu selection finishes with RESULT_OK.
 */
package se.jalbemex.wehunt.huntdetails.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.briririx.connect.v2.HCGroup;

import java.util.Collection;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntData;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.ObjectsStore;

public class HuntDetailsNoteActivity extends AbstractWeHuntActivity
{
	/**
	 * Stays null if onCreate closed the screen early, and both loadNote and the update handler
	 * check it.
	 */
	public HuntGroup group = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huntdetails_note);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	HCGroup abstractGroup = HuntDataManager.sharedInstance().getActiveGroup();
    	
    	if(abstractGroup instanceof HuntGroup)
    	{
    		this.group = (HuntGroup)abstractGroup;
    	}
    	else
    	{
    		// Returns before caching or subscribing, so a non-hunt group never registers an
    		// observer.
    		this.finish();
    		return;
    	}
    	
    	ObjectsStore.getInstance().cacheObjects(this.group.getEntityId(), HuntData.class, null);
    	
    	// The subscription is made before the first load, so data arriving afterwards still
    	// refreshes the label.
    	NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
    	this.loadNote();
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.huntdetails, menu);
        return true;
    }
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	/**
	* Called when something in the object store has changed.
	*/
	public void handleObjectsStoreUpdated(NSNotification notification) 
	{
		// Only updates keyed by this group's entity id trigger a reload.
		if(this.group != null && (ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, this.group.getEntityId()) != null))
		{
			this.loadNote();
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
    	setResult(RESULT_OK);
    	this.finish();
    	return true;
    }
    
    public final void loadNote()
    {
    	if(this.group != null)
    	{
    		// Only the first HuntData object is read. If the collection is empty or the note is
    		// null, the label is left unchanged.
    		Collection    objects 	 = ObjectsStore.getInstance().getObjects(this.group.getEntityId(), HuntData.class);
    		
    		if(objects != null && !objects.isEmpty())
        	{
        		HuntData      huntData = (HuntData) objects.iterator().next();
        		TextView      noteLabel = (TextView)findViewById(R.id.huntDetailsNoteLabel);
        		
        		if(huntData != null && huntData.getNote() != null)
        		{
        			noteLabel.setText(huntData.getNote());
        		}
            }    		
    	}
    	else
    	{
    		// Without a group there is nothing to show, so the screen closes.
    		this.finish();
    	}
    }
}
