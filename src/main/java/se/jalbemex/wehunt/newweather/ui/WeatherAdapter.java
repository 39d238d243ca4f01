package se.jalbemex.wehunt.newweather.ui;

import android.os.Handler;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

import java.lang.ref.WeakReference;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.newweather.LocalWeatherManager;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;

/**
 * Pager adapter with one WeatherSummaryListFragment per entry in WeatherPageManager's page list,
 * in the same order. It also listens for page changes to refresh the visible page, and keeps
 * per-page "time updated" texts for the titles.
 */
public class WeatherAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, WeatherSummaryListFragment.WeatherTimeUpdatedDelegate
{
    /**
     * How long the pager must stay idle before the selected page is refreshed. Each new request
     * cancels the pending one, so only the last one within this window runs.
     */
    public final static long UPDATE_DELAY_MS = 500;
    protected static final String WEATHER_ADAPTER_CACHE_KEY = "WeatherAdapterKey";
    
    /**
     * The different types of pages the adapter can display
     */
    public static enum PageType 
    {
        PAGE_TYPE_LOCAL_WEATHER,
        PAGE_TYPE_HUNTAREA_WEATHER,
        PAGE_TYPE_PLACE;
        
        /**
         * Get a list of all the enum values
         */
        public static PageType[] allValues()
        {
            // Same order as the declaration, so an index into this array equals the constant's
            // ordinal().
            return new PageType[] 
            {
                PAGE_TYPE_LOCAL_WEATHER,
                 PAGE_TYPE_HUNTAREA_WEATHER,
                 PAGE_TYPE_PLACE
            };
        }
    }
    
    /**
     * A reference to the attached ViewPager indicator,
     * since we need to refresh titles on it sometimes
     */
    public WeakReference<TitlePageIndicator> titleIndicator;
    
    /**
     * The current position of the swipe paging
     */
    public int currentPosition = 0;
    
    /**
     * The position of the page last displayed
     */
    public int displayedPosition = 0;
    
    /**
     * Flag indicating if the first page has not been created yet
     */
    public boolean firstPagePending = true;
    
    /**
     * The currently used number of pages
     */
    public int pageCount;
    
    /**
     * Main thread message queue
     */
    public final Handler handler = new Handler();
    
    /**
     * Runnable for handler that updates current weather fragments
     */
    public final Runnable updateRunnable = this::updateCurrentPage;


    /**
     * Contains all the weather fragments and their page number
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>();
    
    /**
     * Contains timeUpdated texts and page number where they are displayed
     */
    public final android.util.SparseArray<String> timeUpdatedTexts = new android.util.SparseArray<>();

    public WeatherAdapter(FragmentManager fm)
    {
        super(fm);
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        // The fragments array only holds pages the pager currently has alive. After this call,
        // updateCurrentPage finds nothing at this position.
        fragments.delete(position);
    }
    
    @Override
    public int getCount()
    {
    	int count = WeatherPageManager.instance().getPageData().size();
    	// pageCount holds the last size seen, so a change in the page list makes the pager reload
    	// its pages.
    	if (count != pageCount)
    	{
    		pageCount = count;
    		notifyDataSetChanged();
    	}
        return count;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Demand the view pager completely recreates all the items in the
        // adapter, to avoid lingering problems with the adapter and contained items getting out of sync
        return POSITION_NONE;
    }
    
    @Override
    public Fragment getItem(int position)
    {
    	WeatherPageManager.PageDataHolder data = WeatherPageManager.instance().getPageData().get(position);
    	
    	WeatherSummaryListFragment page = null;
		// Only the first fragment built at position 0 is created with the update flag.
		// firstPagePending never becomes true again here, so later rebuilds of position 0 pass
		// false.
		if (firstPagePending && position == 0)
		{
			// For the first page, make sure we do an update of the weather when it is created
			page = WeatherSummaryListFragment.newInstance(data, true);
			page.setWeatherTimeUpdatedDelegate(this);
			firstPagePending = false;
		}
		else
		{
			page = WeatherSummaryListFragment.newInstance(data, false);
			page.setWeatherTimeUpdatedDelegate(this);
		}
		// Store the fragment
    	fragments.append(position, page);
        // append falls back to put when the key is not above the largest stored key, so a rebuilt
        // page replaces the old fragment at that position.
        return page;
    }
    
    /**
     * Append the weather page time updated texts to the given string builder if available
     * @param position
     * @param builder
     */
    public final void appendTimeUpdatedText(int position, StringBuilder builder, boolean addPrefixSpace)
    {
    	// Nothing is appended when no text is stored for the position. With addPrefixSpace false,
    	// "Name" and "12:30" give "Name (12:30)". With true it gives "Name 12:30", for use inside
    	// an already open parenthesis.
    	String timeUpdatedText = timeUpdatedTexts.get(position);
    	if (timeUpdatedText != null)
    	{
    		builder.append(" ");
    		if (!addPrefixSpace) builder.append("(");
    		builder.append(timeUpdatedText);
    		if (!addPrefixSpace) builder.append(")");
    	}
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
    	// The position must be a valid index into the page list, otherwise get throws.
    	WeatherPageManager.PageDataHolder data = WeatherPageManager.instance().getPageData().get(position);
    	
    	if (data.getPageType() == PageType.PAGE_TYPE_HUNTAREA_WEATHER)
        {
            // For hunt area pages the data is a hunt area group id, and a group with that id must
            // exist to supply the title.
            StringBuilder builder = new StringBuilder(HuntDataManager.sharedInstance().getHuntAreaGroupWithId((String) data.getData()).getName(WeHuntApplication.getContext()));
            appendTimeUpdatedText(position, builder, false);
            return builder.toString();
        }
        else if (data.getPageType() == PageType.PAGE_TYPE_LOCAL_WEATHER)
        {
            StringBuilder builder = new StringBuilder(LocalWeatherManager.instance().getWeatherName(WeHuntApplication.getContext()));
            // The local weather name must not be empty, since its last character is read. "Home
            // (Town)" becomes "Home (Town 12:30)".
            if (builder.charAt(builder.length() - 1) == ')')
            {
            	// There is a municipality in the parenthesis, remove and reinsert the time update info before it
            	builder.deleteCharAt(builder.length() - 1);
            	appendTimeUpdatedText(position, builder, true);
            	builder.append(")");
            }
            else
            {
            	// No municipality so just append
            	appendTimeUpdatedText(position, builder, false);
            }
            return builder.toString();
        }
        else if (data.getPageType() == PageType.PAGE_TYPE_PLACE)
        {
            WeatherPlace place = (WeatherPlace) data.getData();
            StringBuilder builder = new StringBuilder(place.getName());
            // With a municipality the title is "Place (Town 12:30)". Without one it is "Place
            // (12:30)", or just "Place" when no time text is stored.
            if (place.getMunicipality() != null && place.getMunicipality().length() > 0)
            {
                builder.append(" (");
                builder.append(place.getMunicipality());
                appendTimeUpdatedText(position, builder, true);
                builder.append(")");
            }
            else
            {
            	appendTimeUpdatedText(position, builder, false);
            }
            return builder.toString();
        }
        // An unrecognised page type gets an empty title.
        return "";
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
	    /*
	    	No logic needed, just trying to implement the interface.
	     */
    }
    
    private void requestCurrentPageUpdate()
    {
        // Delay a bit to avoid excessive refreshing while swiping
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, UPDATE_DELAY_MS);
    }

    /**
     * Delete all the weather fragments, time updated texts etc
     */
    public void pagesRearranged() {
        // Cached fragments and texts are keyed by position, so they no longer match once pages
        // move, and both positions restart at the first page.
        this.currentPosition = 0;
        this.displayedPosition = 0;
        this.fragments.clear();
        this.timeUpdatedTexts.clear();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Any scroll state change cancels a pending refresh. The refresh fires only after the
        // pager has stayed idle for UPDATE_DELAY_MS.
        handler.removeCallbacks(updateRunnable);
        // Skip the refresh when the selected page is already the one last refreshed.
        if (state == ViewPager.SCROLL_STATE_IDLE && currentPosition != displayedPosition)
        {
            // We want to update to the current page, but let a short delay pass in case
            // the user is swiping quickly between pages
            requestCurrentPageUpdate();
        }
    }
    
    @Override
    public void onPageSelected(int position)
    {
        // Remember the selected page
        currentPosition = position;
    }
    
    public void setTitlePageIndicator(TitlePageIndicator indicator)
    {
        this.titleIndicator = new WeakReference<>(indicator);
    }

    /**
     * Update the current page with the weather list fragment, call the
     * "refresh page" method on it.
     */
    public void updateCurrentPage()
    {
        // The fragment may be missing if the page was destroyed or the cache cleared. Then nothing
        // is refreshed, but displayedPosition still moves on.
        Fragment fragment = fragments.get(currentPosition);
        if (fragment != null && fragment instanceof WeatherSummaryListFragment){
            ((WeatherSummaryListFragment) fragment).refreshPage();
        }
        displayedPosition = currentPosition;
    }

    @Override
    public void updateTimeUpdated(WeatherPageManager.PageDataHolder pageData, String timeUpdatedText)
    {
    	// Save the displayed text
    	int position = 0;
    	// The position is the index of the matching key in the manager's list, which is the pager
    	// position. An unknown key stores nothing.
    	for (WeatherPageManager.PageDataHolder manPageData : WeatherPageManager.instance().getPageData())
    	{
	    	if (manPageData.getKey().equals(pageData.getKey()))
	    	{
		    	timeUpdatedTexts.put(position, timeUpdatedText);
		    	// The indicator is held weakly. Invalidating it redraws the titles so the new text
		    	// shows.
		    	if (this.titleIndicator != null && this.titleIndicator.get() != null)
		    	{
		    		this.titleIndicator.get().invalidate();
			    }
		    	return;
		    }
            position++;
    	}
    }
}
