/*
 * Reads one recommendation JSON object into display fields. optString returns "" for a missing
 * key, so the string fields are empty rather than null. The exception is thumbnailUrl, which stays
 * null when there is no usable first thumbnail.
 */
package com.veldaren.rocketl.search.adapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTaboola implements SearchItem{
    public String description;
    public String thumbnailUrl;
    boolean isSponsored;
    public String created;
    String id;
    public String url;
    public String name;
    String type;
    public String branding;
    String origin;
    String session;

    public FeedTaboola(String session, JSONObject object) {
        this.session = session;
        JSONArray thumb = object.optJSONArray("thumbnail");
        // Only the first thumbnail entry is used; any others are ignored.
        if(thumb != null && thumb.length() > 0) {
            JSONObject thumbnail = thumb.optJSONObject(0);
            if(thumbnail != null) {
                thumbnailUrl = thumbnail.optString("url");
            }
        }
        description = object.optString("description");
        type = object.optString("type");
        name = object.optString("name");
        created = object.optString("created");
        branding = object.optString("branding");
        id = object.optString("id");
        origin = object.optString("origin");
        // True only when origin is exactly "sponsored".
        isSponsored = "sponsored".equals(origin);
        url = object.optString("url");
    }
}
