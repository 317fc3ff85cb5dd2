/*
 * Sends three kinds of tracking requests through TrackingRequestTask: receiver or install (type
 * 1), activity view (type 2) and in-app event (type 3). Each request carries a device-info bundle
 * plus the advertising id stored in SharedPreferences. A single shared instance holds the state.
 * onCreate must run first to build the bundles, and init and setTrackingDomain must be given
 * non-empty values, or checkConfigured throws. trackingInstall fetches the advertising id on a
 * background thread, stores it, then posts message 0 so the handler can send the type 1 request.
 * onResume schedules an activity request after 15 seconds, and onPause cancels it.
 */
package lib.sdk.tk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

public class Tracking
{
    public static final String TAG = "Tracking";
    
    public static final boolean LOGTest = true;

    public static final String sdkVersion = "1.0.2.3";
    
    /**
     * Set by init and required to be non-empty by checkConfigured. onResume also checks it before
     * scheduling activity tracking.
     */
    public static String sApp = "";
    
    public static String sSecretKey = "";
    
    /**
     * Added URL-encoded to in-app requests only, and removed from them whenever it is empty.
     */
    public static String sPData="";
    
    /**
     * Must be non-empty before any tracking call, otherwise checkConfigured throws.
     */
    private String trackingDomain = "";

    /**
     * Written by the fetch thread and read by the handler when message 0 arrives.
     */
    String gaId;

    /**
     * Set by setReferrer even before onCreate, and attached as storeCallback when message 0 builds
     * the install request.
     */
    String storeCallbackValue;
    String referrerCache;

    private static Tracking sInstance = null;

    Activity activity;

    /**
     * Built once in onCreate with getDeviceInfoBundle(true), and sent with type 1 requests.
     */
    Bundle trackingBundle = null;

    /**
     * Built with getDeviceInfoBundle(false), and sent with type 2 requests.
     */
    Bundle activityBundle = null;

    /**
     * Starts as a copy of trackingBundle's entries. Its eventKey, other and pData keys are
     * overwritten on each in-app event.
     */
    Bundle inAppBundle = null;

    /**
     * Shared by every caller, so onPause clears every pending delayed run on it.
     */
    static Handler delayHandler = new Handler();

    static Handler messageHandler = new Handler()
    {

        /*
         * handle message send from other thread.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // what 0 means the advertising id fetch has finished, successfully or not. what 1
            // carries a referrer from setReferrer.
            switch (msg.what)
            {
                case 0: // ga id
                    instance().trackingBundle.putString("gaid", instance().gaId);
                    if(!TextUtils.isEmpty(instance().storeCallbackValue)){
                        instance().trackingBundle.putString("storeCallback", UrlCodec.encode(instance().storeCallbackValue));
                    }
                    
                    // trackingReceiver replaces the gaid just put with the value stored in
                    // preferences. That is the fresh id after a successful fetch, or the earlier
                    // stored value or "" after a failure.
                    instance().trackingReceiver(instance().activity);
                    
                    
                    break;
                case 1: //fbreferrer
                    // setReferrer always sets arg1 to 1, so this branch runs for every referrer
                    // message.
                    if(msg.arg1==1){
                        String fbreferrer=(String) msg.obj;
                        if(!TextUtils.isEmpty(fbreferrer))
                        {
                            // An empty referrer leaves any earlier storeCallback in place, and a
                            // type 1 request is still sent.
                            instance().trackingBundle.putString("storeCallback", UrlCodec.encode(fbreferrer));
                        }
                        instance().trackingReceiver(instance().activity);
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /*
     * check initial
     */
    private void checkConfigured()
    {
        // The checks run in order: onCreate state first, then domain, then app and secret key. The
        // first check that fails throws a RuntimeException with no message.
        if (activity == null || trackingBundle == null)
        {
            System.out.println("Please call onCreate()!!!");
            Log.debug("Please call onCreate()!!!");
            throw new RuntimeException();
        }

        if (TextUtils.isEmpty(trackingDomain))
        {
            System.out.println("domain empty !!!");
            Log.debug("domain empty, please call setTrackingDomain(string) !!!");
            throw new RuntimeException();
        }
        if (TextUtils.isEmpty(sApp) || TextUtils.isEmpty(sSecretKey))
        {
            System.out.println("app or secretKey empty !!!");
            Log.debug("app or secretKey empty, please call init(string, string, string) !!!");
            throw new RuntimeException();
        }
    }
    
    /**
     * Stores the values without checking them. Empty values make checkConfigured throw later, and
     * make onResume skip scheduling.
     */
    public void init(String app, String secretKey, String pData)
    {
        sApp = app;
        sSecretKey = secretKey;
        sPData=pData;
    }
    
    /*
     * fetching ga id.
     */
    private void fetchGaIdAndNotify()
    {

        // The background thread uses the application context for both the id lookup and the
        // preferences.
        final Context appContext = activity.getApplicationContext();
        new Thread(new Runnable() {// start a new thread to fetching ga id.

                    @Override
                    public void run()
                    {
                        try
                        {
                            AdvertisingIdClient.AdvertisingIdInfo gaIdInfoObj = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                            gaId = gaIdInfoObj.getId();
                            
                            
                            // All readers of GA_ID use this same preferences file name.
                            SharedPreferences preferences = appContext.getSharedPreferences("lib.sdk.tk.Tracking", Context.MODE_PRIVATE);
                            SharedPreferences.Editor all=preferences.edit();
                            all.putString("GA_ID", gaId);
                            // commit writes synchronously, so the id is saved before message 0 is
                            // sent and trackingReceiver reads it back.
                            all.commit();
                            
                            // send message to main thread to continue tracking.
                            Message msg = new Message();
                            msg.what = 0;
                            messageHandler.sendMessage(msg);

                        }
                        catch (Exception e)
                        {
                            // Message 0 is still sent on failure, so the install request goes out
                            // with whatever gaid is stored, or "".
                            e.printStackTrace();
                            // continue tracking without a fresh ga id.
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();

    }

    private Tracking()
    {
    }

    /**
     * Get a instance.
     */
    public static Tracking instance()
    {
        // Created lazily on the first call, after which every caller shares this one object.
        if (null == sInstance)
        {
            sInstance = new Tracking();
        }

        return sInstance;

    }
    
    /*
     * send message with GA_ID to server when inApp receive.
     */
    private void sendInAppEventRequest(Activity activity){
        SharedPreferences preferences = activity.getSharedPreferences("lib.sdk.tk.Tracking", Context.MODE_PRIVATE);
        
        // This is "" if no fetch has ever stored an id.
        String gaid=preferences.getString("GA_ID", "");
        inAppBundle.putString("gaid", gaid);
        if(!TextUtils.isEmpty(sPData)){
            instance().inAppBundle.putString("pData", UrlCodec.encode(sPData));
        }
        else{
            instance().inAppBundle.remove("pData");
        }
        // send in-app event request (type 3).
        TrackingRequestTask task = new TrackingRequestTask(3);
        // A copy is handed to the task, so later changes to inAppBundle do not alter a request
        // already started.
        task.setData(new Bundle(instance().inAppBundle));
        task.execute(new String[0]);
    }
    
    public String getDeviceId()
    {
        checkConfigured();
        
        return DeviceInfo.getDeviceId2(activity.getApplicationContext());
    }
    
    public String getTrackId()
    {
        checkConfigured();
        PhoneInformation phoneInformation = new PhoneInformation(activity.getApplicationContext());
        return phoneInformation.getTrackId();
    }
    
    public String getTrackingDomain()
    {
        return trackingDomain;
    }
    
    public void onCreate(Activity activity)
    {
        Log.debug("onCreate");

        this.activity = activity;
        // Bundles are built only on the first call. Later calls only replace the activity
        // reference.
        if (null == trackingBundle)
        {

            PhoneInformation phoneInformation = new PhoneInformation(this.activity.getApplicationContext());
            trackingBundle = phoneInformation.getDeviceInfoBundle(true);
            activityBundle = phoneInformation.getDeviceInfoBundle(false);
            
            // update info to inAppBunle with device information and tracking information
            inAppBundle = new Bundle();
            inAppBundle.putAll(this.trackingBundle);
        }
    }
    
    public void onDestroy()
    {
        Log.debug("onDestroy");
    }
    
    public void onPause()
    {
        Log.debug("onPause");
        // Leaving the activity within 15 seconds of onResume cancels that activity request.
        delayHandler.removeCallbacksAndMessages(null);
    }
    
    public void onResume()
    {
        Log.debug("onResume");

        // Only app and secret key are checked here. An empty domain makes the delayed
        // trackingActivity throw when it runs.
        if (!TextUtils.isEmpty(sApp) && !TextUtils.isEmpty(sSecretKey)){
            delayHandler.postDelayed(new Runnable() {
                
                @Override
                public void run()
                {
                    Log.debug("delay 15s");
                    // Uses the activity field as it is when the delay expires, not when onResume
                    // was called.
                    trackingActivity(activity);
                    
                }
            }, 15000);
        }
    }
    
    public void onStart()
    {
        Log.debug("onStart");
    }
    
    public void onStop()
    {
        Log.debug("onStop");
    }
    
    /*
     * set FBReferrer
     */
    public void setReferrer(String value){
        Log.debug("FBReferrer=" + value);
        // kept for the install post, which sends it once onCreate has run
        storeCallbackValue = value;
        // Before onCreate the value is only stored, and it is sent later with the install request.
        if (activity == null)
        {
            return;
        }
        checkConfigured();

        Message msg = new Message();
        msg.what = 1;
        msg.arg1=1;
        msg.obj=value;
        messageHandler.sendMessage(msg);
    }
    
    public void setTrackingDomain(String trackingDomain)
    {
        this.trackingDomain = trackingDomain;
    }
    
    /*
     * tracking a activity. please call this method in onResume to tracking most correct
     */
    public void trackingActivity(Activity activity)
    {
        checkConfigured();
        // Reads preferences through the activity stored by onCreate.
        SharedPreferences preferences = this.activity.getApplicationContext().getSharedPreferences("lib.sdk.tk.Tracking", Context.MODE_PRIVATE);
        
        String gaid=preferences.getString("GA_ID", "");
        activityBundle.putString("gaid", gaid);
        // send request when watching a activity (type 2).
        TrackingRequestTask task = new TrackingRequestTask(2);
        task.setData(new Bundle(instance().activityBundle));
        task.execute(new String[0]);
    }
    
    public void trackingInAppEvent(String eventKey, String eventValues)
    {
        
        checkConfigured();
        
        if (TextUtils.isEmpty(eventKey))
        {
            System.out.println("eventKey empty !!!");
            Log.debug("eventKey empty !!!");
            throw new RuntimeException();
        }
        // Removing other when eventValues is empty keeps an earlier event's values from being sent
        // again.
        if(!TextUtils.isEmpty(eventValues))
        {
            instance().inAppBundle.putString("other", UrlCodec.encode(eventValues));
        }
        else{
            instance().inAppBundle.remove("other");
        }
        // The event is sent immediately through sendInAppEventRequest, with a gaid read from
        // preferences.
        inAppBundle.putString("eventKey", eventKey);
        
        sendInAppEventRequest(activity);
    }

    public void trackingInstall()
    {
        checkConfigured();

        // Fetch Ga id and notify we got the result.
        fetchGaIdAndNotify();
        
    }

    public void trackingReceiver(Context context)
    {
        checkConfigured();
        // Reads the stored id through the given context. The handler passes the activity field as
        // that context.
        SharedPreferences preferences = context.getSharedPreferences("lib.sdk.tk.Tracking", Context.MODE_PRIVATE);
        
        String gaid=preferences.getString("GA_ID", "");
        instance().trackingBundle.putString("gaid", gaid);
        // send receiver request (type 1).
        TrackingRequestTask task = new TrackingRequestTask(1);
        task.setData(new Bundle(instance().trackingBundle));
        task.execute(new String[0]);
        
    }
    
}
