/*
 * Asks the server which of a provider's resource ids exist and collects the ones it reports as
 * missing. doWork POSTs an XML list of the provider and ids to the verifyresources URL and parses
 * the reply with VerifyProtectedResourcesResultParser into an id-to-boolean map. Every id mapped
 * to false goes into invalidResourceIds, which getInvalidResourceIds exposes once doWork has
 * returned. Failures go to handleError, following the same status and stream handling as the
 * purchase handler.
 */
package com.briririx.connect.datalayer.protectedresources;

import android.annotation.SuppressLint;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerifyProtectedResourcesRequestHandler extends NetworkRequestHandler {
    public final String resourceProviderName;
    public final List<String> resourceIds;
    /**
     * Created once in the constructor and never cleared, so calling doWork again adds to the same
     * set.
     */
    public final HashSet<String> invalidResourceIds;

    public VerifyProtectedResourcesRequestHandler(final String resourceProviderName, final List<String> resourceIds, final NetworkRequestHandlerDelegate delegate) {
        super(delegate);
        this.resourceProviderName = resourceProviderName;
        this.resourceIds = resourceIds;
        invalidResourceIds = new HashSet<>();
    }
    /**
     * %s inserts values unchanged; provider "p" and ids ["x"] give
     * <verifyresources><resourceprovider>p</resourceprovider><resourceid>x</resourceid></verifyresources>.
     */
    private String buildVerifyXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<verifyresources>");
        builder.append(String.format("<resourceprovider>%s</resourceprovider>", resourceProviderName));
        for (String resourceId : resourceIds) {
            builder.append(String.format("<resourceid>%s</resourceid>", resourceId));
        }

        builder.append("</verifyresources>");

        return builder.toString();
    }



    /**
     * Silences the lint warning about calling get while looping over keySet.
     */
    @SuppressLint("INEFFICIENT_KEYSET_ITERATOR")
    @Override
    public void doWork() {
        String urlString = UrlBuilder.buildUrl(new StringBuilder(), "protectedresources/verifyresources");
        StringBuffer url = new StringBuffer(urlString);
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection= getConnection(url.toString(), true);
            connection.setRequestMethod("POST");
            // The XML fills argument {0} of the request pattern before it is encoded as UTF-8.
            byte[] postData = MessageFormat.format(
                    this.prepareURLRequest(connection),
                    buildVerifyXml()).getBytes(StandardCharsets.UTF_8);
            // The streaming length must match the bytes written exactly, so it comes from the
            // encoded array.
            connection.setFixedLengthStreamingMode(postData.length);

            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                os.write(postData);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Stored in mResultStatus so the error branches below can report it.
            mResultStatus = connection.getResponseCode();
            is = getInputStream(connection);
            boolean errorHandled = handleResponseStatusCode(mResultStatus);
            if (!errorHandled) {
                // Only one parser reads the body, so it consumes the stream directly with no
                // buffering.
                VerifyProtectedResourcesResultParser parser = new VerifyProtectedResourcesResultParser();
                final Map<String, Boolean> resultsMap = parser.parse(is);
                // Only ids the server reports as false are collected, so an id left out of the
                // reply is never marked invalid.
                for (String key : resultsMap.keySet()) {
                    // Unboxing is safe here because the parser only stores non-null flags.
                    if (!resultsMap.get(key)) {
                        invalidResourceIds.add(key);
                    }
                }

            } else {
                handleError(is, mResultStatus);
            }
        } catch (IOException e) {
            // On an I/O failure the connection's error stream is passed on with the last stored
            // status.
            handleError(connection != null ? connection.getErrorStream() : null, mResultStatus);
        } catch (SearchDataParserException e) {
            handleError(null, mResultStatus);
        } finally {
            // Runs on every path, releasing the stream and the connection.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    public String getResourceProviderName() {
        return resourceProviderName;
    }
    /**
     * Returns the live set, so later doWork calls change what the caller holds.
     */
    public Set<String> getInvalidResourceIds () {
        return invalidResourceIds;
    }

    @Override
    public String getDescription() {
        return "VerifyProtectedResourcesRequestHandler";
    }
}
