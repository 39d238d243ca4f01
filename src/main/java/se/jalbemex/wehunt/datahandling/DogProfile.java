/*
 * Stores a dog profile record of type DogProfile with a name, breed, gender, birthday, colour,
 * picture, parent id and a list of handler user ids. Static helpers draw map marker bitmaps from
 * bitmaps decoded from resources: a ring or rotating base, then a circle filled with the given
 * colour, then a vendor or "selected" overlay. loadAllGPSDeviceConfigurationsForSignedInUser reads
 * every page of profiles filtered on the handler ids property by the signed-in user's entity id.
 * loadImageData works together with doOnExecutionFinished. loadImageData stores the caller's
 * delegate and starts a picture download, and doOnExecutionFinished caches the downloaded file and
 * passes the finish on to that stored delegate.
 */
package se.jalbemex.wehunt.datahandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.utils.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.devices.model.GPSDevice;

public class DogProfile extends HCObject implements NetworkRequestHandlerDelegate
{
    /**
     * Receives the result of loadAllGPSDeviceConfigurationsForSignedInUser; success can deliver an
     * empty list.
     */
    public interface AllDeviceConfigurationsLoadedDelegate
    {
        void deviceConfigurationsLoadedError(Error error);

        void deviceConfigurationsLoadedSuccessfully(List<DogProfile> result);
    }
    
    public static final String DOG_OBJECT_TYPE = "DogProfile";
    
    /**
     * The fallback colour, used for null or unparseable colours and as the default for every type
     * except "hunter" and "other".
     */
    public static final String GPSDEVICE_CONFIGURATION_DEFAULTCOLOR = "#FA6400";
    public static final String GPSDEVICE_CONFIGURATION_TYPE_DOG = "dog";
    public static final String GPSDEVICE_CONFIGURATION_TYPE_HUNTER = "hunter";
    public static final String GPSDEVICE_CONFIGURATION_TYPE_ME = "me";
    public static final String GPSDEVICE_CONFIGURATION_TYPE_OTHER = "other";
    
    public static final String GPSDEVICE_CONFIGURATION_OTHER_COLOR = "#0096C8";
    public static final String PARENTID_PROPERTY = "parentId";
    public static final String NAME_PROPERTY = "name";
    public static final String BREED_PROPERTY = "breed";
    public static final String GENDER_PROPERTY = "gender";
    public static final String BIRTHDAY_PROPERTY = "birthday";
    public static final String COLOR_PROPERTY = "color";
    public static final String PICTURE_PROPERTY = "picture";
    public static final String DOG_HANDLER_USER_IDS_PROPERTY = "dogHandlerUserIds";
    
    /**
     * Index 3 of this list is "#FA6400", so the hunter default picked in getDefaultColorForType
     * equals GPSDEVICE_CONFIGURATION_DEFAULTCOLOR.
     */
    public static final List<String> AVAILABLE_COLORS = ListUtils.<String>unmodifiableListOf("#649696", "#6496C8", "#C85555", "#FA6400", "#FA00C8");
    
    /**
     * These bitmaps are decoded once, when the class is first initialised, through the application
     * context. That context must therefore be available before DogProfile is first used.
     */
    public static final Bitmap CIRCLE_BASE_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_ring);
    public static final Bitmap DEFAULT_DEVICE_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_default);
    public static final Bitmap GARMIN_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_garmin);
    public static final Bitmap TRACKER_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_tracker);
    public static final Bitmap ULTRACOM_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_geocontrol);
    public static final Bitmap BBARK_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_bbark);
    public static final Bitmap SELECTED_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_selected);
    public static final Bitmap ROTATING_BASE_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_dog_rotation_base);
    
    public static final Bitmap HUNTER_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_hunter_default);
    public static final Bitmap OTHER_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_map_epicollect);
    
    public static List<String> getAvailableColors()
    {
        return AVAILABLE_COLORS;
    }
    
    /**
     * For example, "hunter" gives AVAILABLE_COLORS.get(3), which is "#FA6400"; "other" gives
     * "#0096C8"; "dog", "me", null or any other value gives "#FA6400".
     */
    public static String getDefaultColorForType(String type)
    {
        String defaultColor = GPSDEVICE_CONFIGURATION_DEFAULTCOLOR;
        if (GPSDEVICE_CONFIGURATION_TYPE_HUNTER.equals(type))
        {
            defaultColor = AVAILABLE_COLORS.get(3);
        }
        else if(GPSDEVICE_CONFIGURATION_TYPE_OTHER.equals(type))
        {
            defaultColor = GPSDEVICE_CONFIGURATION_OTHER_COLOR;
        }
        
        return defaultColor;
    }
    
    /**
     * Draws a dog marker whose size matches ROTATING_BASE_ICON when rotate is true and
     * CIRCLE_BASE_ICON when it is false. Callers must use the returned bitmap, because bmpToUse is
     * drawn into only when it is non-null, not recycled, mutable and exactly that size; otherwise
     * a new ARGB_8888 bitmap is created.
     */
    public static Bitmap getDogIconForColor(String color, boolean rotate, float degreesToRotate, Bitmap bmpToUse, boolean selected, String vendor)
    {
        // Pixels per dip, used below to inset the coloured circle by 3 dp.
        float density = UIUtils.dipsToPixels(WeHuntApplication.getContext(), 1);
        
        int width;
        int height;
        if (rotate)
        {
            width = ROTATING_BASE_ICON.getWidth();
            height = ROTATING_BASE_ICON.getHeight();
        }
        else
        {
            width = CIRCLE_BASE_ICON.getWidth();
            height = CIRCLE_BASE_ICON.getHeight();
        }
        
        Bitmap resultBitmap;
        if (bmpToUse == null || bmpToUse.isRecycled() || !bmpToUse.isMutable() || bmpToUse.getWidth() != width || bmpToUse.getHeight() != height)
        {
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        else
        {
            resultBitmap = bmpToUse;
            // Clears the reused bitmap so that the previous marker does not show through the new
            // one.
            resultBitmap.eraseColor(Color.TRANSPARENT);
        }
        
        Canvas canvas = new Canvas(resultBitmap);
        
        if (rotate)
        {
            // Centres the ring inside the larger rotating base; a 60x60 base with a 40x40 ring
            // gives an offset of (10, 10). The base is then drawn rotated about the centre of the
            // canvas.
            canvas.drawBitmap(CIRCLE_BASE_ICON,
                    Math.round((ROTATING_BASE_ICON.getWidth() - CIRCLE_BASE_ICON.getWidth()) / 2f),
                    Math.round((ROTATING_BASE_ICON.getHeight() - CIRCLE_BASE_ICON.getHeight()) / 2f), null);
            
            Matrix imageMatrix = new Matrix();
            imageMatrix.postRotate(degreesToRotate, width / 2f, height / 2f);
            canvas.drawBitmap(ROTATING_BASE_ICON, imageMatrix, null);
        }
        else
        {
            canvas.drawBitmap(CIRCLE_BASE_ICON, 0, 0, null);
        }
        
        Paint paint = new Paint();
        
        if (color == null)
        {
            color = GPSDEVICE_CONFIGURATION_DEFAULTCOLOR;
        }

        // Color.parseColor throws IllegalArgumentException for strings it does not recognise, and
        // this falls back to the default colour.
        try
        {
            paint.setColor(Color.parseColor(color));
        }
        catch (IllegalArgumentException e)
        {
            paint.setColor(Color.parseColor(GPSDEVICE_CONFIGURATION_DEFAULTCOLOR));
        }
        
        // The circle radius is half the ring height minus 3 dp; a 40 px ring at density 2 gives 20
        // - 6 = 14 px, centred on the canvas.
        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, (CIRCLE_BASE_ICON.getHeight() / 2f) - (3f * density), paint);
        
        // A null or unrecognised vendor keeps the default icon, and the vendor match is exact and
        // case-sensitive.
        Bitmap vendorBitmap = DEFAULT_DEVICE_ICON;
        if (vendor != null)
        {
            switch (vendor)
            {
                case "ultracom":
                    vendorBitmap = ULTRACOM_ICON;
                    break;
                case "tracker":
                    vendorBitmap = TRACKER_ICON;
                    break;
                case "garmin":
                    vendorBitmap = GARMIN_ICON;
                    break;
                case "bbark":
                    vendorBitmap = BBARK_ICON;
                    break;
            }
        }
        
        if (rotate)
        {
            // The selected overlay replaces the vendor icon. In rotate mode the overlay is centred
            // within the rotating base; otherwise it is drawn at the origin.
            canvas.drawBitmap((selected) ? SELECTED_ICON : vendorBitmap, Math.round((ROTATING_BASE_ICON.getWidth() - ((selected) ? SELECTED_ICON : vendorBitmap).getWidth()) / 2f), Math.round((ROTATING_BASE_ICON.getHeight() - ((selected) ? SELECTED_ICON : vendorBitmap).getHeight()) / 2f), null);
        }
        else
        {
            canvas.drawBitmap((selected) ? SELECTED_ICON : vendorBitmap, 0, 0, null);
        }
        
        return resultBitmap;
    }
    
    /**
     * Only "dog" draws a new marker. "hunter" and "me" both return the shared HUNTER_ICON, and
     * every other type returns OTHER_ICON. For these other types the colour, rotate, bmpToUse,
     * selected and vendor arguments are ignored, and the returned bitmap is the shared static
     * instance.
     */
    public static Bitmap getIconForTypeAndColor(String type, String color, boolean rotate, float degreesToRotate, Bitmap bmpToUse, boolean selected, String vendor)
    {
        if (GPSDEVICE_CONFIGURATION_TYPE_DOG.equals(type))
        {
            return getDogIconForColor(color, rotate, degreesToRotate, bmpToUse, selected, vendor);
        }
        else if (GPSDEVICE_CONFIGURATION_TYPE_HUNTER.equals(type))
        {
            return HUNTER_ICON;
        }
        else if (GPSDEVICE_CONFIGURATION_TYPE_ME.equals(type))
        {
            return HUNTER_ICON;
        }
        return OTHER_ICON;
    }
    
    public static void loadAllGPSDeviceConfigurationsForSignedInUser(final AllDeviceConfigurationsLoadedDelegate delegate)
    {
        Entity entity = SecurityManager.defaultSecurityManager().getUser();
        
        HCQuery<DogProfile> query = new HCQuery<DogProfile>("objects", DOG_OBJECT_TYPE);

        // When no user is signed in, the delegate receives an empty list right away and no query
        // runs.
        if (entity != null)
        {
            query.wherePropertyEqualToValue(DOG_HANDLER_USER_IDS_PROPERTY, entity.getEntityId());
        }
        else
        {
            delegate.deviceConfigurationsLoadedSuccessfully(new ArrayList<DogProfile>());
            return;
        }
        
        // Results from every page are gathered here and delivered only once, after the last page.
        final List<DogProfile> allConfigs = new ArrayList<DogProfile>();
        
        query.executeWithOptions(DogProfile.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (query1, results, loadMore) ->
            {
                if (results != null && !results.isEmpty())
                {
                    allConfigs.addAll(results);
                }
                if (!query1.moreResultsAvailable())
                {
                    delegate.deviceConfigurationsLoadedSuccessfully(allConfigs);
                }
                else
                {
                    loadMore.setLoadMore(true);
                }
            }, (query1, error) ->
            {
                if (delegate != null)
                {
                    delegate.deviceConfigurationsLoadedError(error);
                }
            });
    }
    
    /**
     * Picture file cached by doOnExecutionFinished; loadImageData reuses it while the file still
     * exists.
     */
    private File mImageFile;
    /**
     * Non-null only between the start of a picture download and its doOnExecutionFinished call.
     */
    private LoadFileDataRequestHandler loadFileDataRequestHandler = null;
    /**
     * Set by loadImageData and called when the load finishes.
     */
    private NetworkRequestHandlerDelegate mNetworkRequestHandlerDelegate = null;
    
    public DogProfile()
    {
        super(DOG_OBJECT_TYPE);
    }
    
    /**
     * Copies only the non-null name, picture, gender, breed, birthday and parent id of the source;
     * colour and handler user ids are not copied.
     */
    public DogProfile(DogProfile dogProfile)
    {
        super(DOG_OBJECT_TYPE);

        if (dogProfile != null)
        {
            if (dogProfile.getName() != null) setName(dogProfile.getName());
            if (dogProfile.getPicture() != null) setPicture(dogProfile.getPicture());
            if (dogProfile.getGender() != null) setGender(dogProfile.getGender());
            if (dogProfile.getBreed() != null) setBreed(dogProfile.getBreed());
            if (dogProfile.getBirthDay() != null) setBirthDay(dogProfile.getBirthDay());
            if (dogProfile.getParentId() != null) setParentId(dogProfile.getParentId());
        }
    }
    
    public DogProfile(HCObject dog)
    {
        super(dog, DOG_OBJECT_TYPE);
    }
    
    public DogProfile(JSONObject json)
    {
        super(json);
    }
    
    /*
     * Executed when a NetworkRequestHandler finished executing
     */
    @Override
    @SuppressWarnings("deprecation")
    public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error)
    {
        // The file must be taken from the handler before the handler is cleared; clearing it makes
        // the next load start a new request.
        if (loadFileDataRequestHandler != null)
        {
            mImageFile = loadFileDataRequestHandler.getImageFile();
        }
        loadFileDataRequestHandler = null;
        
        // Call our delegate and pass the result
        mNetworkRequestHandlerDelegate.doOnExecutionFinished(networkRequestHandler, error);
    }
    
    /*
     * Progress on the NetworkRequestHandler
     */
    @Override
    public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values)
    {
        // We are not interested of this event
    }
    
    /**
     * This overload takes a DogProfile, not an Object, so code that calls equals(Object), such as
     * the collections, does not reach it. It compares birthday, breed, gender, parent id and
     * picture, and then defers to super.equals.
     */
    public boolean equals(DogProfile dog)
    {
        if (!Objects.equals(getBirthDay(), dog.getBirthDay())) return false;
        if (!Objects.equals(getBreed(), dog.getBreed())) return false;
        if (!Objects.equals(getGender(), dog.getGender())) return false;
        if (!Objects.equals(getParentId(), dog.getParentId())) return false;
        if (!Objects.equals(getPicture(), dog.getPicture())) return false;
        if (!super.equals(dog)) return false;
        return true;
    }
    
    public Date getBirthDay()
    {
        return getPropertyAsDate(BIRTHDAY_PROPERTY);
    }
    
    public String getBirthDayString()
    {
        // Formats the date as a two-digit day, two-digit month and four-digit year separated by
        // slashes, and only when the birthday property is present.
        if (getPropertyAsString(BIRTHDAY_PROPERTY) != null)
        {
            return new SimpleDateFormat("dd/MM/yyyy").format(getBirthDay());
        }
        return null;
    }
    
    public String getBreed()
    {
        return getPropertyAsString(BREED_PROPERTY);
    }
    
    public String getColor()
    {
        return getPropertyAsString(COLOR_PROPERTY);
    }
    
    public String getGender()
    {
        return getPropertyAsString(GENDER_PROPERTY);
    }
    
    public ArrayList<String> getHandlerUserIds() throws JSONException
    {
        JSONArray jsonArray = (JSONArray) get(DOG_HANDLER_USER_IDS_PROPERTY);
        // Returns null when the property is absent; getString on each element can throw
        // JSONException, which passes to the caller.
        if (jsonArray == null)
        {
            return null;
        }
        ArrayList<String> jsonList = new ArrayList<String>();
        for (int n = 0; n < jsonArray.length(); n++)
        {
            jsonList.add(jsonArray.getString(n));
        }
        return jsonList;
    }
    
    public Bitmap getIcon(GPSDevice deviceConfig)
    {
        // With no device configuration, the vendor is null and the default vendor icon is used;
        // the icon is always unrotated, not selected and drawn into a new bitmap.
        String vendor = (deviceConfig != null) ? deviceConfig.getVendor() : null;
        return getIconForTypeAndColor(GPSDEVICE_CONFIGURATION_TYPE_DOG, getColor(), false, 0, null, false, vendor);
    }
    
    public File getImageFile()
    {
        return mImageFile;
    }
    
    public String getName()
    {
        return getPropertyAsString(NAME_PROPERTY);
    }
    
    public String getParentId()
    {
        return getPropertyAsString(PARENTID_PROPERTY);
    }
    
    public HCFile getPicture()
    {
        JSONObject file = (JSONObject) get(PICTURE_PROPERTY);
        if (file != null)
        {
            return new HCFile(file);
        }
        return null;
    }
    
    @SuppressWarnings("deprecation")
    public void loadImageData(Context context, NetworkRequestHandlerDelegate delegate)
    {
        // The delegate is stored before either branch because both branches end by calling it.
        mNetworkRequestHandlerDelegate = delegate;
        
        // If there is an image file use that
        if ((getImageFile() != null) && (getImageFile().exists()))
        {
            // A cached file that still exists finishes at once, in the same call, with a null
            // handler and a null error.
            mNetworkRequestHandlerDelegate.doOnExecutionFinished(null, null);
        }
        else
        {
            // This object is passed as the handler's delegate, so completion arrives in
            // doOnExecutionFinished, which passes it on.
            loadFileDataRequestHandler = new LoadFileDataRequestHandler(context, this, PICTURE_PROPERTY, this);
            loadFileDataRequestHandler.asyncExecute();
        }
        
    }
    
    public void setBirthDay(Date date)
    {
        setProperty(BIRTHDAY_PROPERTY, date);
    }
    
    public void setBreed(String breed)
    {
        setProperty(BREED_PROPERTY, breed);
    }
    
    public void setColor(String color)
    {
        setProperty(COLOR_PROPERTY, color);
    }
    
    public void setGender(String gender)
    {
        setProperty(GENDER_PROPERTY, gender);
    }
    
    public void setHandlerUserIds(ArrayList<String> handlerList)
    {
        // Wraps the list in a JSONArray, which is the form getHandlerUserIds reads back.
        JSONArray jsonArray = new JSONArray(handlerList);
        setProperty(DOG_HANDLER_USER_IDS_PROPERTY, jsonArray);
    }
    
    public void setName(String name)
    {
        setProperty(NAME_PROPERTY, name);
    }
    
    public void setParentId(String dogFolderEntityId)
    {
        setProperty(PARENTID_PROPERTY, dogFolderEntityId);
    }
    
    public void setPicture(HCFile picture)
    {
        setProperty(PICTURE_PROPERTY, picture);
    }

}
