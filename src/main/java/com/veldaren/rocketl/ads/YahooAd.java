/*
 * Holds one ad parsed from JSON: an id and URLs at the top level, plus optional text fields read
 * from an EmailContent object.
 */
package com.veldaren.rocketl.ads;

import org.json.JSONObject;

public class YahooAd {
    Integer adId;
    String impressionUrl;
    public String htmlOverride;
    public String title;
    public String from;
    public String subject;
    public String body;
    public String hotspot;
    String advertiserUrl;
    public String clickUrl;

    YahooAd(JSONObject json) {
        // A missing AdId gives 0, not null. Missing URL keys give empty strings.
        adId = json.optInt("AdId");
        impressionUrl = json.optString("ImpressionUrl");
        clickUrl = json.optString("ClickUrl");
        htmlOverride = json.optString("HtmlOverrride");
        // optString returns the text "null" for a JSON null, so that text is turned back into
        // null.
        if (htmlOverride.equals("null")) {
            htmlOverride = null;
        }
        JSONObject emailContent = json.optJSONObject("EmailContent");
        if (emailContent != null) {
            title = optString(emailContent, "Title");
            from = optString(emailContent, "From");
            subject = optString(emailContent, "Subject");
            body = optString(emailContent, "Body");
            hotspot = optString(emailContent, "Hotspot");
            advertiserUrl = optString(emailContent, "AdvertiserUrl");
        }
    }

    /**
     * Returns null for a missing or JSON-null property, rather than optString's "null" text.
     */
    public static String optString(JSONObject jo, String prop) {
        return jo.isNull(prop) ? null : jo.optString(prop, null);
    }
}
