/*
 * Lists the ranking modes a board can be sorted by, each with a human-readable display label.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes the lowercase SerializedName values, not the constant names. Renaming a
 * constant leaves the JSON unchanged, while changing a SerializedName value changes which wire
 * string matches.
 */
enum class BoardRanking(val display: String){
    @SerializedName("personalized")
    PERSONALIZED("Personalized"),
    @SerializedName("age")
    AGE("Reverse Chron"),
    @SerializedName("batting_avg")
    BATTING_AVG("Batting Avg"),
    @SerializedName("ctr")
    CTR("CTR"),
    @SerializedName("popularity")
    POPULARITY("Popularity"),
    @SerializedName("social")
    SOCIAL("Social Engagement"),
    @SerializedName("comment_count")
    COMMENT_COUNT("Comments"),
    @SerializedName("flip_count")
    FLIP_COUNT("Flips"),
    @SerializedName("like_count")
    LIKE_COUNT("Likes"),
    @SerializedName("share_count")
    SHARE_COUNT("Shares"),
    @SerializedName("tweet_count")
    TWEET_COUNT("Tweets"),
    @SerializedName("view_count")
    VIEW_COUNT("Views"),
    @SerializedName("view_time")
    VIEW_TIME("View Time"),
}
