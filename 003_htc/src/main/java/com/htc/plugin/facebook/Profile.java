/*
 * Builds a profile record for one social-network user from org.json objects, in two stages. The
 * JSONObject constructor reads only identity data: the id, a display name, the square picture and
 * the profile type. setCompleteInfo is called afterwards with a fuller record and fills the
 * descriptive fields, flattening the two location objects through getLocation and the affiliations
 * array into networks. Each key is read only when org.json's isNull reports it present and
 * non-null, so absent keys leave fields at their previous values.
 */
package com.htc.plugin.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    
    /**
     * Comma-separated field names; setCompleteInfo reads many of these keys, turning affiliations
     * into networks and the two location objects into strings.
     */
    public static String COMPLETE_FIELDS = "uid,about_me,profile_blurb,activities,affiliations,birthday,current_location,hometown_location," +
                                           "interests,name,pic,profile_url,relationship_status,religion,political," +
                                           "music,tv,movies,books,quotes, pic_square,work_history";

    public String user_id;
    public String user_name = null;
    public String pic_square = null;
    public String pic;
    public String cell_number;
    public String email_address;
    public String phone_number;
    public String profile_url;
    public String birthday;
    public String relationship_status;
    public String about_me;
    public String profile_blurb;
    public String interests;
    public String quotes;
    public String books;
    public String movies;
    public String hometown_location;
    public String current_location;
    public String activities;
    /**
     * One entry per affiliation, formatted "type:name" when both keys are present, for example
     * "school:Central High".
     */
    public String [] networks;
    public String religion;
    public String political;
    public String tv;
    public String music;
    /**
     * Filled by the JSONObject constructor, defaulting to "user" when the input has no type.
     */
    public String profile_type;
    


    public Profile() {
    }

    public Profile(JSONObject jsonObj) throws JSONException {
        // "uid" wins over "id" when both are present, so {"uid":"1","id":"2"} yields user_id "1".
        if (!jsonObj.isNull("uid")) {
            this.user_id = jsonObj.getString("uid");
        } else if (!jsonObj.isNull("id")) {
            this.user_id = jsonObj.getString("id");
        } else {
            // Without any id the object is left blank: user_name, pic_square and even profile_type
            // stay null, because the default "user" is set only further down.
            return;
        }

        // A full "name" is preferred; otherwise first and last names are joined with one space, so
        // first "Ann" and last "Lee" give "Ann Lee", and only a last name gives "Lee".
        if (!jsonObj.isNull("name")) {
            this.user_name = jsonObj.getString("name");
        } else {
            if (!jsonObj.isNull("first_name")) {
                this.user_name = jsonObj.getString("first_name");
            }
            if (!jsonObj.isNull("last_name")) {
                final String lastname = jsonObj.getString("last_name");
                if (this.user_name == null) {
                    this.user_name = lastname;    
                } else {
                    this.user_name = this.user_name + " " + lastname;
                }
            }
        }

        if (!jsonObj.isNull("pic_square")) {
            this.pic_square = jsonObj.getString("pic_square");
        }
        
        // profile type, "user" when not given
        if (!jsonObj.isNull("type")) {
            this.profile_type = jsonObj.getString("type");
        } else {
        	this.profile_type = "user";
        }
        
    }
    
    /**
     * Call this after construction with a detailed record; only keys present and non-null
     * overwrite fields, so earlier values survive a partial record.
     */
    public void setCompleteInfo(JSONObject jsonObj) throws JSONException {
        if (!jsonObj.isNull("relationship_status")) {
            this.relationship_status = jsonObj.getString("relationship_status");
        }
        if (!jsonObj.isNull("about_me")) {
            this.about_me = jsonObj.getString("about_me");
        }
        if (!jsonObj.isNull("profile_blurb")) {
            this.profile_blurb = jsonObj.getString("profile_blurb");
        }
        if (!jsonObj.isNull("birthday")) {
            this.birthday = jsonObj.getString("birthday");
        }
        if (!jsonObj.isNull("current_location")) {
            // getJSONObject throws a JSONException if the value is not an object, and that
            // exception leaves this method, unlike errors in affiliations below.
            JSONObject location = jsonObj.getJSONObject("current_location");
            this.current_location = getLocation(location);
        }
        if (!jsonObj.isNull("hometown_location")) {
            JSONObject location = jsonObj.getJSONObject("hometown_location");
            this.hometown_location = getLocation(location);
        }
        if (!jsonObj.isNull("interests")) {
            this.interests = jsonObj.getString("interests");
        }
        if (!jsonObj.isNull("quotes")) {
            this.quotes = jsonObj.getString("quotes");
        }
        if (!jsonObj.isNull("books")) {
            this.books = jsonObj.getString("books");
        }
        if (!jsonObj.isNull("movies")) {
            this.movies = jsonObj.getString("movies");
        }
        if (!jsonObj.isNull("profile_url")) {
            this.profile_url = jsonObj.getString("profile_url");
        }
        if (!jsonObj.isNull("religion")) {
            this.religion = jsonObj.getString("religion");
        }
        if (!jsonObj.isNull("political")) {
            this.political = jsonObj.getString("political");
        }
        if (!jsonObj.isNull("tv")) {
            this.tv = jsonObj.getString("tv");
        }
        if (!jsonObj.isNull("music")) {
            this.music = jsonObj.getString("music");
        }
        if (!jsonObj.isNull("activities")) {
            this.activities = jsonObj.getString("activities");
        }
        
        if (!jsonObj.isNull("affiliations")) {
            // Errors while reading affiliations are swallowed, so a bad entry leaves networks
            // holding the entries already built, with nulls after them.
            try {
                JSONArray netarray = jsonObj.getJSONArray("affiliations");
                // An empty array leaves networks untouched rather than replacing it with a
                // zero-length array.
                if (netarray != null && netarray.length() > 0) {
                    this.networks = new String[netarray.length()];
                    for (int i = 0; i < netarray.length(); i++) {
                        JSONObject obj = netarray.getJSONObject(i);
                        StringBuilder st = new StringBuilder();
                        // With no "type" the entry is just the name, e.g. "Central High"; with
                        // neither key it is "".
                        if (!obj.isNull("type")) {
                            st.append(obj.getString("type"));
                            st.append(":");
                        }
                        if (!obj.isNull("name")) {
                            st.append(obj.getString("name"));
                        }
                        networks[i] = st.toString();
                    }
                }
            }
            catch (JSONException e) {
            }
        }
    }
    
    /**
     * Joins city, state and country with commas, keeping a comma after city and state even when
     * nothing follows: {"city":"Paris","country":"France"} gives "Paris,France", {"state":"CA"}
     * gives "CA,", and an empty object gives "".
     */
    private String getLocation(JSONObject location) throws JSONException  {
        StringBuilder st = new StringBuilder();
        if (!location.isNull("city")) {
            st.append(location.getString("city"));
            st.append(",");
        } 
        if (!location.isNull("state")) {
            st.append(location.getString("state"));
            st.append(",");
        }
        if (!location.isNull("country")) {
            st.append(location.getString("country"));
        }
        return st.toString();
   }
  
}
