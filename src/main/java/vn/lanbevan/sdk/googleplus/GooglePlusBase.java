package vn.lanbevan.sdk.googleplus;

/**
 * Empty base type for Google+ helpers such as SdkConnectionHelper.
 */
public abstract class GooglePlusBase {
}
