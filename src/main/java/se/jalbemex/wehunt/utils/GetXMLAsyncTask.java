/*
 * Fetches the document at the first argument's URL on a background thread, parses it into a DOM
 * Document and hands it to the delegate on the UI thread. Any failure is printed and delivers
 * null, whether it is a missing argument, a bad URL, a connection error or a parse error.
 */
package se.jalbemex.wehunt.utils;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class GetXMLAsyncTask extends AsyncTask<String, String, Document>{

    public AsyncResponse delegate = null;//Call back interface

    public GetXMLAsyncTask(AsyncResponse asyncResponse) {
        delegate = asyncResponse;//Assigning call back interface through constructor
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Document doInBackground(String... args) {
        try {

            String stringUrl = args[0];

            HttpURLConnection urlConnection=null;
            try{
                URL url = new URL(stringUrl);
                // Rebuilding the URL through the multi-argument URI constructor quotes illegal
                // characters, so a space in the path is sent as %20.
                urlConnection = (HttpURLConnection) new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL().openConnection();
                urlConnection.connect();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities where the parser allows turning them off
                try {
                    // If the first call throws, the second is skipped and parsing goes on with the
                    // parser's defaults.
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder db = dbFactory.newDocumentBuilder();
                try (InputStream is = urlConnection.getInputStream()) {
                    Document doc = db.parse(is);

                    if (null != doc) {
                        return doc;
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            } finally {
                // Also runs after the return above, so the connection is released on both success
                // and failure.
                if(urlConnection != null) urlConnection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onPostExecute(Document xml) {

        delegate.processXMLFinish(xml);
    }


    public interface AsyncResponse {
        void processXMLFinish(Document xml);
    }


}
