/*
 * Keeps the ordered list of weather pages, each a local-weather, hunt-area or place page, in the
 * disk cache behind a lazily created shared instance. The constructor loads the list, or seeds it
 * with a single local page, then syncs the hunt-area pages with HuntDataManager's groups and
 * subscribes to group changes. Every change goes through setPageData, which copies the list, posts
 * WEATHER_PAGES_CHANGED_NOTIFICATION and saves it. PageDataHolder equality is based only on a key
 * derived from the page type and its data, and the sync logic relies on that to compare and remove
 * pages.
 */
package se.jalbemex.wehunt.newweather.ui;

import com.briririx.connect.utils.DiskCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;

public class WeatherPageManager
{
    public static final String PAGE_KEY = "WeatherPageKey";
    
    public ArrayList<PageDataHolder> pages;
    public static WeatherPageManager sharedInstance;
    
    public static final String WEATHER_PAGES_CHANGED_NOTIFICATION = "WeatherPagesChangedNotification";
    
    /**
     * Serializable so the whole page list can be stored in the disk cache; data holds a hunt area
     * id String or a WeatherPlace, depending on the type.
     */
    public static class PageDataHolder implements Serializable
    {
        private static final long serialVersionUID = 2L;
        
        private final WeatherAdapter.PageType mPageType;
        private final Serializable mData;
        
        public PageDataHolder(WeatherAdapter.PageType pageType, Serializable data)
        {
            mPageType = pageType;
            mData = data;
        }

        public WeatherAdapter.PageType getPageType()
        {
            return mPageType;
        }

        public Serializable getData()
        {
            return mData;
        }
        
        /**
         * Example: a hunt-area page with id "abc" gives "huntAreaWeather_abc", and a place page
         * uses its place id. Any other type, or missing data, gives null.
         */
        public String getKey()
        {
            if(mPageType==WeatherAdapter.PageType.PAGE_TYPE_LOCAL_WEATHER)
            {
                return "localWeather";
            }else if(mPageType==WeatherAdapter.PageType.PAGE_TYPE_HUNTAREA_WEATHER && mData!=null)
            {
                return "huntAreaWeather_" + mData;
            }else if(mPageType==WeatherAdapter.PageType.PAGE_TYPE_PLACE && mData!=null)
            {
                return "place_" + ((WeatherPlace)mData).getPlaceId();
            }
            
            return null;
        }
        
        /**
         * Two holders are equal when their keys match, so separate objects for the same hunt area
         * compare equal, and two keyless holders are also equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(this==obj)
            {
                return true;
            }

            if(obj==null)
            {
                return false;
            }
            
            if(getClass()!=obj.getClass())
            {
                return false;
            }

            PageDataHolder other = (PageDataHolder)obj;
            if(getKey()==null)
            {
                if(other.getKey()!=null)
                {
                    return false;
                }
            }else if(!getKey().equals(other.getKey()))
            {
                return false;
            }

            return true;
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            
            result = prime * result + ((getKey()==null) ? 0 : getKey().hashCode());
            return result;
        }
    }
    
    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized WeatherPageManager instance()
    {
        if(sharedInstance==null)
        {
            sharedInstance = new WeatherPageManager();
        }
        
        return sharedInstance;
    }
    
    /**
     * Constructor
     */
    public WeatherPageManager()
    {
        loadPages();
        
        // With nothing in the cache, the list starts with one local weather page and is saved
        // right away.
        if(pages==null)
        {
            pages = new ArrayList<>();
            pages.add(new PageDataHolder(WeatherAdapter.PageType.PAGE_TYPE_LOCAL_WEATHER, null));
            savePages();
        }
        
        syncHuntAreaPages();
        
        // Subscribes to hunt area group changes, so the pages resync whenever the groups change.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntAreasChangedNotification",new Class[]{NSNotification.class}), "HuntDataManagerHuntAreaGroupsChanged", null);
    }

    public final void loadPages()
    {
        // Unchecked cast of whatever is stored under PAGE_KEY; it is null when nothing is cached.
        pages = (ArrayList<PageDataHolder>)DiskCache.instance().getFromCache(PAGE_KEY, WeHuntApplication.getContext());
    }

    public final void savePages()
    {
        DiskCache.instance().storeInCache(pages, PAGE_KEY, WeHuntApplication.getContext(), null);
    }
    
    /**
     * Checks if this HuntArea has a page
     */
    public final boolean hasHuntAreaPage(String huntAreaId)
    {
        // Linear scan that compares the data of each hunt-area page with the given id.
        for(PageDataHolder page : pages)
        {
            if(page.getPageType()==WeatherAdapter.PageType.PAGE_TYPE_HUNTAREA_WEATHER)
            {
                if(page.getData().equals(huntAreaId))
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Keeps existing pages in order, appends pages for new hunt areas at the end and drops pages
     * whose hunt area is gone. Example: pages [local, A] with groups [A, B] become [local, A, B];
     * with groups [B] they become [local, B]. A null group list removes every hunt-area page.
     */
    public final void syncHuntAreaPages()
    {
        ArrayList<PageDataHolder> newIds = new ArrayList<>(pages);
        List<HuntAreaGroup> huntAreas = HuntDataManager.sharedInstance().getHuntAreaGroups();
        List<String> huntAreaIds = new ArrayList<String>();
        
        if(huntAreas!=null)
        {
            for(HuntAreaGroup huntArea : huntAreas)
            {
                String huntAreaId = huntArea.getEntityId();
                
                huntAreaIds.add(huntAreaId);
                
                if(!hasHuntAreaPage(huntAreaId))
                {
                    PageDataHolder newHuntAreaHolder = new PageDataHolder(WeatherAdapter.PageType.PAGE_TYPE_HUNTAREA_WEATHER, huntAreaId);
                    
                    newIds.add(newHuntAreaHolder);
                }
            }
        }

        for(PageDataHolder page : pages)
        {
            if(page.getPageType()==WeatherAdapter.PageType.PAGE_TYPE_HUNTAREA_WEATHER)
            {
                if(!huntAreaIds.contains(page.getData()))
                {
                    // remove uses the key-based equals and takes out the first matching holder.
                    newIds.remove(page);
                }
            }
        }

        // List equality uses the holders' keys, so an unchanged set in the same order causes no
        // notification or disk write.
        if(!newIds.equals(pages))
        {
            setPageData(newIds);
        }
    }
    
    public List<PageDataHolder> getPageData()
    {
        return pages;
    }
    
    // ---------------------------------------------------------------------

    public void handleHuntAreasChangedNotification(NSNotification n)
    {
        syncHuntAreaPages();
    }
    
    // ---------------------------------------------------------------------
    
    public void setPageData(final List<PageDataHolder> pages)
    {
        // Copies the argument, so later changes to the caller's list do not affect the stored
        // pages.
        this.pages = new ArrayList<>(pages);
        
        NSNotificationCenter.defaultCenter().postNotification(WEATHER_PAGES_CHANGED_NOTIFICATION, this.pages);
        
        savePages();
    }
}
