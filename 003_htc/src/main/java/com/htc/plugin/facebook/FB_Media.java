/*
 * Describes one media item. The JSON constructor reads the image URL from "src" and the link from
 * "href". setPhotoInfo later adds the album id, photo id, size and owner from a separate photo
 * JSON object.
 */
package com.htc.plugin.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FB_Media {
    public String link;

    public String imgUrl;

    int width;

    int height;

    boolean hasPhotoInfo = false;

    String aid;

    String pid;

    String owner;

    public FB_Media(JSONObject jsonObj) throws JSONException {
        imgUrl = jsonObj.getString("src");
        link = jsonObj.getString("href");
        hasPhotoInfo = true;
    }

    public FB_Media() {
    }

    public void setPhotoInfo(JSONObject photojson) throws JSONException {
        this.aid = photojson.getString("aid");
        this.pid = photojson.getString("pid");
        this.width = photojson.getInt("width");
        this.height = photojson.getInt("height");
        this.owner = photojson.getString("owner");
    }

}
