/*
 * Runs a JSON POST through JSONParser on an AsyncTask background thread and hands the parsed
 * object and HTTP status to a callback on the UI thread. execute takes the URL as its first
 * argument. The optional requestBody given at construction is sent as the body with Content-Type
 * application/json.
 */
package se.jalbemex.wehunt.utils;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Background Async Task for sending a post request to backend.
 * REMEMBER THAT YOU NEED THIS PERMISSION: <uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */
public class PostJSONAsyncTask extends AsyncTask<String, String, JSONObject>
{
    /**
     * One parser per task, because onPostExecute reads the status code from the same parser that
     * made the request.
     */
    public JSONParser parser;
    public AsyncResponse delegate = null;
    public JSONObject requestBody = null;

    public PostJSONAsyncTask(AsyncResponse delegate)
    {
        this.parser = new JSONParser();
        this.delegate = delegate;
    }

    public PostJSONAsyncTask(JSONObject requestBody, AsyncResponse delegate)
    {
        this.parser = new JSONParser();
        this.delegate = delegate;
        this.requestBody = requestBody;
    }

    /**
     * Before starting background thread
     */
    @Override
    public void onPreExecute()
    {

    }

    /**
     * Retrieve data in background
     */
    @Override
    public JSONObject doInBackground(String... content)
    {
        try
        {
            // content[0] is the URL. A JSON array response fails the cast to JSONObject and is
            // caught, so the task yields null for arrays as well as for failures.
            JSONObject result = (JSONObject)parser.makeHttpRequest(content[0], "POST", requestBody != null ? requestBody.toString() : null, "application/json");
            if (result != null)
            {
                return result;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *  @param json : JSON data
     */
    @Override
    public void onPostExecute(JSONObject json)
    {
        // delegate must be non-null. json is null on any failure, and the response code (-1 when
        // unavailable) lets the delegate tell an HTTP error from no answer at all.
        delegate.processJSONFinish(json, parser.getResponseCode());
    }


    public interface AsyncResponse
    {
        void processJSONFinish(JSONObject json, Integer responseCode);
    }

}
