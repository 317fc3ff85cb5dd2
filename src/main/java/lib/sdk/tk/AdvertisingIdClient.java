package lib.sdk.tk;

import android.content.Context;

/**
 * The advertising id, as Google Play services gives it.
 */
public class AdvertisingIdClient
{
    public static final class AdvertisingIdInfo
    {
        private final String id;

        AdvertisingIdInfo(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }

    /**
     * Blocks until Play services answers, so it is called off the main thread.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) throws Exception
    {
        return new AdvertisingIdInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient
                .getAdvertisingIdInfo(context).getId());
    }
}
