/*
 * Shared holder for a user level kept as a string and read as an int. getLevel stores "2" in place
 * of a null or empty level and returns 2 whenever parsing fails.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class UserLevel {
    public static UserLevel getInstance() {
        if (instance == null) {
            instance = new UserLevel();
        }

        return instance;
    }

    /**
     * Static setter that replaces the shared instance, for example with a Gson-parsed object; null
     * makes the next getInstance create an empty one.
     */
    public static void setInstance(UserLevel instance) {
        UserLevel.instance = instance;
    }

    @SerializedName("level")
    private String level;

    private static UserLevel instance;

    public UserLevel() {

    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Examples: "5" returns 5; null or "" is first rewritten to "2" and returns 2; "abc" fails to
     * parse, the exception is swallowed and 2 is returned, but the field keeps "abc".
     */
    public int getLevel() {
        if (this.level == null || "".equals(level)) {
            this.level = "2";
        }
        int levelInt = 2;
        try {
            levelInt = Integer.valueOf(this.level);
        } catch (Exception e) { }

        return levelInt;
    }

    @Override
    public String toString() {
        return "ModelLevel [level=" + level + "]";
    }
}
