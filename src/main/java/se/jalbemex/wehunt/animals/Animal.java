/*
 * Models one huntable animal (id, category, texts, image URLs and season dates) and fetches its
 * small icon in the background when first asked for it. getIcon starts a LoadAnimalIcon request on
 * the first call without a bitmap. If this animal has no icon URL, it borrows one from a cached
 * animal with the same id in AnimalDataManager. The request reports back through
 * doOnExecutionFinished, which stores the decoded bitmap and posts AnimalIconChangedNotification
 * so views can call getIcon again. Equality and hashing depend only on animalId, so copies of the
 * same animal from different county or day lists match.
 */
package se.jalbemex.wehunt.animals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

import net.wotonomy.foundation.NSData;
import net.wotonomy.foundation.NSNotificationCenter;

public class Animal implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

    /**
     * Category values stored by setCategory for the two server labels it recognises; any other
     * label is kept as received.
     */
    public static final String AnimalCategoryMammal = "mammal";
    public static final String AnimalCategoryBird = "bird";

    /**
     * Posted with this Animal as the notification object once an icon download finishes without
     * error.
     */
    public static final String AnimalIconChangedNotification = "AnimalIconChanged";

    public String animalId;
    public String category;
    public String name;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public Date startDate;
    public Date stopDate;

    /**
     * Stays null until a download succeeds and decodes; getIcon keeps starting new loads while it
     * is null and none is running.
     */
    public Bitmap icon;
    /**
     * True from the start of a request until doOnExecutionFinished, on error as well, so getIcon
     * never runs two downloads for one Animal at once.
     */
    public boolean iconLoading;

    /**
     * The category passes through setCategory so its label is normalised; description and dates
     * stay null because a HuntableAnimal does not supply them here.
     */
    public static Animal animalFromHuntableAnimal(HuntableAnimal ha) {
        Animal animal = new Animal();
        animal.setAnimalId(ha.getAnimalId());
        animal.setName(ha.getName());
        animal.setCategory(ha.getCategory());
        animal.setIconUrl(ha.getPropertyAsString("iconURL"));
        animal.setImageUrl(ha.getPropertyAsString("imageURL"));
        return animal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Animal animal = (Animal) o;

        // Two animals whose ids are both null count as equal, which agrees with hashCode giving 31
        // for either.
        return animalId != null ? animalId.equals(animal.animalId): animal.animalId == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 31; otherwise the id's hash plus 31, so equal ids always give equal
        // hashes.
        return 31 + (animalId != null ? animalId.hashCode() : 0);
    }

    public String getAnimalId() {
        return animalId;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns at once, often null on the first call; the bitmap arrives later, and callers learn
     * of it through AnimalIconChangedNotification.
     */
    public Bitmap getIcon() {
        if (icon == null && !iconLoading) {
            String iconUrlToLoad = iconUrl;

            if (iconUrlToLoad == null) {
                // Use the icon url of a loaded animal with the same id
                Animal thisAnimal = this;
                // Searches every cached list through getLoadedAnimals and matches by id via
                // equals. If nothing matches, no request is made, and each later call searches
                // again.
                for (Animal animal : AnimalDataManager.instance().getLoadedAnimals()) {
                    if (animal.equals(thisAnimal)) {
                        iconUrlToLoad = animal.getIconUrl();
                        break;
                    }
                }
            }

            if (iconUrlToLoad != null) {
                // Set before the request starts, so calls made while it runs return null instead
                // of starting a second download.
                iconLoading = true;
                LoadAnimalIcon loadAnimalIcon = new LoadAnimalIcon(iconUrlToLoad, this);
                loadAnimalIcon.asyncExecute();
            }
        }
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setAnimalId(String animalId) {
        this.animalId = animalId;
    }

    public void setCategory(String category) {
        // Maps the two server category labels to AnimalCategoryBird and AnimalCategoryMammal; null
        // and unknown labels are stored unchanged.
        if ("Fågel".equals(category)) {
            this.category = AnimalCategoryBird;
        } else if ("Däggdjur".equals(category)) {
            this.category = AnimalCategoryMammal;
        } else {
            this.category = category;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    /*       LOAD ANIMAL ICON TASK       */

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... progress) {

    }

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler requestHandler, com.briririx.connect.errorhandling.Error error) {
        // Only icon requests are handled; callbacks from any other handler type are ignored.
        if (requestHandler instanceof LoadAnimalIcon) {
            LoadAnimalIcon loadIcon = (LoadAnimalIcon)requestHandler;
            iconLoading = false;
            if (error == null) {
                // Decoding can still yield null. In that case icon stays null and, with
                // iconLoading cleared, the next getIcon starts a fresh download.
                icon = loadIcon.getIcon();
                NSNotificationCenter.defaultCenter().postNotification(AnimalIconChangedNotification, this);
            }
        }
    }

    /**
     * Downloads the raw icon bytes on a background thread into iconData; they are decoded only
     * when getIcon is called.
     */
    public static class LoadAnimalIcon extends NetworkRequestHandler {

        public NSData iconData;
        public final String iconUrl;

        public LoadAnimalIcon(String url, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.iconUrl = url;
        }

        @Override
        public void doWork() {
            HttpURLConnection connection = null;
            InputStream is = null;

            try {
                connection = getConnection(iconUrl, false);

                connection.setRequestMethod("GET");
                prepareURLRequest(connection);

                connection.setRequestProperty("Accept", "image/jpeg");

                // mResultStatus is kept on the handler. When handleResponseStatusCode flags the
                // status, the error is reported and iconData stays null.
                mResultStatus = connection.getResponseCode();
                if (handleResponseStatusCode(mResultStatus)) {
                    handleError(null, mResultStatus);
                    return;
                }
                is = connection.getInputStream();
                // The whole body is read into memory here, before the finally block closes the
                // stream.
                iconData = new NSData(is, 1024);
            } catch (Exception ex) {
                // Any failure, including a connection that could not be opened, is reported with
                // whatever status code was recorded so far.
                handleError(null, mResultStatus);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public String getDescription() {
            return "LoadAnimalIcon:iconURL=" + iconUrl;
        }

        /**
         * Decodes anew on every call, returning a new Bitmap each time, or null when no data was
         * downloaded or the bytes are not a decodable image.
         */
        public Bitmap getIcon() {
            if (iconData != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inInputShareable = true;
                options.inPurgeable = true;
                return BitmapFactory.decodeByteArray(iconData.bytes(), 0, iconData.length(), options);
            } else {
                return null;
            }
        }
    }
}
