/*
 * Downloads the purchased protected resources of one resource provider, following paged responses.
 * doWork requests protectedresources with the provider name as a query parameter, parses each page
 * with ProtectedResourceParser, marks every parsed entity persistent and appends those not already
 * in the list. The parser's next-link href becomes the URL of the next request, and the loop stops
 * when a page has none or fails. The list is rebuilt on each doWork call and read through
 * getProtectedResources.
 */
package com.briririx.connect.datalayer.protectedresources;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class GetPurchasedProtectedResourcesRequestHandler extends NetworkRequestHandler
{
    public final String              resourceProviderName;

    /**
     * Null until doWork runs; afterwards it holds the resources from every page fetched, in the
     * order received.
     */
    public ArrayList<ProtectedResource> protectedResources;

    public GetPurchasedProtectedResourcesRequestHandler(String resourceProviderName, NetworkRequestHandlerDelegate delegate)
    {
        super(delegate);

        this.resourceProviderName = resourceProviderName;
    }

    @Override
    public void doWork()
    {
        String baseUrl = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), "protectedresources")).toString();

        StringBuilder parameters = new StringBuilder();
        addParameterToURL("resourceProvider=" + resourceProviderName, parameters);
        baseUrl = baseUrl + parameters.toString();

        // List for holding the retrieved resources
        this.protectedResources = new ArrayList<>();

        // Example: page one returns resources A and B with a next link, page two returns B and C
        // with none; the list ends as A, B, C after two requests, and baseUrl becomes null.
        do
        {
            // by default, no next url
            String nextLinkUrl = null;

            HttpURLConnection currentEntityRequest = null;
            InputStream currenEntityResultStream = null;
            try
            {
                currentEntityRequest = getConnection(baseUrl, false);
                currentEntityRequest.setRequestMethod("GET");

                prepareURLRequest(currentEntityRequest);
                mResultStatus = currentEntityRequest.getResponseCode();

                currenEntityResultStream = getInputStream(currentEntityRequest);

                if (!handleResponseStatusCode(mResultStatus))
                {
                    ProtectedResourceParser protectedResourceParser= new ProtectedResourceParser();
                    List<Entity> entities = protectedResourceParser.parse(currenEntityResultStream);
                    for (Entity entity : entities)
                    {
                        entity.setPersistent(true);
                        // contains uses Entity.equals, so an entity reported on two pages is kept
                        // once; the cast holds because ProtectedResourceParser adds only
                        // ProtectedResource objects.
                        if (!protectedResources.contains(entity))
                            this.protectedResources.add((ProtectedResource) entity);
                    }

                    nextLinkUrl = protectedResourceParser.getNextLinkHref();
                }
                else
                {
                    // On an error status nextLinkUrl stays null, so no later page is requested.
                    handleError(currenEntityResultStream, mResultStatus);

                }
            }
            catch (IOException e)
            {
                handleError(currentEntityRequest.getErrorStream(), mResultStatus);
            }
            catch (SearchDataParserException e)
            {
                handleError(null, mResultStatus);
            }
            finally
            {
                if (currenEntityResultStream != null)
                {
                    try
                    {
                        currenEntityResultStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (currentEntityRequest != null)
                    currentEntityRequest.disconnect();
                // Assigned in finally so every exit path, exceptions included, sets the next URL;
                // after an error it is still null and the loop ends.
                baseUrl = nextLinkUrl;
            }

            // the loop ends when there is no next link to follow
        } while (baseUrl != null);
    }

    @Override
    public String getDescription()
    {
        return "GetPurchasedProtectedResourcesRequestHandler";
    }

    public List<ProtectedResource> getProtectedResources()
    {
        return protectedResources;
    }

    public String getResourceProviderName()
    {
        return this.resourceProviderName;
    }
}
