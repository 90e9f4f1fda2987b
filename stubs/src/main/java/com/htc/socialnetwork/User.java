/* Stand-in for the maker's social-network library user record (com.htc.socialnetwork.User). */
package com.htc.socialnetwork;

public class User {
    private String mId, mUserName, mFullName, mBuddyIconURL, mLargeBuddyIconURL, mPhoneNumber, mCellNumber,
            mEmailAddress, mBirthday, mStatus;
    private long mStatusUpdateTime;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getUserName() { return mUserName; }
    public void setUserName(String name) { mUserName = name; }
    public String getFullName() { return mFullName; }
    public void setFullName(String name) { mFullName = name; }
    public String getBuddyIconURL() { return mBuddyIconURL; }
    public void setBuddyIconURL(String url) { mBuddyIconURL = url; }
    public String getLargeBuddyIconURL() { return mLargeBuddyIconURL; }
    public void setLargeBuddyIconURL(String url) { mLargeBuddyIconURL = url; }
    public String getPhoneNumber() { return mPhoneNumber; }
    public void setPhoneNumber(String number) { mPhoneNumber = number; }
    public String getCellNumber() { return mCellNumber; }
    public void setCellNumber(String number) { mCellNumber = number; }
    public String getEmailAddress() { return mEmailAddress; }
    public void setEmailAddress(String address) { mEmailAddress = address; }
    /** As the service gives it, e.g. "MM/dd/yyyy" or "MM/dd". */
    public String getBirthday() { return mBirthday; }
    public void setBirthday(String birthday) { mBirthday = birthday; }
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }
    public long getStatusUpdateTime() { return mStatusUpdateTime; }
    public void setStatusUpdateTime(long time) { mStatusUpdateTime = time; }
}
