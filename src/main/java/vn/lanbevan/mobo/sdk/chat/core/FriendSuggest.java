/*
 * Holds one suggested user as Gson maps it: id, name, avatar, distance, coordinates, age, sex and
 * character name. Every field is a String, so any numeric use of distance or age needs parsing
 * first. Latitude and longitude have no getters and show only in toString.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class FriendSuggest {

    @SerializedName("id")
    private String id;
    @SerializedName("full_name")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("distance")
    private String distance;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("age")
    private String age;
    @SerializedName("sex")
    private String sex;
    @SerializedName("character_name")
    private String characterName;

    public String getAvatar() {
        return avatar;
    }

    public String getFullname() {
        return fullname;
    }

    public String getId() {
        return id;
    }

    public String getDistance() {
        return distance;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getCharacterName() {
        return characterName;
    }

    @Override
    public String toString() {
        // Prints distance without quotes while the other fields are quoted, and logs under the
        // label ModelFriendSuggest.
        return "ModelFriendSuggest{" +
                "id='" + id + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", distance=" + distance +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", age='" + age + '\'' +
                ", sex='" + sex + '\'' +
                ", characterName='" + characterName + '\'' +
                '}';
    }
}
