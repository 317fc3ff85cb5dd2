package vn.lanbevan.mobo.sdk.chat.core;

/**
 * A friend or group picked in a compose or add-members list: its id and the name shown on its chip.
 */
public class SelectedFriend {

    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
