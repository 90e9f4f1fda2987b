/* Stand-in for the maker's OpenSense social SDK album record (com.htc.opensense.social.Album). */
package com.htc.opensense.social;

public class Album {
    private String mId, mWebLink, mCoverId, mCoverThumbnailUrl, mName, mDescription;
    private int mCount;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getWebLink() { return mWebLink; }
    public void setWebLink(String url) { mWebLink = url; }
    public int getCount() { return mCount; }
    public void setCount(int count) { mCount = count; }
    public String getCoverId() { return mCoverId; }
    public void setCoverId(String id) { mCoverId = id; }
    public void setCoverThumbnailUrl(String url) { mCoverThumbnailUrl = url; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
}
