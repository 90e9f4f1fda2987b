/*
 * Holds a text and href pair and turns an array of them into a JSON array string, with one object
 * per element carrying "text" and "href" keys, in array order.
 */
package com.htc.plugin.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionLink {
    String text;
    String href;

    public ActionLink(String text, String href) {
        this.text = text;
        this.href = href;
    }

    public static String buildJsonArray(ActionLink[] actionLinks) {
        JSONArray actionArray = new JSONArray();

        // A JSONException ends the loop early, and the array built up to that point is still
        // returned.
        try {
            for (ActionLink actionLink : actionLinks) {
                JSONObject actionObj = new JSONObject();
                actionObj.put("text", actionLink.text);
                actionObj.put("href", actionLink.href);
                actionArray.put(actionObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return actionArray.toString();
    }

}
