/*
 * Base for requests that save an entity. After the server replies, subclasses call
 * entitySavedWithServerEntity, which copies the id and audit fields back to the local entity,
 * marks it persistent and clears its dirty flags. prepareURLRequest adds an If-Match header with
 * the entity's etag for PUT requests unless overwrites are allowed.
 */
package com.briririx.connect.datalayer;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.Serializable;
import java.net.HttpURLConnection;

public abstract class SaveEntityNetworkRequestHandler extends NetworkRequestHandler implements Serializable {

    private static final long serialVersionUID = -3360833160635377638L;
    private final Entity mEntity;

    public SaveEntityNetworkRequestHandler(Entity entity, NetworkRequestHandlerDelegate delegate) {
        super(delegate);
        mEntity = entity;
    }

    public abstract String getNewETag();

    public void entitySavedWithServerEntity(Entity serverEntity) {
        // When the server returns no entity but the local entity already has an id, the local
        // values are kept and the save is still treated as successful.
        if (serverEntity != null) {
            mEntity.setEntityId(serverEntity.getEntityId());
            mEntity.setCreated(serverEntity.getCreated());
            mEntity.setCreatedBy(serverEntity.getCreatedBy());
            mEntity.setUpdated(serverEntity.getUpdated());
            mEntity.setUpdatedBy(serverEntity.getUpdatedBy());
        } else {
            /* No server entity and no local entity id: report a server error. */
            if (mEntity.getEntityId() == null) {
                // The error is recorded and the method returns early, so the entity stays
                // non-persistent and dirty.
                mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
                return;
            }
        }

        if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser() != null) {
            // The logged-in user's id overwrites the updatedBy value that was just copied from the
            // server.
            mEntity.setUpdatedBy(com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId());
        }
        mEntity.setPersistent(true);
        mEntity.clearDirtyFlags();
    }

    @Override
    public String prepareURLRequest(HttpURLConnection urlConnection) {
        String authStr = super.prepareURLRequest(urlConnection);
        // The request method must already be set before this runs; otherwise no If-Match header is
        // added.
        if (urlConnection.getRequestMethod().equals("PUT") && !mEntity.isAllowsOverwrite()) {
            /* Using put, so include revision for optimistic locking. */
            urlConnection.setRequestProperty("If-Match", "\"" + mEntity.getETag() + "\"");
        }
        return authStr;
    }
}
