package se.jalbemex.wehunt.animals;

import androidx.appcompat.app.ActionBar;

/**
 * Listener class for category selection, in this case the list of animal categories displayed in drop down 
 * on the action bar (currently just "mammals" and "birds").  
 */
public final class CategoryNavigationListener implements ActionBar.OnNavigationListener {
	public final BrowseHuntableAnimalsActivity activity;
	public CategoryNavigationListener(BrowseHuntableAnimalsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Forwards to the activity's static bridge. The result is ignored, and true is returned so
		// every selection counts as handled.
		BrowseHuntableAnimalsActivity.onNavigationSelected(activity, itemPosition, itemId);
		return true;
	}
}
