/*
 * Runs a GET request for the first argument's URL through JSONParser on a background thread,
 * returning the parsed result or null after any exception. onPostExecute, on the UI thread, passes
 * that result and the parser's response code to the delegate given to the constructor, which must
 * not be null.
 */
package se.jalbemex.wehunt.utils;

import android.os.AsyncTask;

public class GetJSONAsyncTask extends AsyncTask<String, String, Object>{

    public AsyncResponse delegate = null;//Call back interface

    public JSONParser parser = new JSONParser();

    public GetJSONAsyncTask(AsyncResponse asyncResponse) {
        delegate = asyncResponse;//Assigning call back interface through constructor
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Object doInBackground(String... args) {
        try {

            String url = args[0];

            Object json = null;
            json = parser.makeHttpRequest(url, "GET", null, null);

            if (null != json) {
                return json;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onPostExecute(Object json) {

        delegate.processJSONFinish(json, parser.getResponseCode());
    }


    public interface AsyncResponse {
        void processJSONFinish(Object json, Integer responseCode);
    }


}
