/*
 * Sends a form query to the server as an XML POST body and keeps the raw response for the caller.
 * FormQuery holds a parent id, a form descriptor, a filter map and a parent-entities flag; it
 * renders them as a formquery document and defines equality over the same four values. doWork
 * opens a connection to the override URL or to the default forms/query endpoint, puts the query
 * XML into the request text from prepareURLRequest and writes it. It then either stores the
 * response body in data or reports the status through handleError. The query is fixed at
 * construction, and data stays null until a response body has been read.
 */
package com.briririx.connect.datalayer.forms;

import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import net.wotonomy.foundation.NSData;

public class QueryFormsNetworkRequestHandler extends NetworkRequestHandler
{
    /**
     * Override endpoint, set by the three-argument constructor. When it is null, doWork builds the
     * default forms/query URL.
     */
    public String url;
    public final FormQuery query;
    /**
     * Response body, set only when handleResponseStatusCode returns false. It is null before
     * doWork runs and after an error.
     */
    public NSData data;
    /**
     * Describes which forms to fetch; its XML becomes the request payload.
     */
    public static class FormQuery
    {
        /**
         * Property/value pairs, each sent as one filter element in the map's iteration order.
         */
        public Map<String, String> filter;
        public FormDescriptor formDescriptor;
        public String parentId;
        public boolean returnParentEntities;

        public Map<String, String> getFilter()
        {
            return filter;
        }

        public FormDescriptor getFormDescriptor()
        {
            return formDescriptor;
        }

        public String getParentId()
        {
            return parentId;
        }

        /**
         * This is passed to the server to tell whether or not
         * it should also return the parent entities of the forms.
         * @param isOwnerFormWireValue true to return the parent entities
         */
        public void setGetParentEntities(boolean isOwnerFormWireValue)
        {
            this.returnParentEntities = isOwnerFormWireValue;
        }

        public boolean isGetParentEntities()
        {
            return this.returnParentEntities;
        }

        public void setFilter(Map<String, String> filter)
        {
            this.filter = filter;
        }

        public void setFormDescriptor(FormDescriptor formDescriptor)
        {
            this.formDescriptor = formDescriptor;
        }

        public void setParentId(String parentId)
        {
            this.parentId = parentId;
        }

        /**
         * For example, parentId p1, descriptor id d, the flag false and filter {status=open} give
         * <formquery><parentid>p1</parentid><formdescriptorid>d</formdescriptorid><returnparententities>false</returnparententities><filter><property>status</property><value>open</value></filter></formquery>.
         * A null parentId or descriptor leaves out its element, and values are appended as they
         * are.
         */
        public String toXML()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<formquery>");

            if(parentId != null)
            {
                sb.append("<parentid>");
                sb.append(parentId);
                sb.append("</parentid>");
            }

            if(formDescriptor != null)
            {
                sb.append("<formdescriptorid>");
                sb.append(formDescriptor.getFormDescriptorId());
                sb.append("</formdescriptorid>");
            }

            
            // This element is always written, so a query that never set the flag sends false.
            sb.append("<returnparententities>");
            sb.append(returnParentEntities ? "true" : "false");
            sb.append("</returnparententities>");

            if(this.filter != null)
            {
                // The iterator is raw, hence the cast; each value is looked up by its key.
                for(Iterator iter = this.filter.keySet().iterator(); iter.hasNext();)
                {
                    String key = (String)iter.next();

                    sb.append("<filter><property>");
                    sb.append(key);
                    sb.append("</property><value>");
                    sb.append(this.filter.get(key));
                    sb.append("</value></filter>");
                }
            }

            sb.append("</formquery>");
            
            return sb.toString();
        }
        /**
         * Compares exactly the four values that hashCode uses, and treats two nulls as equal.
         * Descriptors are compared through FormDescriptor.equals, and the getClass check keeps a
         * subclass instance unequal to a FormQuery.
         */
        @Override
        public boolean equals(Object other)
        {
            if(this == other)
            {
                return true;
            }

            if(other == null)
            {
                return false;
            }

            if(getClass() != other.getClass())
            {
            	return false;
            }
            FormQuery temp = (FormQuery)other;

            if(this.filter == null)
            {
                if(temp.filter != null)
                {
                    return false;
                }
            }
            else if(!this.filter.equals(temp.filter))
            {
            	return false;
            }

            if(this.formDescriptor == null)
            {
                if(temp.formDescriptor != null)
                {
                    return false;
                }
            }
            else if(!this.formDescriptor.equals(temp.formDescriptor))
            {
            	return false;
            }

            if(this.returnParentEntities != temp.returnParentEntities)
            {
            	return false;
            }

            if(this.parentId == null)
            {
                if(temp.parentId != null)
                {
                    return false;
                }
            }
            else if(!this.parentId.equals(temp.parentId))
            {
            	return false;
            }

            return true;
        }

        /**
         * Uses a 31-multiplier scheme with 1231 and 1237 for the flag, as Boolean.hashCode does.
         * With every value null and the flag false, result goes 1, then 31, then 961, then
         * 961*31+1237 = 31028, and finally 31028*31 = 961868.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;

            // Calculate the hash code
            int filterComparison = this.filter == null ? 0 : this.filter.hashCode();

            result = prime * result + (filterComparison);
            filterComparison = this.formDescriptor == null ? 0 : this.formDescriptor.hashCode();
            result = prime * result + filterComparison;
            result = prime * result + (this.returnParentEntities ? 1231 : 1237);
            filterComparison = this.parentId == null ? 0 : this.parentId.hashCode();
            result = prime * result + filterComparison;

            return result;
        }
    }
    @Override
    public void doWork()
    {
        HttpURLConnection connection = null;
        InputStream is = null;

        try
        {
            // A null url means the default endpoint built from the forms/query path.
            String urlString = url != null ? url : UrlBuilder.buildUrl(new StringBuilder(), "forms/query");
            connection = getConnection(urlString, true);
            connection.setRequestMethod("POST");

            // MessageFormat places the query XML at the {0} placeholder of the text that
            // prepareURLRequest returns, so a template without {0} sends no query.
            String urlRequest = prepareURLRequest(connection);
            urlRequest = MessageFormat.format(urlRequest, query.toXML());
            byte[] data = urlRequest.getBytes(StandardCharsets.UTF_8);

            OutputStream os = null;
            try
            {
                    // The body is written before getResponseCode. The stream is closed in finally
                    // even if the write fails, and a failed close is ignored.
                    os = connection.getOutputStream();
                    os.write(data);
            }
            finally
            {
                    try
                    {
                            if(os != null)
                            {
                                    os.close();
                            }
                    }
                    catch(IOException e)
                    {
                    }
            }


            // getResponseCode completes the request and waits for the status, which is kept in the
            // inherited mResultStatus.
            mResultStatus = connection.getResponseCode();
            // A false result here is the only path that reads the body; a true result goes to
            // handleError with no stream.
            if(!handleResponseStatusCode(mResultStatus))
            {
                is = connection.getInputStream();
                this.data = new NSData(is, 1024);
            }
            else
            {
                handleError(null, mResultStatus);
            }
            
        }
        catch(IOException e)
        {
            // An IOException from any step, including getInputStream on an error status, passes
            // the connection's error stream and the last status to handleError.
            handleError(connection.getErrorStream(), mResultStatus);
        }
        finally
        {
            // Cleanup runs on every path: the response stream is closed, ignoring close errors,
            // and the connection is disconnected.
            if(is != null)
            {
                    try
                    {
                            is.close();
                    }
                    catch(IOException e)
                    {
                    }
            }

            if(connection != null)
            {
                connection.disconnect();
            }
        }
    }

    public QueryFormsNetworkRequestHandler(FormQuery query, NetworkRequestHandlerDelegate delegate)
    {
        super(delegate);
        // The query is final, so one handler always sends the same query.
        this.query = query;
    }

    public QueryFormsNetworkRequestHandler(FormQuery query, String urlIn, NetworkRequestHandlerDelegate delegate)
    {
        super(delegate);
        this.query = query;
        this.url = urlIn;
    }

    public FormQuery getQuery()
    {
        return query;
    }

    public NSData getData()
    {
        return this.data;
    }

    @Override
    public String getDescription()
    {
        // A fixed label for this request type.
        return "QueryFormsNetworkRequestHandler";
    }
}
