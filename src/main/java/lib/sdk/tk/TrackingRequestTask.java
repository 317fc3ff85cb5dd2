/*
 * Posts a tracking record in the background to the domain supplied by Tracking. setData must be
 * called before execute. sendRequest turns the Bundle into a JSON object, adds the app id, a
 * timestamp in seconds and an MD5 token, and posts them as a form body to a path chosen by
 * requestType. The response body, or "" on any failure, reaches handleResponse on the main thread,
 * which only logs it; subclasses can override doRequest or handleResponse.
 */
package lib.sdk.tk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingRequestTask extends AsyncTask
{
    /**
     * Event fields to send. If this is null, sendRequest fails inside its try block and returns
     * "".
     */
    Bundle data;

    /**
     * The values 1, 2 and 3 select the receiver/, activity/ and inappEvent/ paths. Any other value
     * leaves the URL empty, so the post fails and "" is returned.
     */
    int requestType = 0;// check type.

    public TrackingRequestTask()
    {
        requestType = 0;
    }
    
    public TrackingRequestTask(int type)
    {
        requestType = type;
    }
    
    private String sendRequest()
    {
        try
        {
            
            String url = "";// request url
            
            if (requestType == 1)
            { // request url when trackingreceiver.
                url = Tracking.instance().getTrackingDomain() + "receiver/?";
            }
            else if (requestType == 2)// request url when trackingActivity.
            {
                url = Tracking.instance().getTrackingDomain() + "activity/?";
            }else if (requestType == 3)// request url when trackingInAppEvent.
            {
                url = Tracking.instance().getTrackingDomain() + "inappEvent/?";
            }
            
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            // put parry like [key, value] to jObj object
            JSONObject jObj = new JSONObject();

            // Only String values are read: Bundle.getString yields null for other types, and
            // JSONObject.put with null leaves the key out.
            for (String key : data.keySet())
            {
                String val = data.getString(key);
                try
                {
                    jObj.put(key, val);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
            // put app id into request

            params.add(new BasicNameValuePair("app", Tracking.sApp));
            // The appended query text is only logged. The request still goes to the bare path URL
            // given to HttpPost, with the fields carried in the form body.
            url += "app=" + Tracking.sApp;

            // put data into request
            params.add(new BasicNameValuePair("data", jObj.toString()));
            url += "&data=" + jObj.toString();

            // put request time into request.
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            // The time is in whole seconds, so 12345678 ms gives "12345".
            params.add(new BasicNameValuePair("requestTime", time));

            url += "&requestTime=" + time;

            // put token id into request. token - md5(app,data,requestTime, secretKey)
            String token = md5(Tracking.sApp + jObj.toString() + time + Tracking.sSecretKey);
            params.add(new BasicNameValuePair("token", token));
            
            url += "&token=" + token;

            Log.debug("url=" + url);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            
            HttpResponse httpResponse = httpClient.execute(httpPost);

            HttpEntity httpEntity = httpResponse.getEntity();

            // A response without an entity falls through to the "" return.
            if (httpEntity != null)
            {
                String responseString = EntityUtils.toString(httpEntity);

                Log.debug("code = " + String.valueOf(httpResponse.getStatusLine().getStatusCode()));

                return responseString;
            }
        }
        catch (Exception e)
        {
            
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * md5 encryption
     * @param s : string to encode md5
     * @return : md5(s);
     */
    public static final String md5(final String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on devices with another default.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF maps negative bytes into 0..255, and the loop pads each value
                // to two digits. For example, byte -1 gives "ff", and byte 10 gives "a", which
                // becomes "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
            
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
    @Override
    protected Object doInBackground(Object... params)
    {
        
        // The execute arguments are passed on, but sendRequest ignores them.
        return doRequest((String[]) params);
    }
    
    protected String doRequest(String... params)
    {
        
        return sendRequest();
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
        handleResponse((String) result);
    }
    
    protected void handleResponse(String result)
    {
        Log.debug("onPostExecute = " + result);
    }

    public void setData(Bundle data)
    {
        this.data = data;
    }

}
