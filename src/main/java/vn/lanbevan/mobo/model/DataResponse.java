package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a response whose data object holds a status string and a list of media entries,
 * each with a duration and a url kept as strings. getData returns null when the data key is
 * absent, and getList returns null when list is absent.
 */
public class DataResponse {

    @SerializedName("data")
    private MediaList data;

    public MediaList getData() {
        return data;
    }

    public class MediaList {
        @SerializedName("status")
        private String status;
        @SerializedName("list")
        private List<MediaItem> list;

        public List<MediaItem> getList() {
            return list;
        }

        public String getStatus() {
            return status;
        }
    }

    public class MediaItem {
        @SerializedName("duration")
        private String duration;
        @SerializedName("url")
        private String url;

        public String getDuration() {
            return duration;
        }

        public String getUrl() {
            return url;
        }
    }
}
