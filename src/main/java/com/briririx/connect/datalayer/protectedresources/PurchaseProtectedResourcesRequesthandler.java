/*
 * Sends a purchase or purchase-validation request for protected resources as an XML body over POST
 * and, for a plain purchase, parses the reply into resource entities and access tokens. The
 * constructor fixes the provider, ids, receipt and mode, and setUseBalance has to be called before
 * doWork for the balance flag to reach the URL. doWork picks the endpoint, formats
 * buildPurchaseXml into the pattern returned by prepareURLRequest, writes it, and then either
 * parses the body or passes the stream to handleError. Callers read the results through the
 * getters once doWork has returned.
 */
package com.briririx.connect.datalayer.protectedresources;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;

import net.wotonomy.foundation.NSData;

public class PurchaseProtectedResourcesRequesthandler extends NetworkRequestHandler {
    /**
     * Set only by doWork after a successful non-validating purchase, so it stays null in
     * validation mode or after an error.
     */
    public List<AccessToken> accessTokens;
    public List<Entity> protectedResources;
    /**
     * Read only on the purchase path of doWork, where true adds useProductBalance=true to the URL.
     */
    public boolean useBalance;
    public final String resourceProviderName;
    public final List<String> resourceIds;
    public final boolean validatePurchase;
    public final String receipt;

    public PurchaseProtectedResourcesRequesthandler(final String resourceProviderName, final List<String> resourceIds, final String receipt, final boolean validatePurchase, final NetworkRequestHandlerDelegate delegate) {
        super(delegate);
        this.resourceProviderName = resourceProviderName;
        this.resourceIds = resourceIds;
        this.receipt = receipt;
        this.validatePurchase = validatePurchase;
    }
    /**
     * Values are appended as they are; provider "p", ids ["a","b"] and no receipt give
     * <purchase><resourceprovider>p</resourceprovider><resourceid>a</resourceid><resourceid>b</resourceid></purchase>.
     */
    public final String buildPurchaseXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<purchase>");
        builder.append("<resourceprovider>").append(resourceProviderName).append("</resourceprovider>");
        // A null receipt leaves out the receipt element entirely.
        if (receipt != null) {
            final String receiptValue;
            if (receipt.startsWith("testreceipt")) {
                receiptValue = receipt;
            } else {
                receiptValue = receipt;
            }
            // The split appends produce "<![CDATA[" + receipt + "]]>", so markup characters in the
            // receipt are not read as elements.
            builder.append("<receipt>")
                    .append("<").append("![CDATA[" + receiptValue + "]]>").append("</receipt>")
            ;
        }
        // The for-each throws on a null resourceIds, and an empty list yields a purchase with no
        // resourceid elements.
        for (String resourceId : resourceIds) {
            builder.append("<resourceid>").append(resourceId).append("</resourceid>");
        }

        builder.append("</purchase>");

        return builder.toString();
    }

    @Override
    public void doWork() {
        String urlString;

        // Purchases use the ServerUrlUtils base and may take a query flag, while validation uses
        // the UrlBuilder base with no query.
        if (!validatePurchase) {
            StringBuilder urlStringBuilder = new StringBuilder();

            ServerUrlUtils.appendServerUrl(urlStringBuilder, "protectedresources/purchase");
            if (useBalance) {
                urlStringBuilder.append("?useProductBalance=true");
            }

            urlString = urlStringBuilder.toString();
        } else {
            urlString = UrlBuilder.buildUrl(new StringBuilder(), "protectedresources/validatepurchase");
        }
        StringBuffer url = new StringBuffer(urlString);
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection= getConnection(url.toString(), true);
            connection.setRequestMethod("POST");
            // The XML fills argument {0} of the pattern from prepareURLRequest, and the result is
            // encoded as UTF-8 bytes.
            byte[] postData = MessageFormat.format(
                    this.prepareURLRequest(connection),
                    buildPurchaseXml()).getBytes(StandardCharsets.UTF_8);
            // The declared length has to equal the bytes written, so it is taken from the encoded
            // array and not from the string length.
            connection.setFixedLengthStreamingMode(postData.length);

            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                os.write(postData);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // The status is read after the body stream is closed and kept in mResultStatus, which
            // every error branch below reuses.
            mResultStatus = connection.getResponseCode();
            is = getInputStream(connection);
            // A true result means the status was treated as an error, and the body then goes to
            // handleError instead of the parsers.
            boolean errorHandled = handleResponseStatusCode(mResultStatus);
            if (!errorHandled) {
                if (!validatePurchase) {
                    // The body is buffered once because both parsers must read it from the start,
                    // and a single network stream can only be consumed once.
                    final NSData data = new NSData(is, 1024);
                    ProtectedResourceParser parser = new ProtectedResourceParser();
                    protectedResources = parser.parse(new ByteArrayInputStream(data.bytes()));
                    AccessTokenParser accessTokenParser = new AccessTokenParser();
                    accessTokens = accessTokenParser.parse(new ByteArrayInputStream(data.bytes()));
                }
            } else {
                handleError(is, mResultStatus);
            }
        } catch (IOException e) {
            // On an I/O failure the connection's error stream is handed over, and mResultStatus
            // holds whatever value was last stored.
            handleError(connection != null ? connection.getErrorStream() : null, mResultStatus);
        } catch (SearchDataParserException e) {
            // A parse failure is reported with no stream, since the body has already been
            // consumed.
            handleError(null, mResultStatus);
        } finally {
            // Runs on every path, so the stream is closed and the connection released even after
            // an error.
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
    /**
     * Returns the list itself, not a copy.
     */
    public List<Entity> getProtectedResources() {
        return protectedResources;
    }
    public String getReceipt() {
        return receipt;
    }
    public String getResourceProviderNamer() {
        return resourceProviderName;
    }
    public List<String> getResourceIds() {
        return resourceIds;
    }
    public List<AccessToken> getAccessTokens() {
        return accessTokens;
    }
    @Override
    public String getDescription() {
        return "PurchaseProtectedResourcesRequesthandler";
    }

    /**
     * Takes effect only if called before doWork, because the URL is built at the start of that
     * method.
     */
    public void setUseBalance(boolean useBalance) {
        this.useBalance = useBalance;
    }
}
