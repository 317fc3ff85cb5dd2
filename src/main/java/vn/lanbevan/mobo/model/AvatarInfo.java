/*
 * Gson model of a user profile response: identity and contact fields, linked account ids, an
 * update link, and a nested active object with verification flags. The class has no setters, so
 * every value comes from deserialization, and each getter returns null when its JSON key was
 * absent. ActiveStatus is reached only through getActive and adds no behaviour of its own.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class AvatarInfo {
    @SerializedName("gender")
    private String gender;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("email")
    private String email;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("mobo_id")
    private String moboId;
    /**
     * The JSON key active holds an object, not a boolean; it maps to ActiveStatus, which carries
     * separate email and phone verification flags plus a warning text.
     */
    @SerializedName("active")
    private ActiveStatus active;
    @SerializedName("phone")
    private String phone;

    @SerializedName("link_update")
    private String linkUpdate;
    @SerializedName("google_id")
    private String googleId;
    @SerializedName("facebook_id")
    private String facebookId;
    @SerializedName("facebook_name")
    private String facebookName;
    @SerializedName("device_id")
    private String deviceId;

    public AvatarInfo() {}

    public String getAvatar() {
        return avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getFullname() {
        return fullname;
    }

    public String getGender() {
        return gender;
    }

    public String getPhone() {
        return phone;
    }

    public String getMoboId() {
        return moboId;
    }

    public ActiveStatus getActive() {
        return active;
    }

    public String getLinkUpdate() {
        return linkUpdate;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    /**
     * Prints every mapped field, including deviceId, which has no getter; string values are
     * wrapped in single quotes and null fields print as null.
     */
    @Override
    public String toString() {
        return "ModelGetInfo{" +
                "active=" + active +
                ", phone='" + phone + '\'' +
                ", linkUpdate='" + linkUpdate + '\'' +
                ", moboId='" + moboId + '\'' +
                ", googleId='" + googleId + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", facebookName='" + facebookName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", birthday='" + birthday + '\'' +
                ", gender='" + gender + '\'' +
                ", email='" + email + '\'' +
                '}';
    }

    /**
     * The flags are Boolean wrappers, so a missing key gives null, which a caller can tell apart
     * from an explicit false; unboxing a null into a boolean throws NullPointerException.
     */
    public class ActiveStatus {
        @SerializedName("email")
        Boolean emailVerified;
        @SerializedName("phone")
        Boolean phoneVerified;
        @SerializedName("warning")
        String warning;

        public Boolean getEmailVerified() {
            return emailVerified;
        }

        public Boolean getPhoneVerified() {
            return phoneVerified;
        }

        public String getWarning() {
            return warning;
        }
    }
}
