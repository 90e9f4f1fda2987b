/*
 * Builds a comment from a JSON object by reading fromid, time, text and id; getString and getLong
 * throw JSONException when a key is missing.
 */
package com.htc.plugin.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FB_Comment extends Profile {

    public FB_Comment(JSONObject object) throws JSONException {

        this.fromid = object.getString("fromid");
        // server time is in seconds, stored in milliseconds
        this.time = object.getLong("time") * 1000;
        this.text = object.getString("text");
        this.id = object.getString("id");
    }

    /**
     * Lets the cursor mapping fill the fields one by one.
     */
    public FB_Comment() {
    }

    public String fromid;

    public long time;

    public String text;

    public String id;

}
