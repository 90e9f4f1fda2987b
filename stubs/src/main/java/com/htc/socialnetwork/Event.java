/* Stand-in for the maker's social-network library event record (com.htc.socialnetwork.Event). */
package com.htc.socialnetwork;

public class Event {
    private String mId, mCreator, mName, mDescription;
    private long mStartTime, mEndTime;

    /** A numeric id, as text. */
    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    /** The user id of the event's creator. */
    public String getCreator() { return mCreator; }
    public void setCreator(String creator) { mCreator = creator; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public long getStartTime() { return mStartTime; }
    public void setStartTime(long time) { mStartTime = time; }
    public long getEndTime() { return mEndTime; }
    public void setEndTime(long time) { mEndTime = time; }
}
