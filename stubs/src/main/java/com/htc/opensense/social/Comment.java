/* Stand-in for the maker's OpenSense social SDK comment record (com.htc.opensense.social.Comment). */
package com.htc.opensense.social;

public class Comment {
    private String mId, mFromId, mText;
    private long mTime;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public void setFromId(String id) { mFromId = id; }
    public long getTime() { return mTime; }
    public void setTime(long time) { mTime = time; }
    public String getText() { return mText; }
    public void setText(String text) { mText = text; }
}
