/*
 * Records the subscription state of a resource: its id, action and question URLs, answers keyed by
 * question, a reason and a status parsed from text. isSubscribed is true only for SUBSCRIBED, and
 * toString prints only the fields that are set.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class Subscription
{
    private String subscriptionId;
    private URL actionUrl = null;
    private URL questionUrl = null;
    /**
     * putAnswer replaces any earlier answer list stored under the same key.
     */
    private Map<String, List<String>> answers = new HashMap<>();
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    String reason;
    private StatusType status;

    public void putAnswer(String key, List<String> value)
    {
        answers.put(key, value);
    }

    public URL getActionUrl()
    {
        return actionUrl;
    }

    public boolean isSubscribed()
    {
        return status == StatusType.SUBSCRIBED;
    }

    public void setActionUrl(URL actionUrl)
    {
        this.actionUrl = actionUrl;
    }

    public void setSubscriptionId(String id)
    {
        subscriptionId = id;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    /**
     * Stores the parsed status rather than the raw text; a null argument throws.
     */
    public void setStatus(String status)
    {
        this.status = StatusType.fromString(status);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Subscription{");
        if (subscriptionId != null)
        {
            sb.append("mId='").append(subscriptionId).append('\n');
        }
        if (actionUrl != null)
        {
            sb.append("mActionUrl=").append(actionUrl.toString()).append("\n");
        }
        if (questionUrl != null)
        {
            sb.append("mQuestionUrl=").append(questionUrl.toString()).append("\n");
        }
        // Answer order follows HashMap iteration, so it is not guaranteed to be stable.
        if (!answers.isEmpty())
        {
            for (String s : answers.keySet())
            {
                sb.append(s).append(":").append(answers.get(s)).append("\n");
            }
        }
        if (status != null)
        {
            sb.append("mStatus=").append(status).append("\n");
        }
        if (reason != null)
        {
            sb.append("mReason='").append(reason).append('\n');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * SerializedName gives the lowercase names Gson reads and writes for these constants;
     * fromString is the separate path used by setStatus.
     */
    public enum StatusType {
        //@formatter:off
        @SerializedName("subscribed")
        SUBSCRIBED,
        @SerializedName("notsubscribed")
        NOT_SUBSCRIBED,
        @SerializedName("pending")
        PENDING,
        @SerializedName("approved")
        APPROVED,
        @SerializedName("denied")
        DENIED;

        //@formatter:on
        public static StatusType fromString(String string)
        {
            // The text is lowercased first, so "Pending" gives PENDING, and any text not listed,
            // such as "unknown", falls through.
            switch (string.toLowerCase())
            {
                case "subscribed":
                    return SUBSCRIBED;
                case "notSubscribed":
                    return NOT_SUBSCRIBED;
                case "pending":
                    return PENDING;
                case "approved":
                    return APPROVED;
                case "denied":
                    return DENIED;
            }
            // Reached for any unmatched text, so unknown statuses count as not subscribed.
            return NOT_SUBSCRIBED;
        }
    }
}
