/*
 * Holds a name and href and turns one instance into a JSON object string with "name" and "href"
 * keys; on a JSONException the partly filled object is still returned.
 */
package com.htc.plugin.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment {

    String name;
    String href;

    public Attachment(String name, String href) {
        this.name = name;
        this.href = href;
    }

    public static String buildJSONObject(Attachment media) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", media.name);
            obj.put("href", media.href);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

}
