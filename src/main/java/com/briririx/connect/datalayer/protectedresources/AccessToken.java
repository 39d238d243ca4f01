/*
 * Holds one access token string together with the id of the resource it was issued for, as filled
 * in by AccessTokenParser, and is serializable with a fixed version id.
 */
package com.briririx.connect.datalayer.protectedresources;

import java.io.Serializable;

public class AccessToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mAccessToken;
    private String mResourceId;

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public String getResourceId()
    {
        return mResourceId;
    }

    public void setAccessToken(String accessToken)
    {
        mAccessToken = accessToken;
    }

    public void setResourceId(String resourceId)
    {
        mResourceId = resourceId;
    }
}
