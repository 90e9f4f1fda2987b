/* Stand-in for the maker's OpenSense social SDK person record (com.htc.opensense.social.Person). */
package com.htc.opensense.social;

import android.os.Bundle;

public class Person {
    private String mId, mUserName, mFullName, mBuddyIconUrl, mCurrentLocation;
    private Bundle mData;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getUserName() { return mUserName; }
    public void setUserName(String name) { mUserName = name; }
    public String getFullName() { return mFullName; }
    public void setFullName(String name) { mFullName = name; }
    public String getBuddyIconUrl() { return mBuddyIconUrl; }
    public void setBuddyIconUrl(String url) { mBuddyIconUrl = url; }
    public void setCurrentLocation(String location) { mCurrentLocation = location; }
    public Bundle getData() { return mData; }
    public void setData(Bundle data) { mData = data; }
}
