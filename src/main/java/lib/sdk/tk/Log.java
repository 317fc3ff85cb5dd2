/*
 * Wraps android.util.Log.d so debug output appears only while Tracking.LOGTest is true. The
 * overloads without a tag use Tracking.TAG, and the throwable overloads log an empty message with
 * the stack trace.
 */
package lib.sdk.tk;

public class Log
{

    public static void debug(final String tag, final String message)
    {
        if (Tracking.LOGTest)
        {

            android.util.Log.d(tag, message);

        }
    }

    public static void debug(final String tag, final Throwable throwable)
    {
        if (Tracking.LOGTest)
        {

            android.util.Log.d(tag, "", throwable);

        }
    }

    public static void debug(final String message)
    {
        if (Tracking.LOGTest)
        {

            android.util.Log.d(Tracking.TAG, message); //$NON-NLS-1$

        }
    }

    public static void debug(Throwable throwable)
    {
        if (Tracking.LOGTest)
        {

            android.util.Log.d(Tracking.TAG, "", throwable); //$NON-NLS-1$

        }
    }
    
}
