/*
 * Turns one feed post delivered as JSON into a Java object. The constructor copies top-level
 * values only when they are present and non-null. It then passes the "comments", "likes" and
 * "attachment" sub-objects to setComments, setLikes and setAttachment. Each of those setters
 * catches its own JSONException, so a malformed sub-object keeps whatever it assigned before the
 * failure and does not abort construction, while a missing "post_id" or a failing read in the
 * constructor itself propagates to the caller. The two profiles are never parsed here and must be
 * attached afterwards through their setters.
 */
package com.htc.plugin.facebook;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
	public String post_id;
	public String viewer_id;
	public String source_id;
	public String app_id;
	public int 	  comment_count = 0;
	public String message;
	public String attribution;
	public String actor_id;
	public String permalink;
	public boolean is_hidden;
	public long   updated_time;
	public long   created_time;
	public String target_id;
	public String[] privacy;
	public String link;
	public String attachName = null;
	public String attachCaption = null;
	public String attachDescription = null;
	/**
	 * Stays "status" unless setAttachment changes it to "link" or to a media item's type.
	 */
	public String mediaType = "status";

	public String albumId;
	public String albumName;
	
	public boolean canLike;
	boolean userLikes;
	int likeCount = 0;
	List<String> likers;
	
	public boolean canPostComment;
	boolean canRemoveComment;
	
	public Profile profile;
	public Profile targetProfile;
	public FB_Comment[] comments;
	public ArrayList<FB_Media> mediaList;

	/**
	 * Gates logging in the three setters; while false, parse errors in them are swallowed without
	 * any trace.
	 */
	boolean DEBUG = false;

	public Post () {
	}
	public Post (JSONObject jsonObj ) throws JSONException {
		post_id 		= jsonObj.getString("post_id");
		if (!jsonObj.isNull("viewer_id"))		viewer_id		= jsonObj.getString("viewer_id");
		if (!jsonObj.isNull("source_id"))		source_id		= jsonObj.getString("source_id");
		if (!jsonObj.isNull("app_id"))			app_id			= jsonObj.getString("app_id");
		if (!jsonObj.isNull("message"))			message			= jsonObj.getString("message");
		if (!jsonObj.isNull("attribution"))		attribution		= jsonObj.getString("attribution");
		if (!jsonObj.isNull("actor_id"))		actor_id		= jsonObj.getString("actor_id");
		if (!jsonObj.isNull("permalink"))		permalink		= jsonObj.getString("permalink");
		if (!jsonObj.isNull("is_hidden"))		is_hidden		= jsonObj.getBoolean("is_hidden");
		if (!jsonObj.isNull("updated_time"))	updated_time	= jsonObj.getLong("updated_time");
		if (!jsonObj.isNull("created_time"))	created_time	= jsonObj.getLong("created_time");
		if (!jsonObj.isNull("target_id"))		target_id		= jsonObj.getString("target_id");

		// Only an object-valued privacy entry is kept, as a one-element array holding its "value";
		// any other shape leaves privacy null.
		if (!jsonObj.isNull("privacy"))
		{
			Object privacyList = jsonObj.get("privacy");
			if (privacyList instanceof JSONObject)
			{
				privacy= new String[1];
				privacy[0] = ((JSONObject) privacyList).getString("value");
			}
		}

		if (!jsonObj.isNull("comments"))
		{
			JSONObject comObj = jsonObj.getJSONObject("comments");
			setComments(comObj);
		}

		// This runs after viewer_id has been read, which setLikes needs when the viewer likes the
		// post.
		if (!jsonObj.isNull("likes"))
		{
			JSONObject likeObj = jsonObj.getJSONObject("likes");
			setLikes(likeObj);
		}

		if (!jsonObj.isNull("attachment"))
		{
			JSONObject attachObj = jsonObj.getJSONObject("attachment");
			setAttachment(attachObj);
		}

	}


	public void setAttachment(JSONObject jsonObj) {
		try{
			if (!jsonObj.isNull("name"))		attachName		= jsonObj.getString("name");
			if (!jsonObj.isNull("caption"))		attachCaption		=	jsonObj.getString("caption");
			if (!jsonObj.isNull("description"))	attachDescription	= jsonObj.getString("description");
			if (!jsonObj.isNull("href"))
			{
				String href = jsonObj.getString("href");
				// An href equal to this bare root is ignored, leaving link null and mediaType
				// unchanged; otherwise the type becomes "link" only if a name or caption was read
				// above.
				if (!href.equals("http://www.facebook.com/"))
				{
					link = href;
					if (attachName != null || attachCaption != null)
						mediaType = "link";
				}
			}
				
			if (!jsonObj.isNull("media"))
			{
				JSONArray mediaArray = jsonObj.getJSONArray("media");
				mediaList = new ArrayList<FB_Media>() ;
				for ( int i = 0 ; i <mediaArray.length() ; i++ )
				{
					JSONObject mediaObj	= mediaArray.getJSONObject(i);
					// Overwritten on every item, so the last one wins: a list of photo then video
					// leaves "video". If an item lacks "type", the loop stops with the earlier
					// items already in mediaList.
					mediaType			= mediaObj.getString("type");
					FB_Media media		= new FB_Media(mediaObj);
					mediaList.add(media);
					
					if (!mediaObj.isNull("photo"))
					{
						JSONObject photoObj = mediaObj.getJSONObject("photo");
						if (photoObj != null)
						{
							media.setPhotoInfo(photoObj);
							// Only the first media item carrying photo info sets the album id.
							if (albumId == null){
								albumId			= media.aid;
							}
						}
					}
					
				}
			}
		}catch (JSONException e){
			if (DEBUG) Log.e("post", "media format error ",e);
		}
		
	}
	public void setLikes (JSONObject obj) {
		try {
			likeCount  = obj.getInt("count");
			userLikes  = obj.getBoolean("user_likes");
			canLike	= obj.getBoolean("can_like");
			// With a count of zero, likers stays null, so getLikes can return null.
			if (likeCount > 0)
			{
				likers = new ArrayList<String>(likeCount);
				Object friendsLike ;
				if (!obj.isNull("friends"))
				{
					friendsLike = obj.get("friends");

					if ( friendsLike instanceof JSONArray) {
						
						JSONArray listArray = (JSONArray) friendsLike;
						int length = listArray.length();
						for (int i=0; i < length ; i++) {
							likers.add(listArray.getString(i));
						}
					}
				}
				if (!obj.isNull("sample"))
				{
					friendsLike = obj.get("sample");
					
					if ( friendsLike instanceof JSONArray) {
						
						JSONArray listArray = (JSONArray) friendsLike;
						int length = listArray.length();
						for (int i=0; i < length ; i++) {
							String likeId = listArray.getString(i);
							// Sample ids are added only when not already present, but duplicates
							// inside "friends" are kept.
							if (!likers.contains(likeId))
								likers.add(likeId);
						}
					}
				}
				// The viewer is appended after friends and samples, using the viewer_id set by the
				// constructor.
				if (userLikes)
					likers.add(viewer_id);
			}
		} catch (JSONException e) {
			if (DEBUG) Log.e("post", "likes format error ",e);
		}
	}
	public 	void setComments (JSONObject obj) {
		try {
			// The flags and count are assigned first, so a missing "comment_list" still leaves
			// them set while comments stays null.
			canPostComment =  obj.getBoolean("can_post");
			canRemoveComment = obj.getBoolean("can_remove");
			// The total can exceed the listed comments, for example a count of 10 with 2 entries
			// in comment_list.
			comment_count  =  obj.getInt("count");
			JSONArray listArray = obj.getJSONArray("comment_list");
			int count = listArray.length();
			comments = new FB_Comment[count] ;
			for (int i= 0 ; i < listArray.length() ; i++ ) {
				comments[i] = new FB_Comment(listArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			if (DEBUG) Log.e("post", "comment format error ",e);
		}

	}

	public FB_Comment[] getComments () {
		return comments;
	}
	public List<String> getLikes () {
		return likers;
	}
	public int getLikeCount () {
		return likeCount;
	}
	public ArrayList<FB_Media> getMedia () {
		return mediaList;
	}
	/**
	 * Profiles are never filled from JSON, so callers set them here after construction.
	 */
	public void setProfile(Profile p) {
		profile = p;
	}
    public void setTargetProfile(Profile p) {
        targetProfile = p;
    }

}
