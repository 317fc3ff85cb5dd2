/*
 * Lazily creates one shared wrapper around the library Logger, built with the SDK version. It
 * passes the domain setting through and forwards info, error, warning and debug messages to the
 * Logger's i, e, w and d methods.
 */
package vn.lanbevan.mobo.common;

import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.sdk.lib.Logger;

public class SdkLogger {

    private Logger logger;

    private static SdkLogger instance = null;

    private SdkLogger() {
        logger = new Logger(AppUtils.getSdkVersion());
    }

    /**
     * The first call builds the instance, and every later call returns that same one.
     */
    public static SdkLogger getInstance() {
        if (instance == null)
            instance = new SdkLogger();
        return instance;
    }

    public void setDomainURL(String domain) {
        logger.setDomainURL(domain);
    }

    public void info(String tag, String message) {
        logger.i(tag, message);
    }

    public void error(String tag, String message) {
        logger.e(tag, message);
    }

    public void warning(String tag, String message) {
        logger.w(tag, message);
    }

    public void debug(String tag, String message) {
        logger.d(tag, message);
    }

}
