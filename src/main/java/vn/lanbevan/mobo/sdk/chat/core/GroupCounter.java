/*
 * Carries two totals, total_group_pages and total_gm, as Strings from JSON. Callers must parse
 * them before doing arithmetic, and either may be null when its key is missing.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class GroupCounter {

    @SerializedName("total_group_pages")
    private String totalGroupPage;
    @SerializedName("total_gm")
    private String totalGm;

    public String getTotalGroupPage() {
        return totalGroupPage;
    }

    public String getTotalGm() {
        return totalGm;
    }

    @Override
    public String toString() {
        return "ModelGroupCounter{" +
                "totalGroupPage='" + totalGroupPage + '\'' +
                ", totalGM='" + totalGm + '\'' +
                '}';
    }
}
