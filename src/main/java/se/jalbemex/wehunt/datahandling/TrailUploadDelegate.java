/*
 * Receives the outcome of the coordinate file upload started by
 * MapTrailDetailsActivity.uploadTrail. On success it attaches the uploaded file to the activity's
 * trail and saves the trail, with options allowing a background start and high network priority.
 * It then logs the creation and closes the screen; any failure clears the trail and shows the
 * error.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFile;
import com.briririx.utils.UIUtils;

import java.util.EnumSet;

import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;

public class TrailUploadDelegate implements NetworkRequestHandler.NetworkRequestHandlerDelegate {
    public final MapTrailDetailsActivity activity;

    public TrailUploadDelegate(MapTrailDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Upload progress is ignored.
     */
    @Override
    public void doOnProgressUpdate(NetworkRequestHandler handler, Float... updates) {

    }

    /**
     * The success flag is not checked; reaching this callback logs the creation to both loggers
     * and finishes the activity.
     */
    private void onTrailSaved(HCEntity savedEntity, boolean success) {
        this.activity.dismissProgressDialog();

        // Log to analytics
        EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Trail, CrudAction.Create));
        EventLogManager.instance().logObjectCreate(this.activity, "map_trail", savedEntity.getEntityId(), true);

        this.activity.finish();
    }

    private void onTrailSaveFailed(HCEntity savedEntity, Error error) {
        // Reset trail to null to make sure it will be saved as a new trail again
        MapTrailDetailsActivity.setTrail(this.activity, null);
        this.activity.dismissProgressDialog();

        String errorMessage = error.getLocalizedErrorDescription(activity);
        UIUtils.showMessage(errorMessage, this.activity);
    }

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
        // A null error means the upload finished, so the handler is the upload handler created in
        // uploadTrail and holds the uploaded file.
        if (error == null) {
            // Assign file to trail
            HCFile trailFile = ((HCFile.UploadFileRequestHandler) handler).getFile();
            MapTrailDetailsActivity.getTrail(this.activity).setCoordinates(trailFile);

            // Save the trail
            this.activity.trail.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                    (savedEntity, success) -> {
                this.onTrailSaved(savedEntity, success);
            }, (saveEntity, error2) -> {
                this.onTrailSaveFailed(saveEntity, error2);
            });
        } else {
            // Upload failures pass a null entity, which onTrailSaveFailed does not use.
            this.onTrailSaveFailed(null, error);
        }
    }
}
