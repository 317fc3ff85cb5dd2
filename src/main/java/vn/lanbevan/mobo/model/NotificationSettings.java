/*
 * Keeps one shared set of notification switches with JSON names for Gson. Every getter except
 * isRemind goes through mdkChannelOr. That method reports true whenever the stored mdkchannel
 * preference parses as true, so in that mode the stored switch values are ignored. isRemind always
 * returns the stored value.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.util.PreferenceStore;

public class NotificationSettings {
    private static NotificationSettings instance;

    @SerializedName("remind")
    private boolean remind;

    @SerializedName("me_button")
    private boolean meButton;

    @SerializedName("event")
    private boolean event;

    @SerializedName("game")
    private boolean game;

    @SerializedName("chat")
    private boolean chat;

    @SerializedName("gm")
    private boolean gm;
    private boolean enabled;

    /**
     * All switches start on except meButton, which starts off.
     */
    private NotificationSettings() {
        remind = true;
        event = true;
        game = true;
        chat = true;
        gm = true;
        enabled = true;

        meButton = false;
    }

    /**
     * For example, with mdkchannel stored as TRUE, isChat returns true even after setChat(false);
     * otherwise the stored value is returned.
     */
    private boolean mdkChannelOr(Boolean value) {
        if (isMdkChannel()) {
            return true;
        }
        return value;
    }

    public static NotificationSettings getInstance() {
        if (instance == null) {
            instance = new NotificationSettings();
        }
        return instance;
    }

    /**
     * Boolean.parseBoolean accepts only true, in any letter case, and any exception while reading
     * the preference leaves the result false.
     */
    private Boolean isMdkChannel() {
        Boolean result = false;

        try {
            result = Boolean.parseBoolean(PreferenceStore.getString("mdkchannel"));
        } catch (Exception e) {
        }

        return result;
    }

    public void setRemind(boolean remind) {
        this.remind = remind;
    }

    public void setMeButton(boolean meButton) {
        this.meButton = meButton;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    public void setGame(boolean game) {
        this.game = game;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public void setGm(boolean gm) {
        this.gm = gm;
    }

    public boolean isRemind() {
        return remind;
    }

    public boolean isMeButton() {
        return mdkChannelOr(meButton);
    }

    public boolean isEvent() {
        return mdkChannelOr(event);
    }

    public boolean isGame() {
        return mdkChannelOr(game);
    }

    public boolean isChat() {
        return mdkChannelOr(chat);
    }

    public boolean isGm() {
        return mdkChannelOr(gm);
    }
}
