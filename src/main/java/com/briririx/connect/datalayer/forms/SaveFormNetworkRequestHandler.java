/*
 * Saves a form to the server and updates the local Form object from the reply. Fields are prepared
 * first. New forms are sent with POST to the forms collection, and persistent ones with PUT to
 * forms/<id>, guarded by If-Match unless overwrites are allowed. On success, a POST reply supplies
 * the server-assigned id and audit fields, and the reply's ETag is stored. The form is then marked
 * clean and persistent. Failures are recorded through mError or handleError. saveForm builds a
 * handler and starts it with asyncExecute.
 */
package com.briririx.connect.datalayer.forms;

import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;

public class SaveFormNetworkRequestHandler extends NetworkRequestHandler {

	/**
	 * Mutated in place by doWork with the id, audit fields, ETag and state returned by the server.
	 */
	public final Form form;

	public SaveFormNetworkRequestHandler(Form form, NetworkRequestHandlerDelegate networkRequestHandlerDelegate) {
		super(networkRequestHandlerDelegate);
		this.form = form;
	}

	public static void saveForm(Form form,
			NetworkRequestHandlerDelegate networkRequestHandlerDelegate) {
		new SaveFormNetworkRequestHandler(form, networkRequestHandlerDelegate)
				.asyncExecute();
	}

	@Override
	public void doWork() {

		try {
			// Runs before any connection is opened, so a preparation failure sends no request and
			// only sets an unknown-error mError.
			prepareFieldsForSave();
		} catch (BriririxConnectException e) {
			mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
			return;
		}

		String path;
		String method;
		// Persistence picks the verb and path: a non-persistent form is created by POST to the
		// collection, and a persistent one is updated by PUT to forms/ followed by its id.
		if (!form.isPersistent()) {
			StringBuilder stringBuilder = new StringBuilder();
			path = UrlBuilder.buildUrl(stringBuilder, "forms");
			method = "POST";
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			ServerUrlUtils.appendServerUrl(stringBuilder, "forms/");
			stringBuilder.append(form.getFormId());

			path = stringBuilder.toString();
			method = "PUT";
		}

		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try {
			connection = getConnection(path, true);
			connection.setRequestMethod(method);

			// Only on an update that must not overwrite, the stored ETag is sent quoted, e.g.
			// stored v7 becomes "v7".
			if (method.equals("PUT") && !form.isAllowsOverwrite()) {
				connection.setRequestProperty("If-Match", "\"" + form.getETag() + "\"");
			}

			// Prepare the body data.
			String body = MessageFormat.format(prepareURLRequest(connection),
					form.toXML());

			// The body is the prepareURLRequest pattern with the form XML substituted for argument
			// {0}, sent as UTF-8 bytes.
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

			OutputStream writeStream = null;
			try {
				writeStream = connection.getOutputStream();
				writeStream.write(bytes);
			} finally {
				// Close failures are ignored so they cannot replace the outcome of the write.
				try {
					if (writeStream != null) {
						writeStream.close();
					}
				} catch (IOException ignored) {
				}
 			}

			// Kept in the field so the catch blocks can pass the status on to handleError.
			mResultStatus = connection.getResponseCode();

			if (!handleResponseStatusCode(mResultStatus)) {
				inputStream = getInputStream(connection);

				if (method.equals("POST")) {
					// Only a POST reply is parsed, and its first form supplies the server-assigned
					// id and created/updated metadata.
					List<Form> tmpForm = new FormsParser().parse(inputStream, form.getFormDescriptor());
					Form forms = (tmpForm != null && tmpForm.size() > 0) ? tmpForm.get(0) : null;
					if (forms != null) {
						form.setFormId(forms.getFormId());
						form.setCreated(forms.getCreated());
						form.setCreatedBy(forms.getCreatedBy());
						form.setUpdated(forms.getUpdated());
						form.setUpdatedBy(forms.getUpdatedBy());
					} else {
						// An empty parse result is tolerated only if the form already has an id;
						// otherwise the work ends with an unknown error before the ETag or state
						// changes.
						if (form.getFormId() == null) {
							mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
							return;
						}
					}
				}

				String etag = connection.getHeaderField("ETag");
				// Drops the first and last characters, so the header "v7" in quotes becomes v7,
				// matching the quoting added for If-Match; a missing header stores null.
				if (etag != null && etag.length() >= 2) {
					etag = etag.substring(1, etag.length() - 1);
				}
				form.setETag(etag);
				form.setDirty(false);
				// Once persistent, the next save of this form takes the PUT path.
				form.setPersistent(true);
			} else {
				handleError(null, mResultStatus);
			}

		} catch (IOException e) {
			handleError(connection.getErrorStream(), mResultStatus);
		} catch (SearchDataParserException e) {
			handleError(null, mResultStatus);
		} finally {
			// Runs on every path, including the early return after a failed POST parse.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public final void prepareFieldsForSave() throws BriririxConnectException {
		if (form.getAllFields() != null) {
			for (FormField field : form.getAllFields()) {
				if (!field.isPreparedForSave()) {
					field.prepareForSave();
				}
			}
		}
	}

	@Override
	public String getDescription() {
		return "SaveFormNetworkRequestHandler";
	}

}
