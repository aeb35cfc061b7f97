/*
 * Sends one HTTP POST with form fields on a background thread and hands the reply text, or an
 * error message, to the app's processReply with the caller's id. Callers set APP and CORE once;
 * for each request they call setId, addValue for each field, then send. The work runs in an
 * AsyncTask started on the UI thread, which also receives the result.
 */
package com.bririmex.core;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ASHttpRequest {

    /**
     * Shared by every request: setId reads APP and send uses CORE, so both must be set first.
     */
    public static ASApp APP = null;
    public static ASCore CORE = null;

    int m_id = 0;

    /**
     * An AsyncTask runs only once, so each ASHttpRequest sends one request.
     */
    ASHttpRequestInt m_req = new ASHttpRequestInt();

    public void setId(int id)
    {
        m_req.setApp(APP,id);
    }

    public void addValue(String name, String value)
    {
        m_req.addValue(name,value);
    }

    public void send(String url)
    {
        try {
            // The task is started on the UI thread, so onPostExecute and processReply run there
            // too.
            CORE.context().runOnUiThread(new Runnable() {

                public void run() {
                    m_req.execute(url);
                }
            });
        }
        catch (Exception e)
        {

        }
    }

    private class ASHttpRequestInt extends AsyncTask<String, Void, String>
    {
        List<NameValuePair> m_nameValuePairs = new ArrayList<NameValuePair>();
        int m_id = 0;
        ASApp m_app = null;

        public void setApp(ASApp app, int id){
            m_id = id;
            m_app = app;
        }

        public void addValue(String name, String value)
        {
            try
            {
                m_nameValuePairs.add(new BasicNameValuePair(name, value));
            }
            catch (Exception e){ }
        }

        protected String doInBackground(String... urls) {

            // Returned as it stands on any exception; a status other than 200 appends the code,
            // e.g. a 404 gives this text plus "\n(HTTP Code 404)".
            String msg = "An error was encountered. Please check your internet connection or try again later.";
            HttpClient hc = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost();
                post.setURI(new URI(urls[0]));

                // With no fields the POST goes out without a body.
                if (m_nameValuePairs.size() > 0)
                    post.setEntity(new UrlEncodedFormEntity(m_nameValuePairs));
                HttpResponse rp = hc.execute(post);

                if (rp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                {
                    msg = EntityUtils.toString(rp.getEntity());
                }
                else
                {
                    msg += "\n(HTTP Code " + rp.getStatusLine().getStatusCode() + ")";
                }
            }
            catch (ClientProtocolException e) {}
            catch (IOException e) {}
            catch(Exception e) {}
            finally { hc.getConnectionManager().shutdown(); }
            return msg;
        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected void onPostExecute(String result) {
            // If setId was never called, m_app is null and the reply is dropped.
            if (m_app != null)
                synchronized(m_app)
                {
                    m_app.processReply(result,m_id);
                }
        }
    }
}
