/*
 * Wraps one chat payload together with its sender; setters or Gson fill content and from. equals
 * and hashCode treat the sender alone as the identity, so sets or maps of envelopes keep one entry
 * per sender.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class ChatEnvelope {

    @SerializedName("content")
    private ChatPayload content;
    @SerializedName("from")
    private String from;

    public ChatEnvelope() {
    }

    public void setContent(ChatPayload content) {
        this.content = content;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Compares only from: two envelopes with different content but the same sender are equal, and
     * so are two envelopes whose senders are both null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eqObj = true;
        if (this == obj)
            eqObj = true;

        else if (obj == null)
            eqObj = false;

        else if (getClass() != obj.getClass())
            eqObj = false;

        else {
            ChatEnvelope other = (ChatEnvelope) obj;
            if (from == null) {
                if (other.from != null)
                    eqObj = false;
            } else if (!from.equals(other.from))
                eqObj = false;
        }
        return eqObj;
    }

    @Override
    public int hashCode() {
        /**
         * @noinspection HashCodeUsesNonFinalVariable
         */
        final int prime = 31;
        int result;

        // Must stay in step with equals by hashing only from. A null sender gives 31; otherwise
        // the result is 31 plus the string hash, e.g. from "a" (hash 97) gives 128.
        if (this.from == null) {
            result = 0;
        } else {
            result = this.from.hashCode();
        }

        result = prime + result;
        return result;
    }

    public ChatPayload getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }
}
