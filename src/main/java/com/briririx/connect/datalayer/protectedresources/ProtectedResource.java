/*
 * Entity holding a resource id and an access configuration string for one protected resource.
 * entityFromXML parses a stream with ProtectedResourceParser and returns the first resource or
 * null, while toXml writes the matching XML form with the entity id as an id attribute.
 * getEntityType and getEntityDataKeyPaths supply fixed values to the Entity base, and
 * createSaveRequest returns null.
 */
package com.briririx.connect.datalayer.protectedresources;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.SaveEntityNetworkRequestHandler;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ProtectedResource extends Entity
{
    private static final long serialVersionUID = 1L;

    private String        mResourceId;
    private String        mAccessConfiguration;

    @Override
    public Entity entityFromXML(InputStream stream) throws SearchDataParserException
    {
        ProtectedResourceParser parser = new ProtectedResourceParser();
        List<Entity> entities = parser.parse(stream);
        // Only the first parsed resource is returned; any others in the stream are dropped.
        if (entities.size() > 0)
            return entities.get(0);
        return null;
    }

    @Override
    public String getEntityType()
    {
        return "protectedresources";
    }

    @Override
    public List<String> getEntityDataKeyPaths()
    {
        return Collections.singletonList("url");
    }

    public String getAccessConfiguration()
    {
        return mAccessConfiguration;
    }

    public String getResourceId()
    {
        return mResourceId;
    }

    public void setAccessConfiguration(String accessConfiguration)
    {
        mAccessConfiguration = accessConfiguration;
    }

    public void setResourceId(String resourceId)
    {
        mResourceId = resourceId;
    }

    @Override
    public String toXml()
    {
        StringBuffer buffer = new StringBuffer("<protectedresource " );
        // The id attribute is left out when the entity has no id, which gives an opening tag of
        // <protectedresource > for such a resource.
        if (getEntityId() != null)
        {
            buffer.append("id=\"");
            buffer.append(getEntityId());
            buffer.append("\"");
        }
        buffer.append("><resourceid><![CDATA[");
        // Both values are written inside CDATA sections, so characters such as < and & are not
        // escaped; a null value is appended as the text null.
        buffer.append(getResourceId());
        buffer.append("]]></resourceid><accessconfiguration><![CDATA[");
        buffer.append(getAccessConfiguration());
        buffer.append("]]></accessconfiguration>");
        buffer.append("</protectedresource>");
        return buffer.toString();
    }

    @Override
    public SaveEntityNetworkRequestHandler createSaveRequest()
    {
        return null;
    }
}
