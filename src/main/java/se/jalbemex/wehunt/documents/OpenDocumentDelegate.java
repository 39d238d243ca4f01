/*
 * Receives the result of a document download and opens the downloaded file in another app that can
 * view its mime type, or shows a message when the download or the hand-off fails.
 */
package se.jalbemex.wehunt.documents;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCObject;
import com.briririx.utils.UIUtils;

import java.io.File;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.Document;

public class OpenDocumentDelegate implements NetworkRequestHandler.NetworkRequestHandlerDelegate
{
	public final DocumentsActivity activity;
	public final Document document;

	public OpenDocumentDelegate(DocumentsActivity activity, Document document) {
		this.activity = activity;
		this.document = document;
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats)
	{

	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error)
	{
		// The progress dialog started before the download is closed first, whatever the outcome.
		this.activity.dismissProgressDialog();
		if (error != null) {
			UIUtils.showMessage(error.getLocalizedErrorDescription(this.activity), this.activity);
		} else {
			try {
				File file = ((HCObject.LoadFileDataRequestHandler)networkRequestHandler).getImageFile();
				// The file is shared as a content URI under the app's file provider authority
				// rather than as a raw file path.
				Uri uri = FileProvider.getUriForFile(activity,"se.jalbemex.wehunt.fileprovider",file);
				String mimeType = document.getContents().getMimeType();
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mimeType);
				// Lets the receiving app read that URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				this.activity.startActivity(intent);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				UIUtils.showMessage(R.string.documents_activity_cannot_open_document, activity);
			}
		}
	}
}
