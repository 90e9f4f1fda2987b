/* Stand-in for the maker's OpenSense social SDK photo/video record (com.htc.opensense.social.Medium). */
package com.htc.opensense.social;

import android.os.Bundle;

public class Medium {
    private String mId, mOwnerId, mName, mThumbnailUrl, mUrlLink, mWebLink, mPrivacy;
    private Bundle mData;
    private long mCreateTime, mLastModified;
    private int mMediumType;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getOwnerId() { return mOwnerId; }
    public void setOwnerId(String ownerId) { mOwnerId = ownerId; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getThumbnailUrl() { return mThumbnailUrl; }
    public void setThumbnailUrl(String url) { mThumbnailUrl = url; }
    public String getUrlLink() { return mUrlLink; }
    public void setUrlLink(String url) { mUrlLink = url; }
    public String getWebLink() { return mWebLink; }
    public void setWebLink(String url) { mWebLink = url; }
    public String getPrivacy() { return mPrivacy; }
    public void setPrivacy(String privacy) { mPrivacy = privacy; }
    public Bundle getData() { return mData; }
    public void setData(Bundle data) { mData = data; }
    public long getCreateTime() { return mCreateTime; }
    public void setCreateTime(long time) { mCreateTime = time; }
    public long getLastModified() { return mLastModified; }
    public void setLastModified(long time) { mLastModified = time; }
    public int getMediumType() { return mMediumType; }
    public void setMediumType(int type) { mMediumType = type; }
}
