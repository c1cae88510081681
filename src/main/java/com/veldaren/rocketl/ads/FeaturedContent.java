package com.veldaren.rocketl.ads;

import com.veldaren.rocketl.search.adapter.SearchItem;

import org.json.JSONObject;

/**
 * A featured content card of the ad platform: an article with image, date (e.g.
 * "2019-05-02T09:30:00") and the address it opens.
 */
public class FeaturedContent implements SearchItem {
    public String title;
    public String description;
    public String imageUrl;
    public String date;
    public String displayUrl;
    public String contentId;
    public String clickUrl;

    public FeaturedContent(JSONObject json) {
        title = json.optString("Title");
        description = json.optString("Description");
        imageUrl = json.optString("ImageUrl");
        date = json.optString("Date");
        displayUrl = json.optString("DisplayUrl");
        contentId = json.optString("ContentId");
        clickUrl = json.optString("ClickUrl");
    }
}
