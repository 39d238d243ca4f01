/*
 * Shows the drives layout as a screen with an up arrow in the action bar. Any options-menu
 * selection, including up, closes it with RESULT_OK, and on destroy it drops every
 * notification-center registration held for this activity.
 */
package se.jalbemex.wehunt.huntdetails.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class HuntDetailsDrivesActivity extends AbstractWeHuntActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huntdetails_drives);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
	
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
    	// Every menu item takes this same path, so entries from the hunt details menu only return
    	// to the caller, which always receives RESULT_OK.
    	setResult(RESULT_OK);
    	this.finish();
    	return true;
    }
}
