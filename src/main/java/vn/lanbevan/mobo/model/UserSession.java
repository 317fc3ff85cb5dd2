/*
 * Keeps the user state in a single lazily created instance: core account fields (id, phone, name,
 * token, active flag, level), fb, google and mobo linked-account fields, and flags such as multi,
 * ready and passwordSet. Callers fill it through setters after server calls, read it through
 * getters, and reset parts of it with clearUserInfo, clearTokens, clearFbInfo or clearMoboInfo.
 * saveToPreferences writes five core fields under mobo_sdk_ keys, and loadFromPreferences restores
 * them, which needs MoboSDK to already hold an activity. Phone numbers are normalized when read,
 * and the stored field is rewritten.
 */
package vn.lanbevan.mobo.model;

import android.text.TextUtils;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Preference;

/**
 * An object that hold current user's information while SDK is running.
 */
public class UserSession {
    private static UserSession instance;

    /**
     * Created on the first call and shared afterwards; no method here replaces the instance, so
     * the clear methods are the way to reset its state.
     */
    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }

        return instance;
    }

    private String phoneNumber;
    private String userId;
    private boolean active;
    /**
     * Kept as a string; getLevel turns an empty value into "2".
     */
    private String level;

    private String accessToken;
    private String fullname;
    private String avatar;

    private String appsFlyerKey;
    private boolean fbLogin;
    private String fbId;
    private String fbFullName;
    private String fbAvatar;
    private String fbAccessToken;

    private String moboCoverUrl;
    private String googleId;
    private String googleAvatarUrl;
    private String googleAccessToken;
    private boolean moboActive;
    private String moboFullName;
    private String moboMediaUrl;
    private String moboSmartfoxIp;
    private String flash;

    private boolean multi;

    private String password;
    /**
     * Tracks whether the account has a password separately from the password text; none of the
     * clear methods resets it.
     */
    private boolean passwordSet;
    private String deviceToken;
    private String serviceId;

    private boolean ready;

    private boolean autoLogin;
    private boolean accountChanged;

    /**
     * Built with the SDK version; errors from this class are logged through it under the tag
     * ModelMoboUserInfo.
     */
    Logger logger = new Logger(AppUtils.getSdkVersion());

    /**
     * Every String starts as "" and level starts as "2", so getters return non-null until a setter
     * stores null. appsFlyerKey and serviceId are left null.
     */
    private UserSession() {
        // The log URL is read from DomainConfig once, when getInstance first builds the session.
        logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());

        userId = "";
        phoneNumber = "";
        fullname = "";
        password = "";
        accessToken = "";
        avatar = "";
        deviceToken = "";
        active = false;
        level = "2";

        fbId = "";
        fbFullName = "";
        fbAvatar = "";
        fbAccessToken = "";
        fbLogin = false;

        moboCoverUrl = "";
        googleId = "";
        googleAvatarUrl = "";
        googleAccessToken = "";
        moboActive = false;
        moboFullName = "";
        moboMediaUrl = "";

        moboSmartfoxIp = "";
        flash = "";
        multi = false;
        ready = false;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFbLogin(boolean fbLogin) {
        this.fbLogin = fbLogin;
    }

    public void setMoboActive(boolean active) {
        this.moboActive = active;
    }

    public void setFbFullName(String fbFullName) {
        this.fbFullName = fbFullName;
    }

    public void setFbAvatar(String fbAvatar) {
        this.fbAvatar = fbAvatar;
    }

    public void setFbAccessToken(String fbAccessToken) {
        this.fbAccessToken = fbAccessToken;
    }

    public void setMoboFullName(String moboFullName) {
        this.moboFullName = moboFullName;
    }

    public void setGoogleAccessToken(String googleAccessToken) {
        this.googleAccessToken = googleAccessToken;
    }

    public void setGoogleAvatarUrl(String googleAvatarUrl) {
        this.googleAvatarUrl = googleAvatarUrl;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setMoboCoverUrl(String moboCoverUrl) {
        this.moboCoverUrl = moboCoverUrl;
    }

    public void setAppsFlyerKey(String appsFlyerKey) {
        this.appsFlyerKey = appsFlyerKey;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isMulti() {
        return multi;
    }

    public String getAppsFlyerKey() {
        return appsFlyerKey;
    }

    public boolean isReady() {
        return this.ready;
    }

    public String getLevel() {
        // "".endsWith(level) is true only when level is empty, so "" is replaced and stored as
        // "2"; any other value, numeric or not, is returned as is.
        if ("".endsWith(level)) {
            level = "2";
        }
        return level;
    }

    /**
     * Get user's display name. It can be a fullname, username or phone number
     *
     * @return the display name
     */

    public String getDisplayName() {
        // An inactive user always shows userId. An active user shows fullname, then the raw
        // phoneNumber field, then userId: with fullname "" and phone "0912", the result is "0912".
        if (!active) {
            return userId;
        } else {
            return !TextUtils.isEmpty(fullname) ? fullname : !TextUtils.isEmpty(phoneNumber) ? phoneNumber: userId;
        }
    }

    /**
     * Normalizes and stores the result.
     */
    public String getPhoneNumber() {
        return normalizePhoneNumber();
    }

    /**
     * A leading "+" is stripped, then a leading "84" becomes "0". For example, "+84912" becomes
     * "0912". A null number becomes "".
     */
    public String normalizePhoneNumber() {
        // Both null and "" log an error and leave the field as "", so later startsWith calls never
        // see null.
        if (phoneNumber == null || "".equals(phoneNumber)) {
            logger.e("ModelMoboUserInfo","Userphone No is null");
            phoneNumber = "";
        } else if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replaceFirst("\\+", "");

        }
        // Checking startsWith first means replaceFirst can only hit the leading "84"; "84" alone
        // becomes "0". saveToPreferences reads the field directly, so it stores the normalized
        // form only after this has run.
        if (phoneNumber.startsWith("84")) {
            phoneNumber = phoneNumber.replaceFirst("84", "0");

        }
        return phoneNumber;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Logged in means both the user id and the access token are non-empty.
     */
    public boolean isLoggedIn() {
        // TextUtils.isEmpty also treats null as empty. clearTokens makes this false while userId
        // survives.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(accessToken);
    }

    public String getPassword() {
        return password;
    }

    public void setPasswordSet(boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    /**
     * Reflects only the passwordSet flag, not whether password holds text; clearTokens empties
     * password but leaves this unchanged.
     */
    public boolean hasPassword() {
        return passwordSet;
    }

    /**
     * Set when a screen switches the session to the account that owns the entered phone and
     * keeps the access token; any other click on those screens clears it.
     */
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * Set when a screen clears the session and switches it to another account.
     */
    public void setAccountChanged(boolean accountChanged) {
        this.accountChanged = accountChanged;
    }

    public String getFbId() {
        return fbId;
    }

    public String getFbFullName() {
        return fbFullName;
    }

    public String getFbAvatar() {
        return fbAvatar;
    }

    public String getFbAccessToken() {
        return fbAccessToken;
    }

    public boolean isFbLogin() {
        return fbLogin;
    }

    /**
     * Returns the current flash and resets it to "", so each value is handed out once and a second
     * call returns "".
     */
    public String popFlash() {
        String returnString = flash;
        this.flash = "";

        return returnString;
    }

    public String getMoboFullName() {
        return moboFullName;
    }

    public String getGoogleAccessToken() {
        return googleAccessToken;
    }

    public String getGoogleAvatarUrl() {
        return googleAvatarUrl;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getMoboCoverUrl() {
        return moboCoverUrl;
    }

    public void clearFbInfo() {
        fbId = "";
        fbFullName = "";
        fbAvatar = "";
        fbAccessToken = "";

        fbLogin = false;
    }

    /**
     * Clears only the google fields and moboActive; moboFullName, moboCoverUrl and moboMediaUrl
     * keep their values.
     */
    public void clearMoboInfo() {
        googleId = "";
        googleAccessToken = "";
        googleAvatarUrl = "";

        moboActive = false;
    }

    /**
     * Facebook data, mobo data, level and appsFlyerKey are kept.
     */
    public void clearUserInfo() {
        // The multi, ready, passwordSet, autoLogin and accountChanged flags are also left
        // untouched.
        userId = "";
        phoneNumber = "";
        fullname = "";
        password = "";
        accessToken = "";
        avatar = "";
        deviceToken = "";
        active = false;
    }

    /**
     * Keeps userId, phoneNumber and fullname, so isLoggedIn becomes false while getDisplayName
     * still returns userId, because active is now false.
     */
    public void clearTokens() {
        accessToken = "";
        avatar = "";
        deviceToken = "";
        password = "";
        active = false;
    }

    public void saveToPreferences(){
        // Only these five fields persist; level and the fb and google data live in memory only.
        Preference.getInstance().save("mobo_sdk_user_id",this.userId);
        Preference.getInstance().save("mobo_sdk_fullname",this.fullname);
        Preference.getInstance().save("mobo_sdk_phone_number",this.phoneNumber);
        Preference.getInstance().save("mobo_sdk_access_token",this.accessToken);
        // Stored as "1" or "0" because loadFromPreferences compares the saved text with "1".
        Preference.getInstance().save("mobo_sdk_is_active",this.active ? "1" :"0");
    }

    public void loadFromPreferences() {

        try {
            // Initializes the Preference singleton with the application context before the
            // no-argument getInstance calls below use it. If MoboSDK has no activity, this line
            // throws and the catch block skips the whole restore.
            Preference.getInstance(MoboSDK.getInstance().getActivity().getApplicationContext());

            String saveUserId = Preference.getInstance().get("mobo_sdk_user_id");
            // Missing or empty stored values are skipped, so they never blank out fields already
            // set in memory.
            if(saveUserId != null && !"".equals(saveUserId)){
                UserSession.getInstance().setUserId(saveUserId);
            }

            String saveFullName = Preference.getInstance().get("mobo_sdk_fullname");
            if(saveFullName != null && !"".equals(saveFullName)){
                UserSession.getInstance().setFullname(saveFullName);
            }

            String saveAccessToken = Preference.getInstance().get("mobo_sdk_access_token");
            if(saveAccessToken != null && !"".equals(saveAccessToken)){
                UserSession.getInstance().setAccessToken(saveAccessToken);
            }

            String savePhoneNumer = Preference.getInstance().get("mobo_sdk_phone_number");
            if(savePhoneNumer != null && !"".equals(savePhoneNumer)){
                UserSession.getInstance().setPhoneNumber(savePhoneNumer);
            }

            String saveIsActive = Preference.getInstance().get("mobo_sdk_is_active");
            // Only ever sets true; a stored "0" leaves the in-memory flag as it was, so an already
            // active session stays active.
            if(saveIsActive != null && "1".equals(saveIsActive)){
                UserSession.getInstance().setActive(true);
            }
        } catch (Exception e) {
            // Fields restored before the failure keep their new values, so a failure partway
            // through leaves a partial restore.
            logger.e("ModelMoboUserInfo","Get info from db error: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "ModelMoboUserInfo [userId=" + userId + ", userServiceId="
                + serviceId + ", userPhoneNo=" + phoneNumber
                + ", userFullName=" + fullname + ", userPassword=" + password
                + ", userAccessToken=" + accessToken + ", userAvatar=" + avatar
                + ", userDeviceToken=" + deviceToken + ", isUserActive="
                + active + ", userFbId=" + fbId + ", userFbFullName="
                + fbFullName + ", userFbAvatar=" + fbAvatar
                + ", userFbAccessToken=" + fbAccessToken + ", isUserFbLogin="
                + fbLogin + ", moboFullName=" + moboFullName
                + ", moboMediaURL=" + moboMediaUrl + ", moboSmartfoxIp="
                + moboSmartfoxIp + ", flash=" + flash + "]";
    }
}
