/*
 * Handles the finish callback of a chat image data load that
 * HuntPoIInfoWindowAdapter.queryChatImages starts for a PoI. When the adapter still shows the same
 * PoI, it displays the loaded file and stores the image on the PoI. When the chat image has no
 * file, it falls back to downloading the PoI's own image.
 */
package se.jalbemex.wehunt.map.components;

import com.briririx.connect.datalayer.messages.ChatImage;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.File;

import se.jalbemex.wehunt.datahandling.pois.PoI;

public class ChatImageFileDelegate implements NetworkRequestHandler.NetworkRequestHandlerDelegate {
    public final HuntPoIInfoWindowAdapter adapter;
    public final PoI poi;
    public final ChatImage chatImage;
    public ChatImageFileDelegate(HuntPoIInfoWindowAdapter adapter, PoI poi, ChatImage chatImage) {
        this.adapter = adapter;
        this.poi = poi;
        this.chatImage = chatImage;
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {}

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error) {
        // The flag is cleared before the PoI check, so a result that gets dropped still lets a
        // later render start a new query.
        adapter.loadingExtraImage = false;

        // This is a reference comparison against the PoI the adapter last queried. A result for a
        // PoI whose window has since changed is ignored.
        if(adapter.poI != poi) {
            return;
        }

        File imageFile = chatImage.getImageFile();
        if(imageFile != null) {
            adapter.displayImageFile(imageFile);

            poi.setExtraImage(chatImage.getImage());
        } else {
            adapter.startImageDownload(poi);
        }
    }
}
